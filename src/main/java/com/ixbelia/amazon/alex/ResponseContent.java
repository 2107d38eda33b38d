/*
 * A plain holder with no logic of its own. Each value is stored and returned exactly as given,
 * nothing is checked or derived, and every field stays null until its setter runs.
 */
package com.ixbelia.amazon.alex;

/**
 * What a Login with Amazon authorization hands on: the authorization code, the redirect URI and client
 * id it was issued for, and the PKCE code verifier its challenge came from.
 */
public class ResponseContent {
    private String authorizationCode;
    private String redirectUri;
    private String clientId;
    /**
     * Kept beside the authorization code so the two are handed on together.
     */
    private String code_verfier;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCode_verfier() {
        return code_verfier;
    }

    public void setCode_verfier(String code_verfier) {
        this.code_verfier = code_verfier;
    }
}
