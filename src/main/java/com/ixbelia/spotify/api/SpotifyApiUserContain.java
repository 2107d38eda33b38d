/*
 * Picks one of three contains endpoints by kind. Each answer is a JSON array of booleans, one per
 * id sent, and parse reads the first.
 */
package com.ixbelia.spotify.api;

import com.ixbelia.spotify.server.SpotifyUtils;

import org.json.JSONArray;

/**
 * Whether this phone's Spotify user follows or saved something: kind 1 an artist, 2 an album (saved),
 * 3 a playlist (user is its owner, which the Web API's path no longer needs). The result is a Boolean.
 */
public class SpotifyApiUserContain extends SpotifyBaseQuery {
    public SpotifyApiUserContain(int kind, String uri, String user, OnSpotifyResult callback) {
        // Boolean.FALSE is handed to the base class along with the callback.
        super(callback, Boolean.FALSE);
        String id = SpotifyUtils.getUriId(uri);
        if (kind == 1) {
            start("GET", "/me/following/contains?type=artist&ids=" + id);
        } else if (kind == 2) {
            start("GET", "/me/albums/contains?ids=" + id);
        } else {
            String me = SpotifyShare.getInstance().getLocalUserId();
            // Without a local user id, the ids parameter is left off.
            start("GET", "/playlists/" + id + "/followers/contains" + (me != null ? "?ids=" + me : ""));
        }
    }

    @Override
    protected Object parse(String body) throws Exception {
        // Only one id is sent, so [true] gives true; an empty array throws.
        return new JSONArray(body).getBoolean(0);
    }
}
