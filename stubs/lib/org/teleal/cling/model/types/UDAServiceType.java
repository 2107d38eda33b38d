// Stand-in for Cling 1.x org.teleal.cling.model.types.UDAServiceType (a service type in the schemas-upnp-org namespace).
package org.teleal.cling.model.types;

public class UDAServiceType extends ServiceType {

    public UDAServiceType(String type, int version) {
        super(UDADeviceType.DEFAULT_NAMESPACE, type, version);
    }

    public UDAServiceType(String type) {
        this(type, 1);
    }
}
