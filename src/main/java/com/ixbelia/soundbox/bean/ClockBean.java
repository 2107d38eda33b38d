/*
 * Parses a JSON string into a list of alarm items, each holding a song parsed by MusicSongInfo, a
 * duration and a time.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：闹钟Bean类
 */
public class ClockBean {
    public List<ClockItem> clocks;

    public ClockBean(String json) {
        try {
            // If the string is not valid JSON, the exception is caught here before clocks is
            // created, so clocks stays null.
            JSONObject object = new JSONObject(json);
            JSONArray array = object.optJSONArray("clocks");
            clocks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                ClockItem item = new ClockItem(obj);
                clocks.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class ClockItem {
        public MusicSongInfo song; // 闹钟的歌曲Bean类
        public int duration;       // 闹钟的时长
        public String time;         // 闹钟响起的时间

        public ClockItem(JSONObject object) {
            JSONObject obj = object.optJSONObject("song");
            // A new MusicSongInfo is created for every item and filled by its own parse from the
            // nested song object.
            song = new MusicSongInfo();
            song.parse(obj);
            duration = object.optInt("duration");
            time = object.optString("time");
        }
    }
}
