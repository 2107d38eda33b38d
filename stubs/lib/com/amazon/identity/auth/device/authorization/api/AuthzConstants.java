// Stand-in for Login with Amazon com.amazon.identity.auth.device.authorization.api.AuthzConstants (Bundle keys).
package com.amazon.identity.auth.device.authorization.api;

public class AuthzConstants {

    public enum BUNDLE_KEY {
        SCOPE_DATA("scope_data"),
        GET_AUTH_CODE("get_auth_code"),
        CODE_CHALLENGE("code_challenge"),
        CODE_CHALLENGE_METHOD("code_challenge_method"),
        AUTHORIZATION_CODE("authorization_code"),
        TOKEN("token");

        public final String val;

        BUNDLE_KEY(String val) {
            this.val = val;
        }
    }
}
