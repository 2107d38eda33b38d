/*
 * parse copies the id, name and head icon from one JSON object. A missing id reads as 0 and
 * missing text as "".
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONObject;

/**
 * A singer of /get/singerList and of the search "singers": {"id","name","headIcon"}.
 */
public class MusicSingerInfo {
    public long id;
    public String name;
    public String headIcon;

    public void parse(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        headIcon = json.optString("headIcon");
    }
}
