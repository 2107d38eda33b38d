// Stand-in for Cling 1.x org.teleal.cling.support.avtransport.callback.GetPositionInfo (the AVTransport action
// "GetPositionInfo" as a callback; its outputs arrive as a PositionInfo).
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        super(new ActionInvocation(service.getAction("GetPositionInfo")));
        getActionInvocation().setInput("InstanceID", 0L);
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, new PositionInfo(invocation.getOutputMap()));
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
