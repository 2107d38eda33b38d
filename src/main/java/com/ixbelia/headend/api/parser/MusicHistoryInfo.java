/*
 * parse and toJsonObject mirror each other, so entries can go to the local file and back. An image
 * read from "imgurl" is written back under "img", so one round trip settles every entry on that
 * key. mediaId is read and written as a long.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One play-history entry of /api/userhistoryget "lists" (and of the local history file):
 * {"id"(historyId),"type","mid"(mediaId),"title","img","time"}.
 */
public class MusicHistoryInfo {
    public int historyId;
    public int type;
    public long mediaId;
    public String title;
    public String imgUrl;
    public String tm;

    public void parse(JSONObject json) {
        historyId = json.optInt("id");
        type = json.optInt("type");
        // A long, unlike the int mediaId of MusicFavorInfo.
        mediaId = json.optLong("mid");
        title = json.optString("title");
        imgUrl = json.optString("img");
        // An "img" that is missing or empty falls back to "imgurl".
        if (imgUrl.length() == 0) {
            imgUrl = json.optString("imgurl");
        }
        tm = json.optString("time");
    }

    /** The keys parse reads. */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", historyId);
        json.put("type", type);
        json.put("mid", mediaId);
        json.put("title", title);
        json.put("img", imgUrl);
        json.put("time", tm);
        return json;
    }
}
