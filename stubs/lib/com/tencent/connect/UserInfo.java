// Stand-in for the Tencent QQ SDK com.tencent.connect.UserInfo. getUserInfo answers, on the main thread, the profile
// of the QQ user a token of this run belongs to: {"ret":0,"msg","nickname","gender","figureurl",...}; a token not
// issued by the stand-in Tencent.login gets ret 100016.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        String openId = Tencent.openIdOfToken(token.getAccessToken());
        final JSONObject response = new JSONObject();
        try {
            if (openId == null || !openId.equals(token.getOpenId()) || !token.isSessionValid()) {
                response.put("ret", 100016);
                response.put("msg", "access token check failed");
            } else {
                response.put("ret", 0);
                response.put("msg", "");
                response.put("nickname", "QQ" + openId.substring(0, 6));
                response.put("gender", "男");
                // a user who has set no avatar
                response.put("figureurl", "");
                response.put("figureurl_1", "");
                response.put("figureurl_2", "");
                response.put("figureurl_qq_1", "");
                response.put("figureurl_qq_2", "");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
