// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.callback.SetVolume (the RenderingControl action "SetVolume" as a callback).
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

import java.util.logging.Logger;

public abstract class SetVolume extends ActionCallback {

    private static final Logger log = Logger.getLogger(SetVolume.class.getName());

    public SetVolume(Service service, long newVolume) {
        super(new ActionInvocation(service.getAction("SetVolume")));
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Channel", "Master");
        // Unchecked long; Cling wraps it in UnsignedIntegerTwoBytes, rejecting values outside 0 to
        // 65535.
        getActionInvocation().setInput("DesiredVolume", newVolume);
    }

    @Override
    public void success(ActionInvocation invocation) {
        log.fine("Execution successful: " + invocation);
    }
}
