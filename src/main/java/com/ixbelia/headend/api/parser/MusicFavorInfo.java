/*
 * parse reads one favourite from JSON into public fields. A missing number reads as 0 and a
 * missing string as "", so no field is null after parse.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONObject;

/**
 * One favourite of /api/userfavoriteget "lists":
 * {"id"(favorId),"type","mid"(mediaId),"title","img" (or "imgurl"),"time"}.
 */
public class MusicFavorInfo {
    public int favorId;
    public int type;
    public int mediaId;
    public String title;
    public String imgUrl;
    public String tm;

    public void parse(JSONObject json) {
        favorId = json.optInt("id");
        type = json.optInt("type");
        mediaId = json.optInt("mid");
        title = json.optString("title");
        imgUrl = json.optString("img");
        // An "img" that is missing or empty falls back to "imgurl", which is "" too if absent.
        if (imgUrl.length() == 0) {
            imgUrl = json.optString("imgurl");
        }
        tm = json.optString("time");
    }
}
