/*
 * Keeps a static list of known product IDs and resolves product icon and name resources by name. A
 * name is built from the vendor and product IDs and looked up among the resources of the
 * Activity's package. For example, vendor 0xffff and product 0x0001 give "vid_ffff_pid_0001".
 */
package com.seltalin.omisupport.contants;

import android.app.Activity;

import java.util.ArrayList;

/**
 *  通过厂商id来辨识厂商，然后根据不同的厂商id获取到不同的产品列表（每个厂商的产品id不同）来匹配对应的产品id.
 */
public class ProductId {
    // TV
    private static final int PRODUCT_TV = 0x0001;

    // CAMERA
    private static final int PRODUCT_CAMERA = 0xFFFF;


    /**
     * The double-brace initializer fills an anonymous ArrayList subclass with the TV and camera
     * IDs when the class loads.
     */
    private static ArrayList<Integer> listProductId = new ArrayList<Integer>() {
        {
            add(PRODUCT_TV);
            add(PRODUCT_CAMERA);
        }
    };

    /**
     * The live static list is returned, so a caller that edits it changes what isHavePid reports.
     */
    public static ArrayList<Integer> getListProductId() {
        return listProductId;
    }

    public static boolean isHavePid(int productid) {
        return listProductId.contains(productid);
    }

    public static int getImageId(int vendorId, int productId, Activity activity) {
        int iconResId = -1;
        try {
            // %04x writes lowercase hex padded to at least four digits; a value above 0xffff
            // produces a longer segment.
            String strResName = String.format("vid_%04x_pid_%04x", vendorId, productId);
            iconResId = getResId(strResName, "mipmap", activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return iconResId;
    }

    public static int getNameId(int vendorId, int productId, Activity activity) {
        int strNameId = -1;
        try {
            String strResName = String.format("vid_%04x_pid_%04x", vendorId, productId);
            strNameId = getResId(strResName, "string", activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strNameId;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists; -1 is returned only
     * if the lookup throws.
     */
    public static int getResId(String resName, String resFileType, Activity activity) {
        int resId = -1;
        try {
            resId = activity.getResources().getIdentifier(resName, resFileType, activity.getPackageName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resId;
    }

}
