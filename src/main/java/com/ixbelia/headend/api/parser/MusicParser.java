/*
 * Each public parser turns an answer into info objects through arrayOf and objectsOf, which accept
 * either a top-level array or an object holding the array under one key. It then appends the
 * objects it builds to the caller's list and never clears it. Text that is not JSON, or has no
 * such array, adds nothing. songList_toJsonString goes the other way, turning songs into a JSON
 * array.
 */
package com.ixbelia.headend.api.parser;

import com.ixbelia.ximalaya.api.parser.ContentClassifyInfo;
import com.ixbelia.ximalaya.api.parser.XmlyAlbumInfo;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTagInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsers of the catalogue, radio and Ximalaya answers. Each appends to the list it is given and
 * stops quietly at text that is not the expected JSON (what was parsed before stays).
 */
public class MusicParser {
    /** Most songs handed on in one play request. */
    public static final int DEFAULT_INTENT_MAX_SONG_NUM = 50;

    /** The array under key, or the whole text when it is a top-level array; null otherwise. */
    private static JSONArray arrayOf(String text, String key) {
        try {
            // Trimmed first so leading whitespace does not hide a top-level '['.
            String trimmed = text.trim();
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
            // An object without this key, or with a non-array under it, gives null; text that is
            // not JSON lands in the catch and also gives null.
            return new JSONObject(trimmed).optJSONArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    /** The objects of arrayOf(text, key), leaving out entries that are not objects; none when there is no array. */
    private static List<JSONObject> objectsOf(String text, String key) {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        JSONArray array = arrayOf(text, key);
        // A null array simply runs no passes, so callers always get a list, which may be empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return objects;
    }

    /** Songs of /get/gedan and /get/songList ("songs"), or a top-level array of songs. */
    public static void parseSongList(String text, List<MusicSongInfo> list) {
        // "[{...},{...}]" and {"songs":[{...},{...}]} give the same songs.
        for (JSONObject obj : objectsOf(text, "songs")) {
            MusicSongInfo song = new MusicSongInfo();
            song.parse(obj);
            list.add(song);
        }
    }

    /**
     * Stations of the vendor's radio proxy, "res":[{"std","title","img" or "image",
     * "description" or "subtitle","orgurl"}], as songs of the given type with the stream as their
     * only resource. An entry without "std" is skipped.
     */
    public static void parseSongListByType(int type, String text, List<MusicSongInfo> list) {
        for (JSONObject obj : objectsOf(text, "res")) {
            // has is checked because optLong would give 0 for a missing "std"; a present but
            // non-numeric "std" still becomes id 0.
            if (!obj.has("std")) {
                continue;
            }
            MusicSongInfo song = new MusicSongInfo();
            song.type = type;
            song.id = obj.optLong("std");
            song.name = obj.optString("title");
            // has, not emptiness, decides which key is used, so an empty "img" wins over a filled
            // "image"; "description" and "subtitle" work the same way.
            song.posters = obj.has("img") ? obj.optString("img") : obj.optString("image");
            song.compose = obj.has("description") ? obj.optString("description") : obj.optString("subtitle");
            // Only url is set on the resource; format stays null and the numbers stay 0, since
            // MusicResourceInfo.parse is not run.
            MusicResourceInfo res = new MusicResourceInfo();
            res.url = obj.optString("orgurl");
            song.reses.add(res);
            list.add(song);
        }
    }

    /** TuneIn stations (/StationDesc/query): type 11. */
    public static void paraseTuneinRadio(String text, List<MusicSongInfo> list) {
        // 11 is the type that MusicSongInfo lists for TuneIn.
        parseSongListByType(11, text, list);
    }

    /** The sections of /api/protal ("rlist"). */
    public static void parseRecommendMediaList(String text, List<MediaRecommendInfo> list) {
        for (JSONObject obj : objectsOf(text, "rlist")) {
            MediaRecommendInfo info = new MediaRecommendInfo();
            info.parse(obj);
            list.add(info);
        }
    }

    /** As above, also adding each section's title to titles. */
    public static void parseRecommendMediaList(String text, List<MediaRecommendInfo> list, List<String> titles) {
        // The start index is kept so that only sections added by this call give titles; if list
        // held 2 and 3 are added, titles gets those at indices 2, 3 and 4.
        int start = list.size();
        parseRecommendMediaList(text, list);
        for (int i = start; i < list.size(); i++) {
            titles.add(list.get(i).title);
        }
    }

    /**
     * The tags of /get/gedantag, {"tags":[{"tag","type"}]}, grouped: one group per entry of
     * tagTypes (in that order), holding the tags whose type is that index.
     */
    public static void parseAlbumData(String text, List<ContentClassifyInfo> list, String[] tagTypes) {
        // Without a "tags" array no groups are added at all.
        JSONArray array = arrayOf(text, "tags");
        if (array == null) {
            return;
        }
        // One empty group per tag type is added even if no tag falls in it, so group t is always
        // at start + t. With 3 types and a list of size 1, a tag of type 2 goes to list.get(3).
        int start = list.size();
        for (int t = 0; t < tagTypes.length; t++) {
            list.add(new ContentClassifyInfo());
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            // A missing or non-numeric type reads as -1 and is skipped, as is any type not below
            // tagTypes.length.
            int type = obj.optInt("type", -1);
            if (type >= 0 && type < tagTypes.length) {
                list.get(start + type).getList().add(new AlbumItem(obj.optString("tag")));
            }
        }
    }

    /** The song lists of /get/gedanbytag ("list"). */
    public static void parseContentSongMenuData(String text, List<SongMenuInfo> list) {
        for (JSONObject obj : objectsOf(text, "list")) {
            SongMenuInfo info = new SongMenuInfo();
            info.parse(obj);
            list.add(info);
        }
    }

    /** The words of /api/hotwords ("list"); blank ones are left out. */
    public static void parseHotSearchKeywords(String text, List<String> list) {
        JSONArray array = arrayOf(text, "list");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // optString gives "" for a missing entry, and the trim drops words that are only
            // whitespace.
            String word = array.optString(i).trim();
            if (word.length() > 0) {
                list.add(word);
            }
        }
    }

    /** The singers of /get/singerList ("list"). */
    public static void parseSingerList(String text, List<MusicSingerInfo> list) {
        for (JSONObject obj : objectsOf(text, "list")) {
            MusicSingerInfo info = new MusicSingerInfo();
            info.parse(obj);
            list.add(info);
        }
    }

    /** Ximalaya tracks ("tracks" of albums/browse, search/tracks, tracks/get_batch). */
    public static void parseXmlyTrackList(String text, List<XmlyTrackInfo> list) {
        for (JSONObject obj : objectsOf(text, "tracks")) {
            XmlyTrackInfo info = new XmlyTrackInfo();
            // The Ximalaya info classes parse from text, so each object is written back to a
            // string first.
            info.parseJsonString(obj.toString());
            list.add(info);
        }
    }

    /** Ximalaya radios ("radios" of live/radios, live/get_radios_by_ids, search/radios). */
    public static void parseXmlyRadioList(String text, List<XmlyRadioInfo> list) {
        for (JSONObject obj : objectsOf(text, "radios")) {
            XmlyRadioInfo info = new XmlyRadioInfo();
            info.parseJsonString(obj.toString());
            list.add(info);
        }
    }

    /** Ximalaya ranked radios (ranks/radios): a top-level array, or "radios". */
    public static void parseXmlyRadioRank(String text, List<XmlyRadioInfo> list) {
        // Ranked radios share the radio parser, so they go through the same "radios" key or
        // top-level array.
        parseXmlyRadioList(text, list);
    }

    /** Ximalaya tags (tags/list): a top-level array, or "tags". */
    public static void parseXmlyTagList(String text, List<XmlyTagInfo> list) {
        // Each tag object is turned back into text, because XmlyTagInfo parses from a string.
        for (JSONObject obj : objectsOf(text, "tags")) {
            XmlyTagInfo info = new XmlyTagInfo();
            info.parseJsonString(obj.toString());
            list.add(info);
        }
    }

    /** Ximalaya albums ("albums" of albums/hot). */
    public static void parseXmlyAlbumList(String text, List<XmlyAlbumInfo> list) {
        for (JSONObject obj : objectsOf(text, "albums")) {
            // Each album object is turned back into text, because XmlyAlbumInfo parses from a
            // string.
            XmlyAlbumInfo info = new XmlyAlbumInfo();
            info.parseJsonString(obj.toString());
            list.add(info);
        }
    }

    /** The first max songs as a JSON array of MusicSongInfo.toJson() objects. */
    public static String songList_toJsonString(List<MusicSongInfo> songs, int max) {
        JSONArray array = new JSONArray();
        // Stops at whichever comes first; 60 songs with max 50 give 50 entries, and a max of 0 or
        // less gives "[]".
        for (int i = 0; i < songs.size() && i < max; i++) {
            // toJson is the full form, compose included.
            array.put(songs.get(i).toJson());
        }
        return array.toString();
    }
}
