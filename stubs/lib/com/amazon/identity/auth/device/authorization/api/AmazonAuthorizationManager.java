// Stand-in for Login with Amazon com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager.
// authorize answers, on the main thread, as an Amazon user of this run who grants the scopes: with an authorization
// code when the options ask for one (a PKCE challenge, method S256 or plain, is then required), else with an access
// token. The client id and redirect URI derive from
// the app's package. The code carries (base64url JSON) the challenge, method, client id and redirect URI it was
// issued for, so the token route's stand-in (standin.amazon.AmazonTokenServer) can check the PKCE verifier.
package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.amazon.identity.auth.device.AuthError;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AmazonAuthorizationManager {

    private final Context context;

    /** Set by tests: the user of this run refuses the consent, and authorize reports an access_denied error. */
    public static boolean userRefuses;

    /**
     * The options Bundle is ignored and no API key is looked up, unlike Login with Amazon, whose
     * manager reads the app's registered API key from its assets.
     */
    public AmazonAuthorizationManager(Context context, Bundle options) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        this.context = context;
    }

    public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
        final Bundle response = new Bundle();
        AuthError error = null;
        try {
            if (userRefuses) {
                throw new AuthError("access_denied: the user refused");
            }
            if (scopes == null || scopes.length == 0) {
                throw new AuthError("No scopes requested");
            }
            String scopeData = options.getString(AuthzConstants.BUNDLE_KEY.SCOPE_DATA.val);
            if (scopeData != null) {
                new JSONObject(scopeData);
            }
            if (options.getBoolean(AuthzConstants.BUNDLE_KEY.GET_AUTH_CODE.val, false)) {
                String challenge = options.getString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE.val);
                String method = options.getString(AuthzConstants.BUNDLE_KEY.CODE_CHALLENGE_METHOD.val);
                if (challenge == null || challenge.length() == 0 || !("S256".equals(method) || "plain".equals(method))) {
                    throw new AuthError("An authorization code needs a code challenge, method S256 or plain");
                }
                JSONObject grant = new JSONObject().put("challenge", challenge).put("method", method)
                        .put("client_id", getClientId()).put("redirect_uri", getRedirectUri())
                        .put("nonce", UUID.randomUUID().toString());
                response.putString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val, "AN" + Base64.encodeToString(
                        grant.toString().getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            } else {
                response.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val,
                        "Atza|" + UUID.randomUUID().toString().replace("-", ""));
            }
        } catch (AuthError e) {
            error = e;
        } catch (JSONException e) {
            error = new AuthError("Scope data is not JSON: " + e.getMessage());
        }
        final AuthError failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (failure != null) {
                    listener.onError(failure);
                } else {
                    listener.onSuccess(response);
                }
            }
        });
    }

    public String getRedirectUri() throws AuthError {
        return "amzn://" + context.getPackageName();
    }

    public String getClientId() throws AuthError {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest("MD5", context.getPackageName())) {
            hex.append(String.format("%02x", b));
        }
        return "amzn1.application-oa2-client." + hex;
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
