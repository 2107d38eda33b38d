// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.callback.GetMute (the RenderingControl action
// "GetMute" as a callback; the output CurrentMute arrives as a boolean).
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class GetMute extends ActionCallback {

    public GetMute(Service service) {
        super(new ActionInvocation(service.getAction("GetMute")));
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        String mute = String.valueOf(invocation.getOutput("CurrentMute"));
        // True for "1" or "true" in any case, else false; Cling casts the value to Boolean.
        received(invocation, "1".equals(mute) || Boolean.parseBoolean(mute));
    }

    public abstract void received(ActionInvocation actionInvocation, boolean currentMute);
}
