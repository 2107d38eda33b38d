package com.ixbelia.spotify.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Spotify account of this phone: its user id and Web API access token, kept in the preferences
 * "spotify".
 */
public class SpotifyShare {
    private static SpotifyShare mInstance;
    private SharedPreferences mPrefs;

    private SpotifyShare() {
    }

    public static synchronized SpotifyShare getInstance() {
        if (mInstance == null) {
            mInstance = new SpotifyShare();
        }
        return mInstance;
    }

    public void init(Context context) {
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
}
