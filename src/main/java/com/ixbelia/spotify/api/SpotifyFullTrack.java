/*
 * Reads a track's name, URI and length in milliseconds from its JSON object, plus a nested Album
 * with the album's name and first image URL. Missing fields give "" or 0 through the opt getters.
 * An Album is always built, even when there is no "album" key, so getAlbum() is never null; in
 * that case its name and image URL are null.
 */
package com.ixbelia.spotify.api;

import org.json.JSONObject;

/**
 * A full track (artists/{id}/top-tracks) with its album.
 */
public class SpotifyFullTrack {
    public static class Album {
        private String name, imageUrl;

        Album(JSONObject album) {
            name = album == null ? null : album.optString("name");
            imageUrl = SpotifyBaseQuery.imageOf(album);
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private String name, uri;
    private int duration_ms;
    private Album album;

    SpotifyFullTrack(JSONObject track) {
        name = track.optString("name");
        uri = track.optString("uri");
        duration_ms = track.optInt("duration_ms");
        album = new Album(track.optJSONObject("album"));
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public int getDuration_ms() {
        return duration_ms;
    }

    public Album getAlbum() {
        return album;
    }
}
