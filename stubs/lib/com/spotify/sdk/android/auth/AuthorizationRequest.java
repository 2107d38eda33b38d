// Stand-in for the Spotify Android auth library's com.spotify.sdk.android.auth.AuthorizationRequest (the library,
// com.spotify.android:auth, is served, but its sign-in runs in the Spotify app or a web page of Spotify's accounts
// service, neither of which runs here): what the app asks the accounts service for, as its authorize URL.
package com.spotify.sdk.android.auth;

import android.net.Uri;
import android.text.TextUtils;

public class AuthorizationRequest {
    private final String clientId, responseType, redirectUri;
    private final String[] scopes;

    private AuthorizationRequest(String clientId, String responseType, String redirectUri, String[] scopes) {
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    /** https://accounts.spotify.com/authorize with the client id, response type, redirect URI and scopes. */
    public Uri toUri() {
        Uri.Builder b = Uri.parse("https://accounts.spotify.com/authorize").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri);
        if (scopes != null && scopes.length > 0) {
            b.appendQueryParameter("scope", TextUtils.join(" ", scopes));
        }
        return b.build();
    }

    public static class Builder {
        private final String clientId, redirectUri;
        private final AuthorizationResponse.Type type;
        private String[] scopes;

        public Builder(String clientId, AuthorizationResponse.Type type, String redirectUri) {
            if (TextUtils.isEmpty(clientId) || type == null || TextUtils.isEmpty(redirectUri)) {
                throw new IllegalArgumentException("client id, response type and redirect URI are required");
            }
            this.clientId = clientId;
            this.type = type;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(clientId, type.toString(), redirectUri, scopes);
        }
    }
}
