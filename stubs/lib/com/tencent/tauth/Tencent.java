// Stand-in for the Tencent QQ SDK com.tencent.tauth.Tencent. login answers as a QQ user of this run who signs in:
// the listener gets, on the main thread, {"ret":0,"openid","access_token","pay_token","expires_in","msg"}, with one
// openid per run and a new access token each login. UserInfo accepts only tokens issued here.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {

    /**
     * The extra a login result Intent carries its JSON response in.
     */
    public static final String KEY_RESPONSE = "key_response";
    private static final long EXPIRES_IN = 90L * 24 * 3600;
    private static final String OPENID = hex();
    private static final Map<String, String> issuedTokens = new HashMap<String, String>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    /**
     * The openid a token issued in this run belongs to, or null.
     */
    public static synchronized String openIdOfToken(String accessToken) {
        return issuedTokens.get(accessToken);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final Object answer;
        if (token.getAppId() == null || token.getAppId().length() == 0) {
            answer = new UiError(-6, "appid is empty", null);
        } else {
            String accessToken = hex();
            synchronized (Tencent.class) {
                issuedTokens.put(accessToken, OPENID);
            }
            JSONObject response = new JSONObject();
            try {
                response.put("ret", 0);
                response.put("openid", OPENID);
                response.put("access_token", accessToken);
                response.put("pay_token", hex());
                response.put("expires_in", EXPIRES_IN);
                response.put("msg", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = response;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (answer instanceof UiError) {
                    listener.onError((UiError) answer);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
        return 0;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, Long.parseLong(expiresIn));
    }

    public void setAccessToken(String accessToken, long expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * Hands a login result Intent to the listener; false when the Intent carries none.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return handleResultData(data, listener);
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null || listener == null) {
            return false;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }
}
