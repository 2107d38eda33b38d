// Stand-in for Cling 1.x org.teleal.cling.model.types.UDN (a device's unique name, "uuid:<id>").
package org.teleal.cling.model.types;

import android.os.Build;

import java.nio.charset.Charset;
import java.util.UUID;

public class UDN {

    private final String identifierString;

    public UDN(String identifierString) {
        this.identifierString = identifierString;
    }

    public UDN(UUID uuid) {
        this(uuid.toString());
    }

    /**
     * The same salt on the same phone gives the same UDN.
     */
    public static UDN uniqueSystemIdentifier(String salt) {
        String system = salt + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        return new UDN(UUID.nameUUIDFromBytes(system.getBytes(Charset.forName("UTF-8"))));
    }

    public String getIdentifierString() {
        return identifierString;
    }

    @Override
    public String toString() {
        return "uuid:" + identifierString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifierString.equals(((UDN) o).identifierString);
    }

    @Override
    public int hashCode() {
        return identifierString.hashCode();
    }
}
