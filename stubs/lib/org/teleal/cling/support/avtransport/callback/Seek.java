// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.callback.Seek (the AVTransport action "Seek" as a callback).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class Seek extends ActionCallback {

    private static final Logger log = Logger.getLogger(Seek.class.getName());

    /**
     * Seeks to a track-relative time, "HH:MM:SS".
     */
    public Seek(Service service, String relativeTimeTarget) {
        super(new ActionInvocation(service.getAction("Seek")));
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Unit", "REL_TIME");
        getActionInvocation().setInput("Target", relativeTimeTarget);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
