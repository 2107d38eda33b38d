/*
 * Holds one song list from a tag listing. parse fills every field from a JSON object, with 0 or
 * empty text for missing keys. Only count, publish and tag are read through getters; id, title and
 * poster are also public.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONObject;

/**
 * A song list of /get/gedanbytag "list": {"id","title","poster","cnts","publish","tag"}.
 */
public class SongMenuInfo {
    public int id;
    public String title;
    public String poster;
    /**
     * cnts, publish and tag are private, so callers can read them only through getCnts, getPublish
     * and getTag after parse.
     */
    private long cnts;
    private String publish;
    private String tag;

    public void parse(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        poster = json.optString("poster");
        cnts = json.optLong("cnts");
        publish = json.optString("publish");
        tag = json.optString("tag");
    }

    public String getTitle() {
        return title;
    }

    public String getPoster() {
        return poster;
    }

    public long getCnts() {
        return cnts;
    }

    public String getPublish() {
        return publish;
    }

    public String getTag() {
        return tag;
    }
}
