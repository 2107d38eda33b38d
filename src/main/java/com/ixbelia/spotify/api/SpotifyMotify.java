/*
 * The constant's name() is sent unchanged as the HTTP method.
 */
package com.ixbelia.spotify.api;

/**
 * How a save or follow query changes the library: PUT adds, DELETE removes (the HTTP method it sends).
 */
public enum SpotifyMotify {
    PUT, DELETE
}
