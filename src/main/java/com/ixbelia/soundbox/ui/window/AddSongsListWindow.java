/*
 * setMusicSongs fills the rows from IHTUserMng at once and again when an IHTAPIUserSongMenuGet
 * answers. mMenus and the adapter are always refilled together, so a row position indexes mMenus.
 * A tap builds the song list's full id list with musicIds and sends it with the list's other
 * fields through IHTAPIUserSongMenuModify. A toast reports the result, and on success the song
 * lists are fetched again.
 */
package com.ixbelia.soundbox.ui.window;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserSongMenuGet;
import com.ixbelia.headend.api.IHTAPIUserSongMenuModify;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists my song lists (as IHTUserMng keeps them); tapping one adds the songs given by
 * setMusicSongs to it through /api/usersonglistmod, then fetches the song lists again.
 */
public class AddSongsListWindow extends SheetWindow implements AdapterView.OnItemClickListener {

	private Activity mActivity;
	/**
	 * Refilled by showMenus in the same order as the adapter rows.
	 */
	private List<UserSongMenuItem> mMenus = new ArrayList<UserSongMenuItem>();
	private List<MusicSongInfo> mSongs = new ArrayList<MusicSongInfo>();
	private ArrayAdapter<String> mAdapter;
	private TextView tvEmpty;

	public AddSongsListWindow(Activity context) {
		super(context);
		mActivity = context;
		View v = LayoutInflater.from(context).inflate(R.layout.window_add_song_list, null);
		tvEmpty = (TextView) v.findViewById(R.id.tv_empty);
		ListView lv = (ListView) v.findViewById(R.id.lv_song_menu);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		dismissOn(v.findViewById(R.id.btn_cancel));

		setSheet(v);
	}

	/** Also reads my song lists again, and shows them when the answer comes, so one made or changed since shows. */
	public void setMusicSongs(List<MusicSongInfo> songs) {
		// The songs are copied, so later changes to the caller's list don't alter what a tap adds.
		mSongs = new ArrayList<MusicSongInfo>(songs);
		showMenus();
		IHTAPIUserSongMenuGet get = new IHTAPIUserSongMenuGet(mActivity);
		get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher) {
				showMenus();
			}
		});
		get.startSearch();
	}

	private void showMenus() {
		mMenus.clear();
		// The list is cleared first so repeated calls don't append duplicate rows.
		IHTUserMng.getInstance().getUserSongMenuList(mMenus);
		mAdapter.clear();
		for (UserSongMenuItem menu : mMenus) {
			mAdapter.add(menu.name);
		}
		tvEmpty.setVisibility(mMenus.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The sheet closes at once; the outcome only shows as a toast when the request ends.
		dismiss();
		UserSongMenuItem menu = mMenus.get(position);
		IHTAPIUserSongMenuModify modify = new IHTAPIUserSongMenuModify(mActivity, menu.id,
				menu.name, menu.desc, false, menu.imgurl, menu.tag, musicIds(menu, mSongs), 0);
		modify.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					ToastSNS.show(mActivity, R.string.win_add_song_menu_success);
					// The song lists are fetched again only after a successful change.
					new IHTAPIUserSongMenuGet(mActivity).startSearch();
				} else {
					ToastSNS.show(mActivity, R.string.win_add_song_menu_failed);
				}
			}
		});
		modify.startSearch();
	}

	/**
	 * The song list's whole id list after the add: its ids, then the songs' ids it lacks,
	 * comma-separated. Ids 4,9 and songs 9,12 give "4,9,12".
	 */
	static String musicIds(UserSongMenuItem menu, List<MusicSongInfo> songs) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (UserSongMenuItem.UserSongMenuMusicItem item : menu.mMusicItemList) {
			// The cast makes the list's ids Long like the songs' ids; a boxed int would never
			// equal a Long, so duplicates would slip through the set.
			ids.add((long) item.id);
		}
		for (MusicSongInfo song : songs) {
			ids.add(song.id);
		}
		// An empty list with songs 7 and 7 gives "7"; with no ids at all the result is "".
		StringBuilder musics = new StringBuilder();
		for (Long id : ids) {
			if (musics.length() > 0) {
				musics.append(',');
			}
			musics.append(id);
		}
		return musics.toString();
	}
}
