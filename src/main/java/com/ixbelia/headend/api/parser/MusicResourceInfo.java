/*
 * parse reads a resource from JSON and toJson writes back the same six keys. When "format" is
 * empty, formatOf takes the extension from the url's path, which lets a resource with no stated
 * format still report one.
 */
package com.ixbelia.headend.api.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playable file of a song: {"url","format","duration"(s),"bitrate","filesize","lrc"}.
 */
public class MusicResourceInfo {
    public String url;
    /** File type, e.g. "mp3"; taken from the url's extension when the answer has none. */
    public String format;
    public int duration;
    public int bitrate;
    public int filesize;
    public String lrc;

    public void parse(JSONObject json) {
        url = json.optString("url");
        format = json.optString("format");
        if (format.length() == 0) {
            // Also run when "format" is present but empty.
            format = formatOf(url);
        }
        duration = json.optInt("duration");
        bitrate = json.optInt("bitrate");
        filesize = json.optInt("filesize");
        lrc = json.optString("lrc");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", url);
        json.put("format", format);
        json.put("duration", duration);
        json.put("bitrate", bitrate);
        json.put("filesize", filesize);
        json.put("lrc", lrc);
        return json;
    }

    private static String formatOf(String url) {
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }
}
