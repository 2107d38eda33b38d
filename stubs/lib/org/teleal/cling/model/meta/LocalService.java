// Stand-in for Cling 1.x org.teleal.cling.model.meta.LocalService (a service this app provides, with its manager).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.ServiceManager;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.util.Map;

public class LocalService<T> extends Service {

    private ServiceManager<T> manager;

    public LocalService(ServiceType serviceType, ServiceId serviceId, Map<Action, ActionExecutor> actionExecutors) {
        super(serviceType, serviceId, actionExecutors);
    }

    public ServiceManager<T> getManager() {
        return manager;
    }

    public void setManager(ServiceManager<T> manager) {
        this.manager = manager;
    }
}
