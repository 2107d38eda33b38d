// Stand-in for Cling 1.x org.teleal.cling.model.meta.RemoteService (a service of a device found on the network;
// here its actions run in memory).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.util.Map;

public class RemoteService extends Service {

    public RemoteService(ServiceType serviceType, ServiceId serviceId, Map<Action, ActionExecutor> actionExecutors) {
        super(serviceType, serviceId, actionExecutors);
    }
}
