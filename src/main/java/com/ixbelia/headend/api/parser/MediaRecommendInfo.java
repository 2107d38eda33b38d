/*
 * parse fills the section's id and title, then rebuilds its item list from "slists". Each entry
 * that is an object becomes a MediaRecommendItem whose fields are read as strings.
 */
package com.ixbelia.headend.api.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One section of /api/protal "rlist": {"id","title","slists":[{"sid","stitle","img","type"}]}.
 * Item type "1" is a song, "2" a song list, "3" a singer.
 */
public class MediaRecommendInfo {
    public int id;
    public String title;
    public List<MediaRecommendItem> RecommendItemList = new ArrayList<MediaRecommendItem>();

    public static class MediaRecommendItem {
        public String sid;
        public String stitle;
        public String img;
        public String type;
    }

    public void parse(JSONObject json) {
        // A missing id reads as 0 and a missing title or item field as an empty string, never
        // null.
        id = json.optInt("id");
        title = json.optString("title");
        // The list is cleared first, so parsing again replaces the items instead of appending to
        // them.
        RecommendItemList.clear();
        JSONArray array = json.optJSONArray("slists");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries of "slists" that are not objects are skipped.
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    MediaRecommendItem item = new MediaRecommendItem();
                    item.sid = obj.optString("sid");
                    item.stitle = obj.optString("stitle");
                    item.img = obj.optString("img");
                    item.type = obj.optString("type");
                    RecommendItemList.add(item);
                }
            }
        }
    }
}
