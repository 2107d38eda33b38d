/*
 * Turns one of the user's song menus into plain fields and a list of song ids. The JSON is parsed
 * by UserSongMenuBean, and this class copies the bean's first list entry. The text overload only
 * turns the text into an object before calling the object overload.
 */
package com.ixbelia.headend.api.parser;

import com.ixbelia.soundbox.bean.UserSongMenuBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's song menus (/api/usersonglistget "lists"), read by bean.UserSongMenuBean:
 * {"id","name","imgurl","desc","tag":"a,b","time","author","musics":[{"id","name","imgurl","singer"}]}.
 */
public class UserSongMenuItem {
    public int id;
    public String name;
    public String desc;
    public String imgurl;
    public String tag;
    public List<UserSongMenuMusicItem> mMusicItemList = new ArrayList<UserSongMenuMusicItem>();

    public static class UserSongMenuMusicItem {
        public int id;
    }

    public void parse(String text) {
        try {
            // Malformed text only prints the stack trace, and the fields keep their earlier
            // values.
            parse(new JSONObject(text));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parse(JSONObject json) {
        String lists;
        try {
            // Wraps the single object as {"lists":[json]}, so UserSongMenuBean, which reads a
            // whole list response, can parse it; get(0) then takes that one entry back.
            lists = new JSONObject().put("lists", new JSONArray().put(json)).toString();
        } catch (JSONException e) {
            // If the wrapper can't be built, parse returns and every field is left as it was.
            return;
        }
        UserSongMenuBean.UserSongMenuInfo info = new UserSongMenuBean(lists).lists.get(0);
        id = info.id;
        name = info.name;
        desc = info.desc;
        imgurl = info.imgurl;
        tag = info.tag;
        // Cleared first so that parsing again replaces the song ids instead of adding to the old
        // ones.
        mMusicItemList.clear();
        for (UserSongMenuBean.UserSongMenuInfo.UserSongMenuItem music : info.musics) {
            UserSongMenuMusicItem item = new UserSongMenuMusicItem();
            item.id = music.id;
            mMusicItemList.add(item);
        }
    }
}
