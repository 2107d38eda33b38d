/*
 * Keeps only the answer's two page counters; both stay 0 when the text does not parse or lacks
 * them.
 */
package com.ixbelia.soundbox.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paging of a Ximalaya track search (search/tracks); the tracks are read by
 * MusicParser.parseXmlyTrackList.
 */
public class SearchWalkingBookBean {
	public int current_page;
	public int total_page;

	public SearchWalkingBookBean(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			current_page = jo.optInt("current_page");
			total_page = jo.optInt("total_page");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
