/*
 * Parses the search answer once and keeps each section as its own JSON text, for the pages to
 * parse separately.
 */
package com.ixbelia.soundbox.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of /api/search, split for the result pages: each field holds one sub-document,
 * {"list":[...]}, as text ("{}" when the answer lacks it).
 */
public class SearchBean {
	public String musicsJson = "{}";
	public String singersJson = "{}";
	public String songlistsJson = "{}";

	public SearchBean(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			musicsJson = part(jo, "musics");
			singersJson = part(jo, "singers");
			songlistsJson = part(jo, "songlists");
		} catch (JSONException e) {
			// Unparseable input leaves all three at "{}"; part also gives "{}" for a section that
			// is missing or is not an object.
			e.printStackTrace();
		}
	}

	private static String part(JSONObject jo, String key) {
		JSONObject sub = jo.optJSONObject(key);
		return sub != null ? sub.toString() : "{}";
	}
}
