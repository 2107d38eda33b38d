/*
 * Builds a list of alarm entries from a JSON object. The constructor reads action, walks the
 * clocks array and turns each element into a Clock tagged with its array position and the device
 * id it was given.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClockBackBean {
    public int action;
    public List<Clock> clocks;
    public ClockBackBean(JSONObject object,long did){
        action = object.optInt("action");
        clocks = new ArrayList<>();
        // Precondition: clocks must be present as an array, and each entry must be an object that
        // holds a repeat array.
        JSONArray array = object.optJSONArray("clocks");
        JSONObject subObject;
        for (int i = 0;i < array.length() ; i++){
            subObject = array.optJSONObject(i);
            Clock clock = new Clock();
            clock.time = subObject.optString("time");
            clock.url = subObject.optString("url");
            clock.duration = subObject.optInt("duration");
            clock.start = subObject.optInt("start");
            clock.end = subObject.optInt("end");
            clock.songName = subObject.optString("songname");
            // enable is read as a flag, so any positive integer means enabled, while 0, a negative
            // value or a missing key means disabled.
            clock.isEnable = (subObject.optInt("enable") > 0);
            // repeat always has seven slots and is filled by position. For example, a
            // three-element source fills slots 0 to 2 and leaves the rest at 0. The source array
            // must hold no more than seven values.
            clock.repeat = new int[7];
            // index is the element's position in clocks, so the third entry gets 2.
            clock.index = i;
            clock.did = did;
            JSONArray repeatArray = subObject.optJSONArray("repeat");
            for (int j=0; j<repeatArray.length(); j++) {
                clock.repeat[j] = repeatArray.optInt(j);
            }
            clocks.add(clock);
        }
    }
    /**
     * Clock is a non-static inner class, and its toString leaves out did.
     */
    public class Clock{
        public String time;
        public String url;
        public int duration;
        public int[] repeat;
        public int start;
        public int end;
        public boolean isEnable;
        public String songName;
        public int index;
        public long did;

        @Override
        public String toString() {
            return "Clock{" +
                    "time='" + time + '\'' +
                    ", url='" + url + '\'' +
                    ", duration=" + duration +
                    ", repeat=" + Arrays.toString(repeat) +
                    ", start=" + start +
                    ", end=" + end +
                    ", isEnable=" + isEnable +
                    ", songName='" + songName + '\'' +
                    ", index=" + index +
                    '}';
        }
    }
}
