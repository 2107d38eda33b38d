/*
 * Holds the id, name and first icon URL of a browse category read from its JSON object. Missing
 * keys read as "" through optString, and a missing or empty "icons" array leaves the icon URL
 * null.
 */
package com.ixbelia.spotify.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The browse categories of the Web API (browse/categories).
 */
public class SpotifyCategories {
    public static class Category {
        private String id, name, iconUrl;

        Category(JSONObject obj) {
            id = obj.optString("id");
            name = obj.optString("name");
            JSONArray icons = obj.optJSONArray("icons");
            JSONObject first = icons == null ? null : icons.optJSONObject(0);
            iconUrl = first == null ? null : first.optString("url");
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }
}
