/*
 * Parses a favorites response into ret, cnt and one UserFavorItem per element of the lists array;
 * each field is read with an opt call, so absent fields become 0 or empty strings.
 */
package com.ixbelia.soundbox.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFavorBean {
	public int ret;
	public int cnt;
	public List<UserFavorItem> lists;
	
	public class UserFavorItem {
		public long id;
		public int mid;
		public int smid;
		public String time;
		public int type;
		public String title;
		public String img;
		
		public UserFavorItem(JSONObject json){
			id = json.optLong("id");
			mid = json.optInt("mid");
			smid = json.optInt("smid");
			time = json.optString("time");
			type = json.optInt("type");
			title = json.optString("title");
			img = json.optString("img");
		}
	}
	
	public UserFavorBean(String json){
		try {
			JSONObject jo = new JSONObject(json);
			ret = jo.optInt("ret");
			cnt = jo.optInt("cnt");
			lists = new ArrayList<UserFavorItem>();
			JSONArray ja = jo.optJSONArray("lists");
			// A missing lists array leaves an empty list; only an unparsable string leaves lists
			// null, after the exception is printed.
			for(int i=0;ja!=null&&i<ja.length();i++){
				JSONObject obj = ja.optJSONObject(i);
				UserFavorItem item = new UserFavorItem(obj);
				lists.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
