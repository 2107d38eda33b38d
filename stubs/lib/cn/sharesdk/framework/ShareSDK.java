// Stand-in for ShareSDK cn.sharesdk.framework.ShareSDK: initSDK records the application context and app key for the
// run.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context context;
    private static String appKey;

    public static synchronized void initSDK(Context context, String appKey) {
        ShareSDK.context = context.getApplicationContext();
        ShareSDK.appKey = appKey;
    }

    public static synchronized boolean isInitialized() {
        return context != null;
    }
}
