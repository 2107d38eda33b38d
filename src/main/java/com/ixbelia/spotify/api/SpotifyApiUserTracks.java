/*
 * Saves or removes the given tracks in the user's library with one request, whose HTTP method is
 * the name of the mode.
 */
package com.ixbelia.spotify.api;

/**
 * Saves (PUT) tracks to the user's library or removes them (DELETE).
 */
public class SpotifyApiUserTracks extends SpotifyBaseQuery {
    public SpotifyApiUserTracks(SpotifyMotify mode, String[] ids, OnSpotifyResult callback) {
        super(callback, null);
        start(mode.name(), "/me/tracks?ids=" + join(ids));
    }

    @Override
    protected Object parse(String body) {
        return null;
    }
}
