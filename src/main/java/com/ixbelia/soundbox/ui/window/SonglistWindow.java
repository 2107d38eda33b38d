/*
 * Copies each song's name into a string list, titles the sheet with the count and shows the names
 * through a plain ArrayAdapter. The row position passed to the listener matches the index in
 * songs, because names keep their order and none are filtered out.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet with a speaker's play list in the speaker's order, so a row's position is the index
 * to play; row taps go to the caller's listener. A null list shows an empty sheet.
 */
public class SonglistWindow extends SheetWindow {

	public SonglistWindow(Activity context, AdapterView.OnItemClickListener itemClick, List<MusicSongInfo> songs) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_songlist, null);
		List<String> names = new ArrayList<String>();
		if (songs != null) {
			// One name per song, in list order and none skipped, so row i is songs.get(i).
			for (MusicSongInfo song : songs) {
				names.add(song.name);
			}
		}
		TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
		// For example, three songs give the play_list string followed by "(3)"; a null list gives
		// "(0)".
		tvTitle.setText(context.getString(R.string.play_list) + "(" + names.size() + ")");
		ListView lv = (ListView) v.findViewById(R.id.lv_song_list);
		lv.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		lv.setOnItemClickListener(itemClick);
		dismissOn(v.findViewById(R.id.btn_cancle));

		setSheet(v);
	}
}
