/*
 * Wraps one private SharedPreferences file with typed getters and setters. Every setter uses
 * apply(), so getters see the new value at once while the disk write happens in the background.
 * Keys are fixed strings, except Wi-Fi passwords, which get one key per SSID.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in the preferences file "xshared_params": the last user and device, the play
 * loop type, the playing flag, the Wi-Fi setup mode and the Wi-Fi passwords by SSID.
 */
public class XSharedParamManager {
    private static final String FILE = "xshared_params";
    private static final String KEY_LAST_UID = "last_uid";
    private static final String KEY_LAST_DID = "last_did";
    private static final String KEY_LOOP_TYPE = "loop_type";
    private static final String KEY_IS_PLAYING = "is_playing";
    private static final String KEY_NET_CONFIG_MODE = "net_config_mode";
    /**
     * This is a prefix with the SSID appended, so the password for "Home" is stored under
     * wifi_pass_Home.
     */
    private static final String KEY_WIFI_PASS = "wifi_pass_";

    private SharedPreferences mPrefs;

    public XSharedParamManager(Context context) {
        mPrefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public long getLastUid() {
        // Gives -1 when no uid has been stored.
        return mPrefs.getLong(KEY_LAST_UID, -1);
    }

    /**
     * Writes the same key that getLastUid reads.
     */
    public void setLastUdid(long uid) {
        mPrefs.edit().putLong(KEY_LAST_UID, uid).apply();
    }

    public void setLastDid(long did) {
        mPrefs.edit().putLong(KEY_LAST_DID, did).apply();
    }

    public int getLoopType() {
        // Gives 0 until a loop type has been stored.
        return mPrefs.getInt(KEY_LOOP_TYPE, 0);
    }

    /** 0 repeat one, 1 repeat all, 2 shuffle (the player screen's mode button). */
    public void setLoopType(int type) {
        mPrefs.edit().putInt(KEY_LOOP_TYPE, type).apply();
    }

    public void setIsPlaying(boolean playing) {
        mPrefs.edit().putBoolean(KEY_IS_PLAYING, playing).apply();
    }

    public int getNetConigMode() {
        // Gives 0 until setNetConfigMode has stored a value.
        return mPrefs.getInt(KEY_NET_CONFIG_MODE, 0);
    }

    public void setNetConfigMode(int mode) {
        mPrefs.edit().putInt(KEY_NET_CONFIG_MODE, mode).apply();
    }

    /** "" when no password is saved for the SSID. */
    public String getWifiPassBySSID(String ssid) {
        return mPrefs.getString(KEY_WIFI_PASS + ssid, "");
    }

    public void saveWifiStatus(String ssid, String pass) {
        // Saving again for the same SSID replaces the earlier password.
        mPrefs.edit().putString(KEY_WIFI_PASS + ssid, pass).apply();
    }
}
