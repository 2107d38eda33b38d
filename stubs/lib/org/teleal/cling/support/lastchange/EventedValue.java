// Stand-in for Cling 1.x org.teleal.cling.support.lastchange.EventedValue (one variable in a LastChange event; its
// element name is the class's simple name, its value read from the element's attributes).
package org.teleal.cling.support.lastchange;

import java.util.Map;

public abstract class EventedValue<V> {

    protected final V value;

    public EventedValue(V value) {
        this.value = value;
    }

    public EventedValue(Map<String, String> attributes) {
        this.value = valueOf(attributes);
    }

    protected abstract V valueOf(Map<String, String> attributes);

    public String getName() {
        return getClass().getSimpleName();
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + getName() + ") " + value;
    }
}
