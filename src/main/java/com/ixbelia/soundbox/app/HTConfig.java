/*
 * Holds the application context and answers, from the settings switch's stored preference, whether
 * pictures and videos may use mobile data.
 */
package com.ixbelia.soundbox.app;

import android.content.Context;

/**
 * Network-use settings. They follow the settings screen's network switch (preferences "net_work",
 * key "is_open", on by default): with it off, pictures and videos are fetched only over Wi-Fi.
 */
public class HTConfig {
    private static Context mContext = null;

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so a short-lived screen passed in is
        // not held.
        mContext = context.getApplicationContext();
    }

    public static boolean getOnlyWifiDownPic() {
        return !mobileNetworkAllowed();
    }

    public static boolean getOnlyWifiPlayVideo() {
        return !mobileNetworkAllowed();
    }

    private static boolean mobileNetworkAllowed() {
        // Before init is called, mobile data counts as allowed, so both getters return false.
        return mContext == null
                || mContext.getSharedPreferences("net_work", Context.MODE_PRIVATE).getBoolean("is_open", true);
    }
}
