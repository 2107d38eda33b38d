// Stand-in for the WeChat SDK com.tencent.mm.sdk.modelbase.BaseResp (WeChat's answer to a request; errCode 0 is OK).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
        int ERR_UNSUPPORT = -5;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;

    /**
     * Unlike BaseResp in the WeChat SDK, which also declares an abstract checkArgs, this stub
     * declares only getType.
     */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wxapi_command_type", getType());
        bundle.putInt("wxapi_errcode", errCode);
        bundle.putString("wxapi_errstr", errStr);
        bundle.putString("wxapi_transaction", transaction);
        bundle.putString("wxapi_openid", openId);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wxapi_errcode");
        errStr = bundle.getString("wxapi_errstr");
        transaction = bundle.getString("wxapi_transaction");
        openId = bundle.getString("wxapi_openid");
    }
}
