/*
 * Holds one radio entry as an ordered map from field name to string value. The map is filled from
 * a JSON object by copyValues or from a serialized string by parseJsonString, and written back out
 * by toJsonString. Typed getters read single fields, and getPlayUrl picks one of four stream URLs
 * by a type constant. toMusicSongInfo turns the non-empty stream URLs into resource entries on a
 * MusicSongInfo and ranks them by a bitrate label through the inner comparator. Both loaders read
 * only keys already in the map, so extra JSON keys are ignored.
 */
package com.ixbelia.ximalaya.api.parser;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmlyRadioInfo {
    /**
     * Type codes accepted by getPlayUrl, one per rate URL field; any other value, such as 0,
     * selects nothing and ends at the 24k AAC field.
     */
    public static int RADIO_PLAY_URL_TYPE_24_AAC = 1;
    public static int RADIO_PLAY_URL_TYPE_24_TS = 2;
    public static int RADIO_PLAY_URL_TYPE_64_AAC = 3;
    public static int RADIO_PLAY_URL_TYPE_64_TS = 4;

    /**
     * Declared as HashMap but built as LinkedHashMap, so the copy and serialize loops visit keys
     * in the order they were first put in. Registered fields start as empty strings, so get
     * returns null only for a name that was never added.
     */
    private HashMap<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * Bitrate labels appended by parseJsonString from the support_bitrates array and written back
     * by toJsonString.
     */
    private List<String> mSupportBitrates = null;

    /**
     * Seeds each given name with an empty string; a repeated name yields a single entry.
     */
    public XmlyRadioInfo(String... field_names) {
        for (String name : field_names) {
            fields.put(name, "");
        }
    }

    /**
     * Registers the fourteen field names that copyValues, parseJsonString and toJsonString loop
     * over, in the order those loops visit them.
     */
    public XmlyRadioInfo() {
        this("id",
                "kind",
                "radio_name",
                "radio_desc",
                "program_name",
                "schedule_id",
                "rate24_aac_url",
                "rate24_ts_url",
                "rate64_aac_url",
                "rate64_ts_url",
                "radio_play_count",
                "cover_url_small",
                "cover_url_large",
                "updated_at");

        mSupportBitrates = new ArrayList<String>();
    }

    /**
     * Adds the name if it is not yet present, so set can extend the key set that later loops
     * visit.
     */
    public void set(String attr_name, String attr_value) {
        fields.put(attr_name, attr_value);
    }

    /**
     * Returns null for a name never registered or set, and an empty string for a registered field
     * that was never filled.
     */
    protected String get(String attr_name) {
        return fields.get(attr_name);
    }

    public boolean containKey(String attr_name) {
        return fields.containsKey(attr_name);
    }

    public String getID() { return get("id"); }
    public String getName() { return get("radio_name"); }
    public String getSmallCoverUrl() { return get("cover_url_small"); }
    public String getlargeCoverUrl() { return get("cover_url_large"); }
    public String getRadioDesc() { return get("radio_desc"); }
    public String getPlayCount() { return get("radio_play_count"); }
    public String getProgramName() { return get("program_name"); }
    public String getScheduleID() { return get("schedule_id"); }
    public String getUpdateTime() { return get("updated_at"); }

    /**
     * Example: with rate64_aac_url empty, getPlayUrl(RADIO_PLAY_URL_TYPE_64_AAC) returns
     * rate24_aac_url. The result is null only if rate24_aac_url itself was never registered.
     */
    public String getPlayUrl(int url_type) {
        String play_url = null;
        if (url_type == RADIO_PLAY_URL_TYPE_24_AAC) {
            play_url = get("rate24_aac_url");
        } else if (url_type == RADIO_PLAY_URL_TYPE_24_TS) {
            play_url = get("rate24_ts_url");
        } else if (url_type == RADIO_PLAY_URL_TYPE_64_AAC) {
            play_url = get("rate64_aac_url");
        } else if (url_type == RADIO_PLAY_URL_TYPE_64_TS) {
            play_url = get("rate64_ts_url");
        }

        // Fall back to the 24k AAC stream when the requested one is missing
        if (play_url == null || play_url.length() == 0) {
            play_url = get("rate24_aac_url");
        }

        return play_url;
    }

    /**
     * Overwrites every registered field. optString yields an empty string for an absent key, so
     * missing values clear earlier ones.
     */
    public void copyValues(JSONObject jsonInfo) {
        Set<String> keys = fields.keySet();
        for (String name : keys) {
            this.set(name, jsonInfo.optString(name));
        }
    }

    /**
     * Appends to song_info.reses without clearing it, then sorts the whole list. Each URL field
     * gets a fixed bitrate label (24k AAC 32, 24k TS 64, 64k AAC 128, 64k TS 256), with duration
     * and size left 0. The type is set to 4 first. If the id is not numeric, parseLong throws and
     * the catch leaves song_info with no resources added.
     */
    public void toMusicSongInfo(MusicSongInfo song_info) {
        try {
            String tmp_url = null;
            song_info.type = 4;
            song_info.id = Long.parseLong(this.getID());
            song_info.name = this.getName();
            song_info.posters = this.getlargeCoverUrl();

            tmp_url = get("rate24_aac_url");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = 0;
                res_info.filesize = 0;
                res_info.bitrate = 32;
                song_info.reses.add(res_info);
            }

            tmp_url = get("rate24_ts_url");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = 0;
                res_info.filesize = 0;
                res_info.bitrate = 64;
                song_info.reses.add(res_info);
            }

            tmp_url = get("rate64_aac_url");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = 0;
                res_info.filesize = 0;
                res_info.bitrate = 128;
                song_info.reses.add(res_info);
            }

            tmp_url = get("rate64_ts_url");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = 0;
                res_info.filesize = 0;
                res_info.bitrate = 256;
                song_info.reses.add(res_info);
            }

            // Example: with only the 24k AAC and 64k TS URLs set, the list ends as the 256 entry,
            // then the 32 entry.
            Collections.sort(song_info.reses, new MusicResComparator());
        } catch (Exception e) {
            ;
        }

    }

    /**
     * An exception stops the build, and the JSON built so far is still returned.
     */
    public String toJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            Set<String> names = fields.keySet();
            for (String name : names) {
                jsonObj.put(name, fields.get(name));
            }

            // The array is written only when non-empty, so an instance with no bitrates produces
            // no support_bitrates key.
            if (mSupportBitrates.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int idx = 0; idx < mSupportBitrates.size(); idx++) {
                    jsonArray.put(mSupportBitrates.get(idx));
                }
                jsonObj.put("support_bitrates", jsonArray);
            }
        } catch (Exception e) {
            ;
        }

        return jsonObj.toString();
    }

    /**
     * Malformed input makes the JSONObject constructor throw, and the catch leaves every field
     * unchanged.
     */
    public void parseJsonString(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            Set<String> names = fields.keySet();
            for (String name : names) {
                String name_value = null;

                try {
                    // optString returns an empty string for an absent key, so fields the input
                    // lacks are cleared rather than kept.
                    name_value = jsonObj.optString(name);
                } catch (Exception e) {
                    ;
                }

                if (name_value != null) {
                    fields.put(name, name_value);
                }
            }

            // Entries are appended to the existing list, so parsing the same string twice repeats
            // them.
            JSONArray jsonArray = jsonObj.optJSONArray("support_bitrates");
            if (jsonArray != null) {
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    mSupportBitrates.add(jsonArray.getString(idx));
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    // Orders resources by bitrate, highest first
    private class MusicResComparator implements Comparator {
        /**
         * Equal bitrates compare as 0; Collections.sort is stable, so ties keep their insertion
         * order.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            MusicResourceInfo first = (MusicResourceInfo) lhs;
            MusicResourceInfo second = (MusicResourceInfo) rhs;
            if (first.bitrate > second.bitrate) {
                return -1;
            } else if (first.bitrate < second.bitrate) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
