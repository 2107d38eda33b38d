// Stand-in for Cling 1.x org.teleal.cling.controlpoint.SubscriptionCallback: subscribes to a service's events in
// memory. Once established it gets the service's current evented values, then every event the service sends,
// until end() or until the device is removed from the registry.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;

import java.util.Map;

public abstract class SubscriptionCallback implements Runnable {

    protected final Service service;
    protected final int requestedDurationSeconds;
    private ControlPoint controlPoint;
    private GENASubscription subscription;

    protected SubscriptionCallback(Service service) {
        this(service, 1800);
    }

    protected SubscriptionCallback(Service service, int requestedDurationSeconds) {
        this.service = service;
        this.requestedDurationSeconds = requestedDurationSeconds;
    }

    public Service getService() {
        return service;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    public synchronized GENASubscription getSubscription() {
        return subscription;
    }

    public void run() {
        if (service == null) {
            failed(null, null, new IllegalStateException("No service"), "Subscription failed: no service");
            return;
        }
        GENASubscription sub;
        synchronized (this) {
            if (subscription != null) {
                return;
            }
            sub = new GENASubscription(service, requestedDurationSeconds) {
                public void established() {
                    SubscriptionCallback.this.established(this);
                }

                public void eventReceived() {
                    SubscriptionCallback.this.eventReceived(this);
                }

                public void ended(CancelReason reason, UpnpResponse response) {
                    synchronized (SubscriptionCallback.this) {
                        if (subscription == this) {
                            subscription = null;
                        }
                    }
                    SubscriptionCallback.this.ended(this, reason, response);
                }
            };
            subscription = sub;
        }
        service.addSubscription(sub);
        sub.established();
        Map<String, StateVariableValue> initial = service.getCurrentValues();
        if (!initial.isEmpty()) {
            sub.receive(initial.values());
        }
    }

    public void end() {
        GENASubscription sub = getSubscription();
        if (sub != null) {
            service.removeSubscription(sub);
            sub.ended(null, null);
        }
    }

    protected abstract void established(GENASubscription subscription);

    protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
                                   String defaultMsg);

    protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

    protected abstract void eventReceived(GENASubscription subscription);

    /**
     * Nothing in these stubs calls this. Cling calls it when the sequence numbers of received
     * events skip.
     */
    protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);
}
