/*
 * Uses the mode's enum name as the HTTP method, so its constants must be method names such as PUT
 * or DELETE.
 */
package com.ixbelia.spotify.api;

import com.ixbelia.spotify.server.SpotifyUtils;

/**
 * Follows (PUT) or unfollows (DELETE) a playlist for the user. The owner is not part of the Web API's
 * path any more.
 */
public class SpotifyApiFollowPlaylists extends SpotifyBaseQuery {
    public SpotifyApiFollowPlaylists(SpotifyMotify mode, String user, String uri, OnSpotifyResult callback) {
        super(callback, null);
        start(mode.name(), "/playlists/" + SpotifyUtils.getUriId(uri) + "/followers");
    }

    @Override
    protected Object parse(String body) {
        // No body is parsed; the result is null.
        return null;
    }
}
