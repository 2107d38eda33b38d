/*
 * Holds one tag entry as an ordered map of six string fields. The map is loaded from a JSON object
 * by copyValues or from a serialized string by parseJsonString, and written back by toJsonString.
 * The two loaders differ on absent keys: copyValues stores an empty string, while parseJsonString
 * keeps the previous value.
 */
package com.ixbelia.ximalaya.api.parser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class XmlyTagInfo {
    private HashMap<String, String> fields = new LinkedHashMap<String, String>();

    public XmlyTagInfo(String... field_names) {
        for (String name : field_names) {
            fields.put(name, "");
        }
    }

    public XmlyTagInfo() {
        this("id",
                "tag_name",
                "kind",
                "cover_url_small",
                "cover_url_middle",
                "cover_url_large");
    }

    public void set(String attr_name, String attr_value) {
        fields.put(attr_name, attr_value);
    }

    /**
     * Returns null for an unregistered name and an empty string for an unfilled registered one.
     */
    protected String get(String attr_name) {
        return fields.get(attr_name);
    }

    public boolean containKey(String attr_name) {
        return fields.containsKey(attr_name);
    }

    public String getID() { return get("id"); }
    public String getName() { return get("tag_name"); }
    /**
     * Only the small cover has a getter; the middle and large covers are read through get, which
     * is limited to the package and subclasses.
     */
    public String getCoverUrl() { return get("cover_url_small"); }

    public void copyValues(JSONObject jsonInfo) {
        Set<String> keys = fields.keySet();
        for (String name : keys) {
            this.set(name, jsonInfo.optString(name));
        }
    }

    public String toJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            Set<String> names = fields.keySet();
            for (String name : names) {
                jsonObj.put(name, fields.get(name));
            }
        } catch (Exception e) {
            ;
        }

        return jsonObj.toString();
    }

    public void parseJsonString(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Set<String> names = fields.keySet();
            for (String name : names) {
                String name_value = null;

                try {
                    // getString throws for an absent key; the catch leaves name_value null, so
                    // that field keeps its prior value.
                    name_value = jsonObj.getString(name);
                } catch (Exception e) {
                    ;
                }

                if (name_value != null) {
                    fields.put(name, name_value);
                }
            }
        } catch (Exception e) {
            ;
        }
    }
}
