// Stand-in for Cling 1.x org.teleal.cling.UpnpService (one UPnP stack: configuration, registry, control point).
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface UpnpService {

    UpnpServiceConfiguration getConfiguration();

    ControlPoint getControlPoint();

    Registry getRegistry();

    void shutdown();
}
