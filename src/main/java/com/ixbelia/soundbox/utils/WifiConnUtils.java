/*
 * Reads the joined network's SSID from WifiManager, turning Wi-Fi being off or not connected into
 * null and stripping surrounding quotes. The second method maps that null to an empty string for
 * display.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi network the phone is joined to.
 */
public class WifiConnUtils {

    /**
     * The SSID of the network the phone is on, without the double quotes WifiInfo puts around a
     * UTF-8 name; null when Wi-Fi is off or the phone is on no network.
     */
    public static String getCurrentWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is treated the same as Wi-Fi being switched off.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        String ssid = info.getSSID();
        // "<unknown ssid>" (and "0x" on some phones) is what WifiInfo holds while not connected.
        if (ssid.isEmpty() || ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
            return null;
        }
        // The length > 1 check keeps a lone quote character from being cut to nothing. A quoted
        // "Home" becomes Home, and a name without quotes is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The same name for showing: "" when the phone is on no Wi-Fi network.
     */
    public static String getCurrentWifiName(Context context) {
        String ssid = getCurrentWifi(context);
        return ssid == null ? "" : ssid;
    }
}
