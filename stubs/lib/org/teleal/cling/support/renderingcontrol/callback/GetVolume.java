// Stand-in for Cling 1.x org.teleal.cling.support.renderingcontrol.callback.GetVolume (the RenderingControl action
// "GetVolume" as a callback; the output CurrentVolume arrives as an int).
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

    public GetVolume(Service service) {
        super(new ActionInvocation(service.getAction("GetVolume")));
        getActionInvocation().setInput("InstanceID", 0L);
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        int volume;
        try {
            volume = Integer.parseInt(String.valueOf(invocation.getOutput("CurrentVolume")));
        } catch (NumberFormatException ex) {
            // A missing output reads "null" and fails too; unlike Cling, no ActionException is set
            // on the invocation first.
            failure(invocation, null, "Error: no valid CurrentVolume: " + invocation.getOutput("CurrentVolume"));
            return;
        }
        received(invocation, volume);
    }

    public abstract void received(ActionInvocation actionInvocation, int currentVolume);
}
