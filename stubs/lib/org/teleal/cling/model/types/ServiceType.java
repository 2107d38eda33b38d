// Stand-in for Cling 1.x org.teleal.cling.model.types.ServiceType (urn:<namespace>:service:<type>:<version>).
package org.teleal.cling.model.types;

public class ServiceType extends UrnType {

    public ServiceType(String namespace, String type, int version) {
        super(namespace, "service", type, version);
    }
}
