/*
 * Holds one audio track as an ordered map of string fields, plus announcer and album objects that
 * are nested in its JSON form. parseJsonString loads the fields and hands the announcer and
 * subordinated_album sub-objects to those objects' own parsers; toJsonString writes both back
 * under the same keys. getPlayUrl and getPlayFileSize pick one of four stream variants by a type
 * constant, each with its own fallback rule. toMusicSongInfo turns every non-empty play URL into a
 * resource entry ordered by a bitrate label.
 */
package com.ixbelia.ximalaya.api.parser;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class XmlyTrackInfo {
    /**
     * Type codes for getPlayUrl and getPlayFileSize; in both, any other value falls back to the 32
     * variant.
     */
    public static int PLAY_URL_TYPE_32 = 1;
    public static int PLAY_URL_TYPE_64 = 2;
    public static int PLAY_URL_TYPE_24_M4A = 3;
    public static int PLAY_URL_TYPE_64_M4A = 4;

    private HashMap<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * Set by the no-arg constructor; toJsonString and parseJsonString reach it through the
     * announcer key, and the album through subordinated_album.
     */
    private XmlyAnnouncerInfo mAnnouncerInfo = null;
    private XmlyAlbumInfo mAlbumInfo = null;

    public XmlyTrackInfo(String... field_names) {
        for (String name : field_names) {
            fields.put(name, "");
        }
    }

    /**
     * Registers twenty-six field names. Each play_url field is paired with a play_size field of
     * the same suffix, which getPlayFileSize and toMusicSongInfo rely on.
     */
    public XmlyTrackInfo() {
        this("id",
                "kind",
                "track_title",
                "track_tags",
                "track_intro",
                "cover_url_small",
                "cover_url_middle",
                "cover_url_large",
                "duration",
                "play_count",
                "favorite_count",
                "order_num",
                "source",
                "comment_count",
                "updated_at",
                "created_at",
                "download_count",
                "download_url",
                "play_url_32",
                "play_size_32",
                "play_url_64",
                "play_size_64",
                "play_url_24_m4a",
                "play_size_24_m4a",
                "play_url_64_m4a",
                "play_size_64_m4a"
                );

        mAnnouncerInfo = new XmlyAnnouncerInfo();
        mAlbumInfo = new XmlyAlbumInfo();
    }

    public void set(String attr_name, String attr_value) {
        fields.put(attr_name, attr_value);
    }

    protected String get(String attr_name) {
        return fields.get(attr_name);
    }

    public boolean containKey(String attr_name) {
        return fields.containsKey(attr_name);
    }

    public String getID() { return get("id"); }
    public String getName() { return get("track_title"); }
    public String getSmallCoverUrl() { return get("cover_url_small"); }
    public String getMiddleCoverUrl() { return get("cover_url_middle"); }
    public String getlargeCoverUrl() { return get("cover_url_large"); }
    public String getTrackIntro() { return get("track_intro"); }
    public String getPlayCount() { return get("play_count"); }
    public String getFavoriteCount() { return get("favorite_count"); }
    public String getDownloadCount() { return get("download_count"); }
    public String getUpdateTime() { return get("updated_at"); }
    public String getCreateTime() { return get("created_at"); }
    /**
     * Returns 0 when the field is unregistered, empty or not an integer. For example, "" and
     * "12.5" both give 0, while "180" gives 180.
     */
    public int getDuration() {
        String duration_str = get("duration");
        int duration = 0;

        if (duration_str != null) {
            try {
                duration = Integer.parseInt(duration_str);
            } catch (Exception e) {
                ;
            }
        }

        return duration;
    }

    /**
     * The result is null only when play_url_32 was never registered.
     */
    public String getPlayUrl(int url_type) {
        String play_url = null;
        if (url_type == PLAY_URL_TYPE_32) {
            play_url = get("play_url_32");
        } else if (url_type == PLAY_URL_TYPE_64) {
            play_url = get("play_url_64");
        } else if (url_type == PLAY_URL_TYPE_24_M4A) {
            play_url = get("play_url_24_m4a");
        } else if (url_type == PLAY_URL_TYPE_64_M4A) {
            play_url = get("play_url_64_m4a");
        }

        // Fall back to the 32k stream when the requested one is missing
        if (play_url == null || play_url.length() == 0) {
            play_url = get("play_url_32");
        }

        return play_url;
    }

    public int getPlayFileSize(int url_type) {
        String play_size_str = null;
        int play_size = 0;

        if (url_type == PLAY_URL_TYPE_32) {
            play_size_str = get("play_size_32");
        } else if (url_type == PLAY_URL_TYPE_64) {
            play_size_str = get("play_size_64");
        } else if (url_type == PLAY_URL_TYPE_24_M4A) {
            play_size_str = get("play_size_24_m4a");
        } else if (url_type == PLAY_URL_TYPE_64_M4A) {
            play_size_str = get("play_size_64_m4a");
        }

        // Falls back only on null, meaning an unknown type or an unregistered key. An empty size
        // for a known type is not replaced and yields 0. Example: with play_size_64 empty and
        // play_size_32 "2048", PLAY_URL_TYPE_64 returns 0, while type 0 returns 2048.
        if (play_size_str == null) {
            play_size_str = get("play_size_32");
        }

        if (play_size_str != null && play_size_str.length() != 0) {
            try {
                play_size = Integer.parseInt(play_size_str);
            } catch (Exception e) {
                ;
            }
        }

        return play_size;
    }
    
    public XmlyAnnouncerInfo getAnnouncerInfo() {
        return mAnnouncerInfo;
    }
    
    public XmlyAlbumInfo getAlbumInfo() {
        return mAlbumInfo;
    }

    /**
     * optString stores an empty string for absent keys; the announcer and album objects are not
     * touched here.
     */
    public void copyValues(JSONObject jsonInfo) {
        Set<String> keys = fields.keySet();
        for (String name : keys) {
            this.set(name, jsonInfo.optString(name));
        }
    }

    /**
     * Appends to song_info.reses without clearing it, then sorts. Each size is read with
     * Integer.parseInt, so an empty or non-numeric size for a present URL throws. The catch then
     * skips the remaining URLs and the sort, leaving earlier entries unsorted. A non-numeric id
     * stops the method before any resource is added, after type is already 5.
     */
    public void toMusicSongInfo(MusicSongInfo song_info) {
        try {
            String tmp_url = null;
            song_info.type = 5;
            song_info.id = Long.parseLong(this.getID());
            song_info.name = this.getName();
            song_info.posters = this.getlargeCoverUrl();

            // Bitrates are fixed labels per URL field: 64 m4a 256, 24 m4a 128, 32 is 32, 64 is 64.
            tmp_url = get("play_url_64_m4a");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = this.getDuration();
                res_info.filesize = Integer.parseInt(get("play_size_64_m4a"));
                res_info.bitrate = 256;
                song_info.reses.add(res_info);
            }

            tmp_url = get("play_url_24_m4a");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = this.getDuration();
                res_info.filesize = Integer.parseInt(get("play_size_24_m4a"));
                res_info.bitrate = 128;
                song_info.reses.add(res_info);
            }

            tmp_url = get("play_url_32");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = this.getDuration();
                res_info.filesize = Integer.parseInt(get("play_size_32"));
                res_info.bitrate = 32;
                song_info.reses.add(res_info);
            }

            tmp_url = get("play_url_64");
            if (tmp_url != null && tmp_url.length() > 0) {
                MusicResourceInfo res_info = new MusicResourceInfo();
                res_info.url = tmp_url;
                res_info.duration = this.getDuration();
                res_info.filesize = Integer.parseInt(get("play_size_64"));
                res_info.bitrate = 64;
                song_info.reses.add(res_info);
            }

            // Example: with all four URLs set, entries are added as 256, 128, 32, 64 and sorted to
            // 256, 128, 64, 32.
            Collections.sort(song_info.reses, new MusicResComparator());
        } catch (Exception e) {
            ;
        }

    }

    /**
     * An exception stops the build, and the partial JSON is returned.
     */
    public String toJsonString() {
        JSONObject jsonObj = new JSONObject();
        try {
            Set<String> names = fields.keySet();
            for (String name : names) {
                jsonObj.put(name, fields.get(name));
            }

            jsonObj.put("announcer", mAnnouncerInfo.toJsonObj());
            jsonObj.put("subordinated_album", mAlbumInfo.toJsonObj());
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
                    // getString throws for an absent key, so that field keeps its prior value
                    // instead of being cleared.
                    name_value = jsonObj.getString(name);
                } catch (Exception e) {
                    ;
                }

                if (name_value != null) {
                    fields.put(name, name_value);
                }
            }
            
            // Has its own catch, so a missing announcer does not stop the album from loading.
            try {
                JSONObject announcerObj = jsonObj.getJSONObject("announcer");
                mAnnouncerInfo.parseJsonString(announcerObj.toString());
            } catch (Exception e) {
                ;
            }
            
            // A missing subordinated_album throws to the outer catch. The fields and announcer are
            // already updated by then, so only the album keeps its old values.
            JSONObject albumObj = jsonObj.getJSONObject("subordinated_album");
            mAlbumInfo.parseJsonString(albumObj.toString());
        } catch (Exception e) {
            ;
        }
    }

    // Orders resources by bitrate, highest first
    private class MusicResComparator implements Comparator {
        /**
         * Equal bitrates compare as 0; Collections.sort is stable, so ties keep insertion order.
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
