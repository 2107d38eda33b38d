// Stand-in for Cling 1.x org.teleal.cling.model.types.DeviceType (urn:<namespace>:device:<type>:<version>).
package org.teleal.cling.model.types;

public class DeviceType extends UrnType {

    public DeviceType(String namespace, String type, int version) {
        super(namespace, "device", type, version);
    }
}
