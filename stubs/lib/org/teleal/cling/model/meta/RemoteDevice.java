// Stand-in for Cling 1.x org.teleal.cling.model.meta.RemoteDevice (a device found on the network).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.types.DeviceType;

public class RemoteDevice extends Device {

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, Service... services)
            throws ValidationException {
        super(identity, type, details, null, services);
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return (RemoteDeviceIdentity) identity;
    }
}
