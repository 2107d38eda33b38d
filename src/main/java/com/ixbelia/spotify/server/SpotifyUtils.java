/*
 * Wraps a Spotify URI in a back-end play URL, unwraps it again, and takes the id off a URI.
 * formUrl percent-encodes the URI so its colons travel as one query value. paraseUri gets it back
 * already decoded through Uri's query parsing.
 */
package com.ixbelia.spotify.server;

import android.net.Uri;
import android.util.Log;

import com.ixbelia.soundbox.app.ApiUtils;

/**
 * Spotify URIs ("spotify:track:<id>") inside the play URLs the player keeps: the back-end streams
 * a track at HITINGA_API_TEXT/spotify/play?uri=&duration=.
 */
public class SpotifyUtils {
    private static final String TAG = "Spotify";

    /** The play URL of a Spotify URI; duration as the track list gives it. */
    public static String formUrl(String uri, int duration) {
        return ApiUtils.HITINGA_API_TEXT + "/spotify/play?uri=" + Uri.encode(uri) + "&duration=" + duration;
    }

    /** The Spotify URI inside a URL formUrl made, or the text itself when it holds none. */
    public static String paraseUri(String url) {
        if (url == null || !url.contains("/spotify/play?")) {
            return url;
        }
        String uri = Uri.parse(url).getQueryParameter("uri");
        return uri != null ? uri : url;
    }

    /** The id at the end of a Spotify URI: "spotify:track:4uLU6h" gives "4uLU6h". */
    public static String getUriId(String uri) {
        // With no colon, lastIndexOf gives -1 and the whole text comes back, so a bare id passes
        // through unchanged.
        return uri.substring(uri.lastIndexOf(':') + 1);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
