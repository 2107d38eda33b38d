// Stand-in for Cling 1.x org.teleal.cling.support.lastchange.LastChange (a parsed LastChange event).
package org.teleal.cling.support.lastchange;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LastChange {

    private final Map<Integer, List<EventedValue>> instances;

    public LastChange(LastChangeParser parser, String xml) throws Exception {
        this.instances = parser.parse(xml);
    }

    /**
     * The first value of that type evented for the instance, or null.
     */
    public <EV extends EventedValue> EV getEventedValue(int instanceID, Class<EV> type) {
        List<EventedValue> values = instances.get(instanceID);
        for (EventedValue value : values == null ? Collections.<EventedValue>emptyList() : values) {
            if (type.isInstance(value)) {
                return type.cast(value);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "(LastChange) " + instances;
    }
}
