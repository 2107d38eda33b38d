// Stand-in for Cling 1.x org.teleal.cling.UpnpServiceImpl: an in-memory registry and a control point that runs
// actions against the services' in-memory implementations. No network transport.
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public class UpnpServiceImpl implements UpnpService {

    protected final UpnpServiceConfiguration configuration;
    protected final Registry registry;
    protected final ControlPoint controlPoint;

    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        this.registry = new Registry(this);
        this.controlPoint = new ControlPoint(configuration, registry);
    }

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public Registry getRegistry() {
        return registry;
    }

    /**
     * Cling's shutdown also stops its network router. There is none here.
     */
    public synchronized void shutdown() {
        registry.shutdown();
        configuration.shutdown();
    }
}
