/*
 * The constructor starts the GET for the playlist's id; parse unwraps each item's track.
 */
package com.ixbelia.spotify.api;

import com.ixbelia.spotify.server.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tracks of a playlist (first 100): List&lt;PlaylistTracks&gt;. Items whose track is gone (null) are
 * left out. The owner is not part of the Web API's path any more.
 */
public class SpotifyApiGetPlayListTracks extends SpotifyBaseQuery {
    public SpotifyApiGetPlayListTracks(String user, String uri, OnSpotifyResult callback) {
        super(callback, new ArrayList<PlaylistTracks>());
        start("GET", "/playlists/" + SpotifyUtils.getUriId(uri) + "/tracks?limit=100");
    }

    @Override
    protected Object parse(String body) throws Exception {
        List<PlaylistTracks> list = new ArrayList<PlaylistTracks>();
        JSONArray items = new JSONObject(body).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // optJSONObject is used here so a null track does not throw; the list can therefore be
            // shorter than items.
            JSONObject track = items.getJSONObject(i).optJSONObject("track");
            if (track != null) {
                list.add(new PlaylistTracks(track));
            }
        }
        return list;
    }
}
