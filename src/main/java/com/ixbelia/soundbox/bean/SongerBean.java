/*
 * Reads the singer's name and passes the whole text to MusicParser.parseSongList to fill songs;
 * subclasses reuse this constructor.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singer's songs, /get/songList: {"singer","headIcon","songs":[song...]}.
 */
public class SongerBean {
	public String singer;
	public List<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();

	public SongerBean(String json) {
		try {
			singer = new JSONObject(json).optString("singer");
			MusicParser.parseSongList(json, songs);
		} catch (JSONException e) {
			// Unparseable text leaves singer null and songs empty.
			e.printStackTrace();
		}
	}
}
