/*
 * Builds the request from the mode's enum name and the ids joined by join; no result is parsed.
 */
package com.ixbelia.spotify.api;

/**
 * Follows (PUT) or unfollows (DELETE) artists.
 */
public class SpotifyApiGetFollowArtist extends SpotifyBaseQuery {
    public SpotifyApiGetFollowArtist(SpotifyMotify mode, String[] ids, OnSpotifyResult callback) {
        super(callback, null);
        start(mode.name(), "/me/following?type=artist&ids=" + join(ids));
    }

    @Override
    protected Object parse(String body) {
        return null;
    }
}
