// Stand-in for Cling 1.x org.teleal.cling.model.action.ActionInvocation (one call of an action: named input and
// output values, and the failure if it failed).
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Action;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation {

    protected final Action action;
    private final Map<String, Object> input = new LinkedHashMap<String, Object>();
    private final Map<String, Object> output = new LinkedHashMap<String, Object>();
    private ActionException failure;

    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    /**
     * Any name is taken here, while Cling checks it against the action's input arguments and
     * rejects an unknown one.
     */
    public void setInput(String name, Object value) {
        input.put(name, value);
    }

    public Object getInput(String name) {
        return input.get(name);
    }

    /**
     * The input values in the order they were set.
     */
    public Map<String, Object> getInputMap() {
        return input;
    }

    public void setOutput(String name, Object value) {
        output.put(name, value);
    }

    public Object getOutput(String name) {
        return output.get(name);
    }

    public Map<String, Object> getOutputMap() {
        return output;
    }

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    @Override
    public String toString() {
        return "(ActionInvocation) " + (action == null ? null : action.getName());
    }
}
