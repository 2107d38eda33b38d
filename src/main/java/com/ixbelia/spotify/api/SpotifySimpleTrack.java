/*
 * Reads a track's name, URI, length in milliseconds and first artist's name from its JSON object.
 * Missing scalar fields give "" or 0 through the opt getters. A missing or empty "artists" array
 * leaves the artist name null.
 */
package com.ixbelia.spotify.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simplified track (albums/{id}/tracks): no album, its first artist's name.
 */
public class SpotifySimpleTrack {
    private String name, artistName, uri;
    private int duration_ms;

    SpotifySimpleTrack(JSONObject track) {
        name = track.optString("name");
        uri = track.optString("uri");
        duration_ms = track.optInt("duration_ms");
        JSONArray artists = track.optJSONArray("artists");
        JSONObject first = artists == null ? null : artists.optJSONObject(0);
        artistName = first == null ? null : first.optString("name");
    }

    public String getName() {
        return name;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getUri() {
        return uri;
    }

    public int getDuration_ms() {
        return duration_ms;
    }
}
