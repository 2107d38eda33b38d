/*
 * Accepts either shape of the answer and always yields a list: an object becomes one
 * MusicSongInfo, and anything else goes to MusicParser.parseSongList.
 */
package com.ixbelia.soundbox.bean;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs of /get/song?ids= (a top-level array of songs; a single song object gives one).
 */
public class SongsBean {
	public List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();

	public SongsBean(String json) {
		// Leading whitespace is ignored when choosing the shape; null gives an empty list.
		if (json != null && json.trim().startsWith("{")) {
			MusicSongInfo song = new MusicSongInfo();
			song.parse(json);
			list.add(song);
		} else if (json != null) {
			MusicParser.parseSongList(json, list);
		}
	}
}
