/*
 * A subclass fixes its field names in the constructor. parseJsonString then copies only those keys
 * from JSON, as strings, and toJsonObj writes all of them back. The LinkedHashMap iterates in
 * declaration order, and since put on an existing key keeps its place, that order never changes.
 */
package com.ixbelia.ximalaya.api.parser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A record kept as string fields keyed by JSON name (each "" until read), as XmlyTrackInfo keeps its own.
 */
public class XmlyRecord {
    private HashMap<String, String> fields = new LinkedHashMap<String, String>();

    protected XmlyRecord(String... names) {
        for (String name : names) {
            fields.put(name, "");
        }
    }

    protected String get(String name) {
        return fields.get(name);
    }

    /** Known fields absent from the text keep their earlier values. */
    public void parseJsonString(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Set<String> names = fields.keySet();
            for (String name : names) {
                if (jsonObj.has(name)) {
                    // optString turns numbers and booleans into text, so 42 gives "42".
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
