/*
 * init() must run before keep(), which writes through the preferences that init sets up; until
 * then the getters give null. Sign-in takes two steps. The caller starts loginIntent for a result
 * and hands that result to keep. keep stores the token at once, then fires a SpotifyBaseQuery for
 * /me that authenticates with the token just stored, and stores the returned id. Because the token
 * is kept before the id is known, a failed /me leaves a token with no user id.
 */
package com.ixbelia.spotify.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import org.json.JSONObject;

/**
 * The Spotify account of this phone: its user id and Web API access token, kept in the preferences
 * "spotify". With no token, the screen that needs one signs in through Spotify's login screen
 * (loginIntent, then keep with its result).
 */
public class SpotifyShare {
    /** The app's client id and redirect URI with Spotify's accounts service. */
    public static String CLIENT_ID = "soundbox";
    private static final String REDIRECT_URI = "soundbox://spotify-callback";
    private static final String[] SCOPES = {"user-library-read", "user-library-modify", "user-follow-read",
            "user-follow-modify", "playlist-read-private", "playlist-modify-public", "playlist-modify-private"};

    private static SpotifyShare mInstance;
    private SharedPreferences mPrefs;

    private SpotifyShare() {
    }

    /**
     * synchronized so that two threads calling this for the first time still share one instance.
     */
    public static synchronized SpotifyShare getInstance() {
        if (mInstance == null) {
            mInstance = new SpotifyShare();
        }
        return mInstance;
    }

    public void init(Context context) {
        // Keeps the application context's preferences, so passing an Activity here does not keep
        // that Activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences("spotify", Context.MODE_PRIVATE);
    }

    /** The stored Web API access token, or null. */
    public String getAccessToken() {
        return mPrefs == null ? null : mPrefs.getString("access_token", null);
    }

    /** The stored Spotify user id, or null. */
    public String getLocalUserId() {
        return mPrefs == null ? null : mPrefs.getString("user_id", null);
    }

    /** Spotify's login screen, to start for a result that keep takes. */
    public Intent loginIntent(Activity activity) {
        return AuthorizationClient.createLoginActivityIntent(activity, new AuthorizationRequest.Builder(CLIENT_ID,
                AuthorizationResponse.Type.TOKEN, REDIRECT_URI).setScopes(SCOPES).build());
    }

    /**
     * Keeps the token the login screen answered with and the user's id (/me); then done runs, on the
     * main thread. A refused or failed sign-in keeps nothing.
     */
    public void keep(int resultCode, Intent data, final Runnable done) {
        AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);
        // A refused login, an error or an empty result all give a type other than TOKEN. done then
        // runs at once on the calling thread, so the caller hears back on every path.
        if (response.getType() != AuthorizationResponse.Type.TOKEN) {
            done.run();
            return;
        }
        // Written before the /me query starts, because that query reads its bearer token from
        // these preferences.
        mPrefs.edit().putString("access_token", response.getAccessToken()).apply();
        // An anonymous query whose instance initializer calls start after the base constructor has
        // run. parse reads only "id"; if that key is missing, getString throws, the query fails
        // and no user id is stored, but done still runs.
        new SpotifyBaseQuery(new SpotifyBaseQuery.OnSpotifyResult() {
            @Override
            public void onResult(SpotifyBaseQuery query) {
                if (query.isSuccess()) {
                    mPrefs.edit().putString("user_id", (String) query.getResult()).apply();
                }
                done.run();
            }
        }, null) {
            {
                start("GET", "/me");
            }

            @Override
            protected Object parse(String body) throws Exception {
                return new JSONObject(body).getString("id");
            }
        };
    }
}
