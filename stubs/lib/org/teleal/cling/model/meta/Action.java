// Stand-in for Cling 1.x org.teleal.cling.model.meta.Action (a named action of a service).
package org.teleal.cling.model.meta;

public class Action {

    private final String name;
    private Service service;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    void setService(Service service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "(Action) " + name;
    }
}
