/*
 * Reads a playlist's name, URI, first image URL and owner id from its JSON object. A missing name
 * or URI reads as "", while missing images or a missing owner leave those fields null.
 */
package com.ixbelia.spotify.api;

import org.json.JSONObject;

/**
 * A simplified playlist of the Web API (browse/categories/{id}/playlists, me/playlists).
 */
public class SpotifyPlaylist {
    private String name, uri, image, ownerId;

    SpotifyPlaylist(JSONObject obj) {
        name = obj.optString("name");
        uri = obj.optString("uri");
        image = SpotifyBaseQuery.imageOf(obj);
        JSONObject owner = obj.optJSONObject("owner");
        ownerId = owner == null ? null : owner.optString("id");
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getImage() {
        return image;
    }

    public String getOwnerId() {
        return ownerId;
    }
}
