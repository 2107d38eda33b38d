package com.ixbelia.ximalaya.api.parser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Album record kept as string fields keyed by JSON name, as XmlyTrackInfo keeps its own.
 */
public class XmlyAlbumInfo {
    private HashMap<String, String> fields = new LinkedHashMap<String, String>();

    public XmlyAlbumInfo() {
        for (String name : new String[] {"id", "album_title", "album_intro",
                "cover_url_small", "cover_url_middle", "cover_url_large"}) {
            fields.put(name, "");
        }
    }

    public String getID() { return fields.get("id"); }
    public String getName() { return fields.get("album_title"); }
    public String getAlbumIntro() { return fields.get("album_intro"); }
    public String getMiddleCoverUrl() { return fields.get("cover_url_middle"); }

    /** Known fields absent from the text keep their earlier values. */
    public void parseJsonString(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Set<String> names = fields.keySet();
            for (String name : names) {
                if (jsonObj.has(name)) {
                    fields.put(name, jsonObj.optString(name));
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    public JSONObject toJsonObj() {
        return new JSONObject(fields);
    }
}
