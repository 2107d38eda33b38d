/*
 * Wraps one song in a one-element list for AddSongsListWindow.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;

import com.ixbelia.headend.api.parser.MusicSongInfo;

import java.util.Collections;

/**
 * AddSongsListWindow for one song.
 */
public class AddSongListWindow extends AddSongsListWindow {

	public AddSongListWindow(Activity context) {
		super(context);
	}

	public void setMusicSong(MusicSongInfo song) {
		// This also starts the song-list refresh that setMusicSongs does.
		setMusicSongs(Collections.singletonList(song));
	}
}
