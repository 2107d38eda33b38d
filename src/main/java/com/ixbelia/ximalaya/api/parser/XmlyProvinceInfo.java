/*
 * Both fields start as "" and are filled by copyValues, where optString gives "" for a missing
 * key. Neither getter therefore ever returns null.
 */
package com.ixbelia.ximalaya.api.parser;

import org.json.JSONObject;

/**
 * A province of the Ximalaya live-radio API (live/provinces): its code, as live/radios takes it
 * for radio_type 2, and its name. TalkingBookListActivity only keeps an (empty) list of these.
 */
public class XmlyProvinceInfo {
    private String code = "";
    private String name = "";

    public String getCode() { return code; }
    public String getName() { return name; }

    public void copyValues(JSONObject jsonInfo) {
        code = jsonInfo.optString("province_code");
        name = jsonInfo.optString("province_name");
    }
}
