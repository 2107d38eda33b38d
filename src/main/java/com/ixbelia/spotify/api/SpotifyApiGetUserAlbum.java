/*
 * Builds the request from the mode's enum name and the joined album ids; no result is parsed.
 */
package com.ixbelia.spotify.api;

/**
 * Saves (PUT) albums to the user's library or removes them (DELETE).
 */
public class SpotifyApiGetUserAlbum extends SpotifyBaseQuery {
    public SpotifyApiGetUserAlbum(SpotifyMotify mode, String[] ids, OnSpotifyResult callback) {
        super(callback, null);
        start(mode.name(), "/me/albums?ids=" + join(ids));
    }

    @Override
    protected Object parse(String body) {
        return null;
    }
}
