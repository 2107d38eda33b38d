/*
 * The request is built from ApiUtils.wechatLogin with the token, openId, head, nickname and sex;
 * sending it and reading the answer are left to IHTAPIQQRegister.
 */
package com.ixbelia.headend.api;

import android.content.Context;

import com.ixbelia.soundbox.app.ApiUtils;

/**
 * Sign-in with a WeChat access token (/api/weixinrelatelogin). The answer is IHTAPIQQRegister's:
 * the user's profile and the session cookie, and the raw body to OnCallBackInMain.
 */
public class IHTAPIUserWechatLogin extends IHTAPIQQRegister {
    public IHTAPIUserWechatLogin(Context context, String accessToken, String openId, String head, String nickname, int sex) {
        super(context, ApiUtils.wechatLogin(accessToken, openId, head, nickname, sex));
    }
}
