/*
 * One class serves two endpoints, and the category flag set in the constructor tells parse which
 * answer shape to expect.
 */
package com.ixbelia.spotify.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playlists (first 50): a browse category's (category id given) or, with a null id, the user's own and
 * followed ones (me/playlists). The result is a List&lt;SpotifyPlaylist&gt;.
 */
public class SpotifyApiGetPlaylists extends SpotifyBaseQuery {
    /**
     * Kept because parse needs it: category answers wrap the page in playlists, while me/playlists
     * answers do not.
     */
    private final boolean category;

    public SpotifyApiGetPlaylists(String categoryId, OnSpotifyResult callback) {
        super(callback, new ArrayList<SpotifyPlaylist>());
        category = categoryId != null;
        // An id "party" gives /browse/categories/party/playlists?limit=50, and null gives
        // /me/playlists?limit=50.
        start("GET", (category ? "/browse/categories/" + categoryId + "/playlists" : "/me/playlists") + "?limit=50");
    }

    @Override
    protected Object parse(String body) throws Exception {
        List<SpotifyPlaylist> list = new ArrayList<SpotifyPlaylist>();
        JSONObject page = new JSONObject(body);
        // Picks the wrapper or the page itself before reading items.
        JSONArray items = (category ? page.getJSONObject("playlists") : page).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.add(new SpotifyPlaylist(items.getJSONObject(i)));
        }
        return list;
    }
}
