/*
 * Parses one album page response from a JSON string into public fields, then hands the same text
 * to MusicParser to fill the track list; getMusicSongInfos turns each parsed track into a new
 * MusicSongInfo, keeping list order.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TakingBookBean {
	public long album_id;
	public int total_page;
	public int total_count;
	public int current_page;
	public String album_title;
	public String album_intro;
	public int category_id;
	public String cover_url_small;
	public String cover_url_middle;
	public String cover_url_large;
	public List<XmlyTrackInfo> tracks;

	public TakingBookBean(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getLong is the only required read: if album_id is missing or the text is not JSON,
			// the exception is printed, the remaining fields keep their defaults and tracks stays
			// null; the opt reads give 0 or an empty string when a key is absent.
			album_id = jsonObject.getLong("album_id");
			total_page = jsonObject.optInt("total_page");
			total_count = jsonObject.optInt("total_count");
			current_page = jsonObject.optInt("current_page");
			album_title = jsonObject.optString("album_title");
			album_intro = jsonObject.optString("album_intro");
			category_id = jsonObject.optInt("category_id");
			cover_url_small = jsonObject.optString("cover_url_small");
			cover_url_middle = jsonObject.optString("cover_url_middle");
			cover_url_large = jsonObject.optString("cover_url_large");
			tracks = new ArrayList<XmlyTrackInfo>();
			MusicParser.parseXmlyTrackList(json, tracks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public List<MusicSongInfo> getMusicSongInfos() {
		List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
		for (int i = 0; i < tracks.size(); i++) {
			MusicSongInfo msg = new MusicSongInfo();
			tracks.get(i).toMusicSongInfo(msg);
			list.add(msg);
		}
		return list;
	}
}
