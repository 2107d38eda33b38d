// Stand-in for Cling 1.x org.teleal.cling.binding.LocalServiceBindingException (a class that can't be bound as a
// local service).
package org.teleal.cling.binding;

public class LocalServiceBindingException extends RuntimeException {

    public LocalServiceBindingException(String message) {
        super(message);
    }
}
