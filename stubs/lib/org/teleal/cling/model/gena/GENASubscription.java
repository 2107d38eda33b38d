// Stand-in for Cling 1.x org.teleal.cling.model.gena.GENASubscription (a subscription to a service's events, holding
// the current value of each evented variable).
package org.teleal.cling.model.gena;

import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public abstract class GENASubscription {

    protected final Service service;
    protected final String subscriptionId = "uuid:" + UUID.randomUUID();
    protected final int requestedDurationSeconds;
    protected long currentSequence = -1;
    protected final Map<String, StateVariableValue> currentValues = new LinkedHashMap<String, StateVariableValue>();

    protected GENASubscription(Service service, int requestedDurationSeconds) {
        this.service = service;
        this.requestedDurationSeconds = requestedDurationSeconds;
    }

    public Service getService() {
        return service;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public int getRequestedDurationSeconds() {
        return requestedDurationSeconds;
    }

    public synchronized long getCurrentSequence() {
        return currentSequence;
    }

    public synchronized Map<String, StateVariableValue> getCurrentValues() {
        return currentValues;
    }

    /**
     * One event: the values replace the current ones, the sequence goes up by one, then eventReceived runs.
     */
    public synchronized void receive(Collection<StateVariableValue> values) {
        for (StateVariableValue value : values) {
            currentValues.put(value.getVariableName(), value);
        }
        // The stub counts events itself, while Cling's receive takes the sequence number from the
        // event and reports a gap through eventsMissed.
        currentSequence++;
        eventReceived();
    }

    public abstract void established();

    public abstract void eventReceived();

    public abstract void ended(CancelReason reason, UpnpResponse response);
}
