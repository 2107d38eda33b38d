/*
 * The constructor starts the GET for the album's id; parse builds one simple track per item.
 */
package com.ixbelia.spotify.api;

import com.ixbelia.spotify.server.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tracks of an album (first 50): List&lt;SpotifySimpleTrack&gt;.
 */
public class SpotifyApiGetAlbumTracks extends SpotifyBaseQuery {
    public SpotifyApiGetAlbumTracks(String uri, OnSpotifyResult callback) {
        super(callback, new ArrayList<SpotifySimpleTrack>());
        // Only one page is asked for, so tracks after the fiftieth are not returned.
        start("GET", "/albums/" + SpotifyUtils.getUriId(uri) + "/tracks?limit=50");
    }

    @Override
    protected Object parse(String body) throws Exception {
        List<SpotifySimpleTrack> list = new ArrayList<SpotifySimpleTrack>();
        // This endpoint answers with a paging object, hence items at the top level.
        JSONArray items = new JSONObject(body).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.add(new SpotifySimpleTrack(items.getJSONObject(i)));
        }
        return list;
    }
}
