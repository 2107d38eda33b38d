// Stand-in for the Spotify Android auth library's login screen, com.spotify.sdk.android.auth.LoginActivity. Instead of
// the Spotify app or the accounts service's web page, it answers as the Spotify user of this run who signs in and
// approves: it asks the accounts service's authorize URL, whose redirect (to the app's redirect URI) carries the
// token, and hands that redirect back as its result. With AuthorizationClient.userRefuses it answers access_denied.
package com.spotify.sdk.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String authorize = getIntent().getStringExtra(AuthorizationClient.EXTRA_AUTHORIZE);
        final String redirect = getIntent().getStringExtra(AuthorizationClient.EXTRA_REDIRECT);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String answer = redirect + "?error=access_denied";
                if (!AuthorizationClient.userRefuses) {
                    try {
                        HttpURLConnection c = (HttpURLConnection) new URL(authorize).openConnection();
                        c.setInstanceFollowRedirects(false);
                        String location = c.getHeaderField("Location");
                        answer = c.getResponseCode() / 100 == 3 && location != null && location.startsWith(redirect)
                                ? location : redirect + "?error=server_error";
                        c.disconnect();
                    } catch (Exception e) {
                        answer = redirect + "?error=network_error";
                    }
                }
                final Uri result = Uri.parse(answer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().setData(result));
                        finish();
                    }
                });
            }
        }, "spotify-login").start();
    }
}
