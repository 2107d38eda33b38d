/*
 * Reads a song list's title and poster, then hands the whole text to MusicParser to fill songs.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song list of /get/gedan: {"id","title","poster","tag","songs":[song...]}.
 */
public class SongListBean {
	public String title;
	public String poster;
	public List<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();

	public SongListBean(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			title = jo.optString("title");
			poster = jo.optString("poster");
			MusicParser.parseSongList(json, songs);
		} catch (JSONException e) {
			// Unparseable text leaves title and poster null and songs empty, because the parse
			// fails before MusicParser runs.
			e.printStackTrace();
		}
	}
}
