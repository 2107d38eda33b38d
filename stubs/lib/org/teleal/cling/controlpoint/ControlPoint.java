// Stand-in for Cling 1.x org.teleal.cling.controlpoint.ControlPoint: search finds again the remote devices the
// registry has seen; execute runs callbacks on the configuration's threads, against the services in memory.
package org.teleal.cling.controlpoint;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

import java.util.concurrent.Future;

public class ControlPoint {

    protected final UpnpServiceConfiguration configuration;
    protected final Registry registry;

    public ControlPoint(UpnpServiceConfiguration configuration, Registry registry) {
        this.configuration = configuration;
        this.registry = registry;
    }

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Cling sends an SSDP M-SEARCH here. This stub sends nothing, so a device is found only if the
     * registry has already seen it.
     */
    public void search() {
        for (RemoteDevice device : registry.getSeenRemoteDevices()) {
            registry.addDevice(device);
        }
    }

    public Future<?> execute(ActionCallback callback) {
        callback.setControlPoint(this);
        return configuration.getDefaultExecutorService().submit(callback);
    }

    public void execute(SubscriptionCallback callback) {
        callback.setControlPoint(this);
        configuration.getDefaultExecutorService().execute(callback);
    }
}
