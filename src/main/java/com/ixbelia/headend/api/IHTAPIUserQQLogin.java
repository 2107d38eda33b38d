/*
 * The request is built from ApiUtils.getQQLoginAPI1 with the token, openId, head, nickname and
 * sex; sending it and reading the answer are left to IHTAPIQQRegister.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;

/**
 * Sign-in with a QQ access token (/api/relatelogin). The answer is IHTAPIQQRegister's: the user's
 * profile and the session cookie, and the raw body to OnCallBackInMain.
 */
public class IHTAPIUserQQLogin extends IHTAPIQQRegister {
    public IHTAPIUserQQLogin(Context context, String accessToken, String openId, String head, String nickname, int sex) {
        super(context, ApiUtils.getQQLoginAPI1(accessToken, openId, head, nickname, sex));
    }
}
