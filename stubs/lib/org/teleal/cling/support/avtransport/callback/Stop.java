// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.callback.Stop (the AVTransport action "Stop" as a callback).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class Stop extends ActionCallback {

    private static final Logger log = Logger.getLogger(Stop.class.getName());

    public Stop(Service service) {
        super(new ActionInvocation(service.getAction("Stop")));
        getActionInvocation().setInput("InstanceID", 0L);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
