/*
 * Static registry of supported vendor IDs, filled by initSupportVendor from the package name. It
 * stays empty until that call, so isHaveVid returns false before it.
 */
package com.seltalin.omisupport.contants;

import java.util.ArrayList;

public class VendorId {
    // 用于判别所属厂商id, 然后通过该厂商id来获取产品id列表，从而匹配对应的开机画面与名称
    public static final int VENDOR_ID_DEFAULT = 1;
    public static final int VENDOR_ID_VANE = 0xffff;

    public static final int VANDOR_NAME_DEFAULT = 1;
    public static final int VANDOR_NAME_VANE = 2;

    // 登录名
    public static final String LOGIN_NAME_DEFAULT = "admin";
    public static final String LOGIN_NAME_VANE = "vane";

    private static ArrayList<Integer> listVendorId = new ArrayList<>();

    public static boolean isHaveVid(int vendorId) {
        return listVendorId.contains(vendorId);
    }

    public static ArrayList<Integer> getListVendorId() {
        return listVendorId;
    }

    /**
     * Uses the third dot-separated segment: "omnicfg" resets the list to [1, 0xffff] and "vane"
     * leaves it unchanged. Any other segment appends both IDs without clearing, so repeated calls
     * add duplicates, which contains still handles. A name with fewer than three segments returns
     * at once.
     */
    public static void initSupportVendor(String packname) {
        String strRemain;
        int nResult = -1;
        String[] result = packname.split("\\.");
        if (result.length > 2) {
            strRemain = result[2];
        } else {
            return;
        }

        if (strRemain.equalsIgnoreCase("omnicfg")) {
            nResult = VANDOR_NAME_DEFAULT;
        } else if (strRemain.equalsIgnoreCase("vane")) {
            nResult = VANDOR_NAME_VANE;
        }

        switch (nResult) {
            case VANDOR_NAME_DEFAULT:
                listVendorId.clear();
                listVendorId.add(VENDOR_ID_DEFAULT);
                listVendorId.add(VENDOR_ID_VANE);
                break;
            case VANDOR_NAME_VANE:
                break;
            default:
                listVendorId.add(VENDOR_ID_DEFAULT);
                listVendorId.add(VENDOR_ID_VANE);
                break;


        }
    }
}
