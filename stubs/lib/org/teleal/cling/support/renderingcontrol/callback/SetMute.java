// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.callback.SetMute (the RenderingControl action "SetMute" as a callback).
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class SetMute extends ActionCallback {

    private static final Logger log = Logger.getLogger(SetMute.class.getName());

    public SetMute(Service service, boolean desiredMute) {
        super(new ActionInvocation(service.getAction("SetMute")));
        // InstanceID goes in as a plain long 0; Cling passes an UnsignedIntegerFourBytes of 0.
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Channel", "Master");
        getActionInvocation().setInput("DesiredMute", desiredMute);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
