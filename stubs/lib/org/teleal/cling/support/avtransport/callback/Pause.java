// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.callback.Pause (the AVTransport action "Pause" as a callback).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class Pause extends ActionCallback {

    private static final Logger log = Logger.getLogger(Pause.class.getName());

    public Pause(Service service) {
        super(new ActionInvocation(service.getAction("Pause")));
        getActionInvocation().setInput("InstanceID", 0L);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
