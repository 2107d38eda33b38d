// Stand-in for Cling 1.x org.teleal.cling.model.ValidationException (device metadata that is not valid).
package org.teleal.cling.model;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
