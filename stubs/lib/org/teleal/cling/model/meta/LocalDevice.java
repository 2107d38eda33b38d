// Stand-in for Cling 1.x org.teleal.cling.model.meta.LocalDevice (a device this app provides).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.types.DeviceType;

public class LocalDevice extends Device {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon icon,
                       LocalService[] services) throws ValidationException {
        super(identity, type, details, icon == null ? null : new Icon[]{icon}, services);
    }

    public LocalService[] getLocalServices() {
        LocalService[] result = new LocalService[services.length];
        System.arraycopy(services, 0, result, 0, services.length);
        return result;
    }
}
