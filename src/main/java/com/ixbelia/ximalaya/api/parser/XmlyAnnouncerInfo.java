package com.ixbelia.ximalaya.api.parser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Announcer of a track, kept as string fields keyed by JSON name.
 */
public class XmlyAnnouncerInfo {
    private HashMap<String, String> fields = new LinkedHashMap<String, String>();

    public XmlyAnnouncerInfo() {
        for (String name : new String[] {"id", "nickname", "avatar_url"}) {
            fields.put(name, "");
        }
    }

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
