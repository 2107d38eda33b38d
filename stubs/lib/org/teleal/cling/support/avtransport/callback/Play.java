// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.callback.Play (the AVTransport action "Play" as a callback).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class Play extends ActionCallback {

    private static final Logger log = Logger.getLogger(Play.class.getName());

    public Play(Service service) {
        this(service, "1");
    }

    public Play(Service service, String speed) {
        super(new ActionInvocation(service.getAction("Play")));
        // InstanceID is set as a Long. Cling passes an UnsignedIntegerFourBytes, also 0 by
        // default.
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Speed", speed);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
