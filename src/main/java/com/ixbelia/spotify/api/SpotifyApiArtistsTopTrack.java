/*
 * The constructor starts the GET for the artist's id; parse turns the tracks array into full track
 * objects in the order the server gives.
 */
package com.ixbelia.spotify.api;

import com.ixbelia.spotify.server.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An artist's top tracks in the user's market: List&lt;SpotifyFullTrack&gt;.
 */
public class SpotifyApiArtistsTopTrack extends SpotifyBaseQuery {
    public SpotifyApiArtistsTopTrack(String uri, OnSpotifyResult callback) {
        super(callback, new ArrayList<SpotifyFullTrack>());
        // market=from_token lets the server use the market of the user the access token belongs
        // to.
        start("GET", "/artists/" + SpotifyUtils.getUriId(uri) + "/top-tracks?market=from_token");
    }

    @Override
    protected Object parse(String body) throws Exception {
        List<SpotifyFullTrack> list = new ArrayList<SpotifyFullTrack>();
        // getJSONArray throws when tracks is missing, so parse fails as a whole rather than
        // returning a partial list.
        JSONArray tracks = new JSONObject(body).getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            list.add(new SpotifyFullTrack(tracks.getJSONObject(i)));
        }
        return list;
    }
}
