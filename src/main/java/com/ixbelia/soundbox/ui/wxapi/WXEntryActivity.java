/*
 * Receives WeChat's callback intent and lets the SDK dispatch it to onReq or onResp. A successful
 * auth response starts two chained requests: the code is traded for an access token and openid,
 * and those are traded for the profile. The result goes to the static WechatBack callback. The
 * activity finishes at every end of the chain, whether it succeeds or fails.
 */
package com.ixbelia.soundbox.ui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.activity.LoginActivity;
import com.ixbelia.soundbox.utils.LogUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * WeChat hands the sign-in answer (an authorization code) to this activity. The code is traded
 * for an access token and the user's profile, which go to the WechatBack LoginActivity set.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so LoginActivity can register it before WeChat starts this activity. Only one
     * callback is held; a later set replaces it.
     */
    private static WechatBack mBack;
    private IWXAPI api;

    public interface WechatBack {
        void login(String access_token, String openid, String head, String nickname, String head2, int sex);
    }

    public static void setOnWechatBack(WechatBack back) {
        mBack = back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, LoginActivity.WECHAT_APPID, true);
        api.registerApp(LoginActivity.WECHAT_APPID);
        // handleIntent returns false when the intent carries nothing the SDK recognises; there is
        // then nothing to wait for, so the activity closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in line with the latest callback when the running activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // A cancelled, denied or non-auth response ends here without calling mBack, so the login
        // screen gets no callback at all.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
            LogUtils.d(WXEntryActivity.class, "wechat auth failed: " + resp.errCode);
            finish();
            return;
        }
        String code = ((SendAuth.Resp) resp).code;
        IHTAPIUserGet token = new IHTAPIUserGet(this, ApiUtils.gotoWechat(LoginActivity.WECHAT_APPID,
                LoginActivity.APP_WECHAT_SECRET, code));
        token.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String t) {
                try {
                    JSONObject json = new JSONObject(t);
                    // getString throws when either field is missing, as in an error reply; that
                    // lands in the catch, which closes the activity.
                    getUserInfo(json.getString("access_token"), json.getString("openid"));
                } catch (Exception e) {
                    LogUtils.d(WXEntryActivity.class, "wechat token: " + t);
                    finish();
                }
            }
        });
        token.startSearch();
    }

    private void getUserInfo(final String accessToken, final String openid) {
        IHTAPIUserGet info = new IHTAPIUserGet(this, ApiUtils.getWechatInfo(accessToken, openid));
        info.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
            @Override
            public void onBack(String t) {
                try {
                    JSONObject json = new JSONObject(t);
                    String head = json.optString("headimgurl");
                    if (mBack != null) {
                        // The head image URL fills both head arguments. Missing fields become
                        // empty strings, or sex 0, through optString and optInt.
                        mBack.login(accessToken, openid, head, json.optString("nickname"), head, json.optInt("sex"));
                    }
                } catch (Exception e) {
                    LogUtils.d(WXEntryActivity.class, "wechat user info: " + t);
                }
                // Runs after both success and a parse failure, so the activity never stays open
                // once the profile reply arrives.
                finish();
            }
        });
        info.startSearch();
    }
}
