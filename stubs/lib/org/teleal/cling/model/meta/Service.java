// Stand-in for Cling 1.x org.teleal.cling.model.meta.Service: a service's actions, each run in memory by its
// ActionExecutor, and its evented state, sent to the GENA subscriptions registered on it.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Service {

    private final ServiceType serviceType;
    private final ServiceId serviceId;
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();
    private final Map<Action, ActionExecutor> executors = new LinkedHashMap<Action, ActionExecutor>();
    private final Map<String, StateVariableValue> currentValues = new LinkedHashMap<String, StateVariableValue>();
    private final List<GENASubscription> subscriptions = new CopyOnWriteArrayList<GENASubscription>();
    private Device device;

    protected Service(ServiceType serviceType, ServiceId serviceId, Map<Action, ActionExecutor> actionExecutors) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        if (actionExecutors != null) {
            for (Map.Entry<Action, ActionExecutor> entry : actionExecutors.entrySet()) {
                entry.getKey().setService(this);
                actions.put(entry.getKey().getName(), entry.getKey());
                executors.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public Device getDevice() {
        return device;
    }

    void setDevice(Device device) {
        this.device = device;
    }

    /**
     * Null when the service has no action of that name.
     */
    public Action getAction(String name) {
        return actions.get(name);
    }

    public Action[] getActions() {
        return actions.values().toArray(new Action[0]);
    }

    public ActionExecutor getExecutor(Action action) {
        return executors.get(action);
    }

    /**
     * The last value sent of each evented state variable.
     */
    public synchronized Map<String, StateVariableValue> getCurrentValues() {
        return new LinkedHashMap<String, StateVariableValue>(currentValues);
    }

    public void addSubscription(GENASubscription subscription) {
        subscriptions.add(subscription);
    }

    public void removeSubscription(GENASubscription subscription) {
        subscriptions.remove(subscription);
    }

    public List<GENASubscription> getSubscriptions() {
        return new ArrayList<GENASubscription>(subscriptions);
    }

    /**
     * Records the values and delivers them as one event to every subscription.
     */
    public void sendEvent(StateVariableValue... values) {
        synchronized (this) {
            for (StateVariableValue value : values) {
                currentValues.put(value.getVariableName(), value);
            }
        }
        for (GENASubscription subscription : subscriptions) {
            subscription.receive(Arrays.asList(values));
        }
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + serviceId;
    }
}
