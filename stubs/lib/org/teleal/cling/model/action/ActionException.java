// Stand-in for Cling 1.x org.teleal.cling.model.action.ActionException (a UPnP error code and message).
package org.teleal.cling.model.action;

public class ActionException extends Exception {

    private final int errorCode;

    public ActionException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "(ActionException) " + errorCode + " " + getMessage();
    }
}
