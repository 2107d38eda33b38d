/*
 * Sends the request from the constructor: the playlist URI is reduced to its id for the path, and
 * the track URI goes, encoded, into the uris query parameter.
 */
package com.ixbelia.spotify.api;

import android.net.Uri;

import com.ixbelia.spotify.server.SpotifyUtils;

/**
 * Adds a track (its spotify:track: URI) to the end of one of the user's playlists.
 */
public class SpotifyApiAddPlaylistTracks extends SpotifyBaseQuery {
    public SpotifyApiAddPlaylistTracks(String playlistUri, String trackUri, OnSpotifyResult callback) {
        super(callback, null);
        // Uri.encode escapes the ':' characters of the track URI so they fit in a query value.
        start("POST", "/playlists/" + SpotifyUtils.getUriId(playlistUri) + "/tracks?uris=" + Uri.encode(trackUri));
    }

    @Override
    protected Object parse(String body) {
        // The answer body is not read; the result is null.
        return null;
    }
}
