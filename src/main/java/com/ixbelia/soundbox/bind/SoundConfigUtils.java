/*
 * Sends Wi-Fi credentials as sound: startNetConfig builds one "ssid@password" string and hands it
 * to a HelloJni object, which is created lazily and released by release.
 */
package com.ixbelia.soundbox.bind;

import android.content.Context;
import android.util.Log;

import com.example.hellojni.HelloJni;

public class SoundConfigUtils extends BaseConfigUtils {
    private static final String TAG = "SoundConfigUtils";

    private HelloJni mHelloJni;

    private Context mContext;

    public SoundConfigUtils(Context context) {
        mContext = context;
    }

    @Override
    public void initNetConfig(Context context, NetConfigUtils netconfigutils) {
        // Replaces the constructor's context; it only reaches HelloJni if called before the first
        // startNetConfig, since that object is built once.
        mContext = context;

    }

    @Override
    public boolean startNetConfig(String ssid, String password) {
        // Example: ssid "Home", password "abc" gives "Home@abc"; a null password gives "Home@".
        String sendMsg = ssid + "@";
        if (null != password) {
            sendMsg += password;
        }

        Log.d(TAG, "send msg is :" + sendMsg);
        if (mHelloJni == null) {
            mHelloJni = new HelloJni(mContext, "NETCONFIG_PCM");
            mHelloJni.prepare();
        }
        mHelloJni.startSoundNetConfig(sendMsg, 20*1000);
        return true;
    }

    @Override
    public void notifyConfigResult() {

    }

    @Override
    public void release() {
        if (mHelloJni != null) {
            mHelloJni.releasePlayer();
        }
    }
}
