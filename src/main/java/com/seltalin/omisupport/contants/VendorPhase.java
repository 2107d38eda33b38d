/*
 * Maps vendor IDs 1 and 0xffff to phrase strings and returns their bytes in the platform default
 * charset, or null for any other ID.
 */
package com.seltalin.omisupport.contants;

import java.util.HashMap;

public class VendorPhase {
    private static final HashMap<Integer, String> VENDOR_PHASE_MAP = new HashMap<>();

    static {
        VENDOR_PHASE_MAP.put(VendorId.VENDOR_ID_DEFAULT, "MONTAGE");
        VENDOR_PHASE_MAP.put(VendorId.VENDOR_ID_VANE, "VANE");
    };

    public static byte[] getVendorPhase(int vendorId){
        return !VENDOR_PHASE_MAP.containsKey(vendorId)? null : VENDOR_PHASE_MAP.get(vendorId).getBytes();
    }
}
