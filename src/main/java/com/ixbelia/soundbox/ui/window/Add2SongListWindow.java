/*
 * Builds the picker from a list given by the caller and leaves all actions to the caller's two
 * listeners.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.ui.R;

import java.util.List;

/**
 * Picker of one of the song lists given: a row tap goes to the caller's item listener (position
 * indexes menus), cancel to its click listener; the caller adds the song and dismisses.
 */
public class Add2SongListWindow extends SheetWindow {

	public Add2SongListWindow(Activity context, OnClickListener itemsOnClick,
			AdapterView.OnItemClickListener listClick, List<UserSongMenuItem> menus) {
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.window_add_song_list, null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		// Rows are added in the order of menus, so the position the item listener gets indexes
		// menus directly.
		for (UserSongMenuItem menu : menus) {
			adapter.add(menu.name);
		}
		ListView lv = (ListView) v.findViewById(R.id.lv_song_menu);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(listClick);
		// The empty note is set once here. The list given is shown as it is and is not refreshed
		// later.
		v.findViewById(R.id.tv_empty).setVisibility(menus.isEmpty() ? View.VISIBLE : View.GONE);
		v.findViewById(R.id.btn_cancel).setOnClickListener(itemsOnClick);

		setSheet(v);
	}
}
