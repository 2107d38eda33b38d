/*
 * Parses a song-menu response into a two-level tree: each entry of lists becomes a
 * UserSongMenuInfo, and each entry of that menu's musics array becomes a nested UserSongMenuItem
 * of plain fields.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSongMenuBean {
	public int ret;
	public int cnt;
	public List<UserSongMenuInfo> lists;
	
	public class UserSongMenuInfo {
		public int id;
		public String name;
		public String imgurl;
		public String desc;
		public String tag;
		public String time;
		public String author;
		public List<UserSongMenuItem> musics;
		
		public class UserSongMenuItem {
			public int id;
			public String name;
			public String imgurl;
			public String singer;
			
			public UserSongMenuItem(JSONObject json){
				id = json.optInt("id");
				name = json.optString("name");
				imgurl = json.optString("imgurl");
				singer = json.optString("singer");
			}
		}
		
		public UserSongMenuInfo(JSONObject json){
			id = json.optInt("id");
			name = json.optString("name");
			imgurl = json.optString("imgurl");
			desc = json.optString("desc");
			tag = json.optString("tag");
			time = json.optString("time");
			author = json.optString("author");
			// Items keep the order of the musics array; the inner classes are non-static, so here
			// they are built only inside their enclosing objects.
			musics = new ArrayList<UserSongMenuItem>();
			JSONArray musicArray = json.optJSONArray("musics");
			for(int i=0;i<musicArray.length();i++){
				JSONObject music = musicArray.optJSONObject(i);
				UserSongMenuItem mItem = new UserSongMenuItem(music);
				musics.add(mItem);
			}
		}
	}
	
	public UserSongMenuBean(String json) {
		try {
			// Only this outer parse can throw JSONException; then the error is printed, ret and
			// cnt stay 0 and lists stays null. Absent fields read as 0 or empty strings.
			JSONObject jo = new JSONObject(json);
			ret = jo.optInt("ret");
			cnt = jo.optInt("cnt");
			JSONArray ja = jo.optJSONArray("lists");
			lists = new ArrayList<UserSongMenuInfo>();
			for(int i=0;i<ja.length();i++){
				JSONObject songMenu = ja.optJSONObject(i);
				UserSongMenuInfo info = new UserSongMenuInfo(songMenu);
				lists.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
