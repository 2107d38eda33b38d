/*
 * Receives the outcome of an access-token request and logs whether a token arrived.
 */
package com.ixbelia.amazon.alex;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;
import com.ixbelia.soundbox.ui.activity.LoginWithAmazonActivity;
import com.ixbelia.soundbox.utils.LogUtils;

public class TokenListener implements APIListener {

    public TokenListener() {

    }

    @Override
    public void onSuccess(Bundle bundle) {
        String accessToken = bundle.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
        // Logs only whether the token is present, never its value.
        LogUtils.d(LoginWithAmazonActivity.class, "accessToken received: " + (accessToken != null));

    }

    @Override
    public void onError(AuthError authError) {

    }
}
