/*
 * A value object filled once from a track JSON object with opt getters, so missing string fields
 * become "" and a missing duration becomes 0 instead of throwing.
 */
package com.ixbelia.spotify.api;

import org.json.JSONObject;

/**
 * A track of a playlist (the "track" of a playlists/{id}/tracks item), with its album's name and cover.
 */
public class PlaylistTracks {
    private String name, alumName, image, uri;
    private int duration;

    /**
     * Package-private, so only classes in this package can build one from JSON.
     */
    PlaylistTracks(JSONObject track) {
        name = track.optString("name");
        uri = track.optString("uri");
        duration = track.optInt("duration_ms");
        JSONObject album = track.optJSONObject("album");
        // Null when the track has no album object; an album without a name gives "".
        alumName = album == null ? null : album.optString("name");
        // Passes null to imageOf when there is no album.
        image = SpotifyBaseQuery.imageOf(album);
    }

    public String getName() {
        return name;
    }

    public String getAlumName() {
        return alumName;
    }

    public String getImage() {
        return image;
    }

    public String getUri() {
        return uri;
    }

    /** In milliseconds. */
    public int getDuration() {
        return duration;
    }
}
