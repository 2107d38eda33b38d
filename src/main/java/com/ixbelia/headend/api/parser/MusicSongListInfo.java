/*
 * Holds one song list from a search result; parse copies id, title and poster from a JSON object,
 * and missing keys give 0 or empty text.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONObject;

/**
 * A song list of the search "songlists": {"id","title","poster"}.
 */
public class MusicSongListInfo {
    public int id;
    public String title;
    public String poster;

    public void parse(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        poster = json.optString("poster");
    }
}
