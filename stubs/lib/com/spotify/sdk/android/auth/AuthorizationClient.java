// Stand-in for the Spotify Android auth library's com.spotify.sdk.android.auth.AuthorizationClient: its login screen
// (LoginActivity) started for a result, and the response read from that result.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;

public class AuthorizationClient {
    static final String EXTRA_AUTHORIZE = "authorize", EXTRA_REDIRECT = "redirect";

    /** Set by tests: the user of this run refuses on the login screen, whose answer is then access_denied. */
    public static boolean userRefuses;

    public static Intent createLoginActivityIntent(Activity contextActivity, AuthorizationRequest request) {
        return new Intent(contextActivity, LoginActivity.class)
                .putExtra(EXTRA_AUTHORIZE, request.toUri().toString())
                .putExtra(EXTRA_REDIRECT, request.getRedirectUri());
    }

    /** The login screen's answer: an ERROR when it was cancelled or the user refused. */
    public static AuthorizationResponse getResponse(int resultCode, Intent intent) {
        return AuthorizationResponse.fromUri(resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null);
    }
}
