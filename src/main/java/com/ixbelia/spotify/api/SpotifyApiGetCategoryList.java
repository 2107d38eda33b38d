/*
 * The constructor starts the GET; parse builds one Category per item of the answer.
 */
package com.ixbelia.spotify.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browse categories (first 50): List&lt;SpotifyCategories.Category&gt;.
 */
public class SpotifyApiGetCategoryList extends SpotifyBaseQuery {
    public SpotifyApiGetCategoryList(OnSpotifyResult callback) {
        super(callback, new ArrayList<SpotifyCategories.Category>());
        start("GET", "/browse/categories?limit=50");
    }

    @Override
    protected Object parse(String body) throws Exception {
        List<SpotifyCategories.Category> list = new ArrayList<SpotifyCategories.Category>();
        // The list sits one level down, in categories.items, and a missing level throws.
        JSONArray items = new JSONObject(body).getJSONObject("categories").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            list.add(new SpotifyCategories.Category(items.getJSONObject(i)));
        }
        return list;
    }
}
