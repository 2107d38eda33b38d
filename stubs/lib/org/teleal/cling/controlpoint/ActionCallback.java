// Stand-in for Cling 1.x org.teleal.cling.controlpoint.ActionCallback: runs the invocation with the service's
// ActionExecutor, then calls success or failure. The same callback may be run again.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Action;

public abstract class ActionCallback implements Runnable {

    protected final ActionInvocation actionInvocation;
    protected ControlPoint controlPoint;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public void run() {
        actionInvocation.getOutputMap().clear();
        actionInvocation.setFailure(null);
        Action action = actionInvocation.getAction();
        ActionExecutor executor = action == null || action.getService() == null
                ? null : action.getService().getExecutor(action);
        if (executor == null) {
            actionInvocation.setFailure(new ActionException(401, "Invalid Action"));
            failure(actionInvocation, null, createDefaultFailureMessage(actionInvocation, null));
            return;
        }
        try {
            executor.execute(actionInvocation);
        } catch (ActionException ex) {
            actionInvocation.setFailure(ex);
        } catch (RuntimeException ex) {
            actionInvocation.setFailure(new ActionException(501, "Action Failed: " + ex));
        }
        if (actionInvocation.getFailure() == null) {
            success(actionInvocation);
        } else {
            // Every failed action here reaches failure() with a constructed 500 Internal Server
            // Error response, the status a UPnP device sends with an action's SOAP fault, even
            // though no HTTP exchange took place.
            UpnpResponse response = new UpnpResponse(500, "Internal Server Error");
            failure(actionInvocation, response, createDefaultFailureMessage(actionInvocation, response));
        }
    }

    protected String createDefaultFailureMessage(ActionInvocation invocation, UpnpResponse response) {
        StringBuilder msg = new StringBuilder("Error: ");
        if (invocation.getFailure() != null) {
            msg.append(invocation.getFailure().getMessage());
        }
        if (response != null) {
            msg.append(" (HTTP response was: ").append(response.getStatusCode()).append(' ')
                    .append(response.getStatusMessage()).append(')');
        }
        return msg.toString();
    }

    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    @Override
    public String toString() {
        return "(ActionCallback) " + actionInvocation;
    }
}
