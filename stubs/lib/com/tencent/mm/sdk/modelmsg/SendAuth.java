// Stand-in for the WeChat SDK com.tencent.mm.sdk.modelmsg.SendAuth (sign in with WeChat: the request's scope and
// state, and the answer's authorization code).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    /**
     * Req in the WeChat SDK also has checkArgs, which rejects an empty scope; this stub has no
     * check on scope or state.
     */
    public static class Req extends BaseReq {

        public String scope;
        public String state;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }
    }

    public static class Resp extends BaseResp {

        public String code;
        public String state;
        public String url;
        public String lang;
        public String country;

        public Resp() {
        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wxapi_sendauth_code", code);
            bundle.putString("wxapi_sendauth_state", state);
            bundle.putString("wxapi_sendauth_url", url);
            bundle.putString("wxapi_sendauth_lang", lang);
            bundle.putString("wxapi_sendauth_country", country);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("wxapi_sendauth_code");
            state = bundle.getString("wxapi_sendauth_state");
            url = bundle.getString("wxapi_sendauth_url");
            lang = bundle.getString("wxapi_sendauth_lang");
            country = bundle.getString("wxapi_sendauth_country");
        }
    }
}
