// Stand-in for Cling 1.x org.teleal.cling.model.meta.RemoteDeviceIdentity (UDN, descriptor URL and max age of a
// device found on the network).
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

import java.net.URL;

public class RemoteDeviceIdentity extends DeviceIdentity {

    private final int maxAgeSeconds;
    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL) {
        super(udn);
        this.maxAgeSeconds = maxAgeSeconds;
        this.descriptorURL = descriptorURL;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    @Override
    public String toString() {
        return super.toString() + ", Descriptor: " + descriptorURL + ", Max-Age: " + maxAgeSeconds;
    }
}
