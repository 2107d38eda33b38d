// Stand-in for Cling 1.x org.teleal.cling.model.action.ActionExecutor (runs one action of a service in memory:
// reads the invocation's inputs, writes its outputs, or throws ActionException).
package org.teleal.cling.model.action;

public interface ActionExecutor {

    void execute(ActionInvocation invocation) throws ActionException;
}
