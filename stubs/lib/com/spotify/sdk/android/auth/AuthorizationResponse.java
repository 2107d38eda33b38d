// Stand-in for the Spotify Android auth library's com.spotify.sdk.android.auth.AuthorizationResponse: what the
// accounts service answered, read from the redirect URI it sent back (the token in its fragment, else an error).
package com.spotify.sdk.android.auth;

import android.net.Uri;

public class AuthorizationResponse {
    /**
     * Only TOKEN and ERROR exist in this stub; the library's Type also has CODE, so an
     * authorization-code request can't be built here.
     */
    public enum Type {
        TOKEN("token"), ERROR("error");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final String accessToken;

    private AuthorizationResponse(String accessToken) {
        this.accessToken = accessToken;
    }

    /** The answer of a redirect URI (null: none): TOKEN with the access_token of its fragment, else ERROR. */
    static AuthorizationResponse fromUri(Uri uri) {
        String fragment = uri == null ? null : uri.getEncodedFragment();
        return new AuthorizationResponse(fragment == null ? null : Uri.parse("x://?" + fragment).getQueryParameter("access_token"));
    }

    public Type getType() {
        return accessToken == null ? Type.ERROR : Type.TOKEN;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
