/*
 * Lists the user's favourite songs. initData turns the cached favourite entries into media ids and
 * fetches their song details in one request, filling mSongList, which both list adapters read by
 * position. The manage button swaps the plain SongAdapter for ManagerAdapter, whose
 * position-to-checked map feeds selected(), the select count and the bottom window's actions.
 * Playing first stores the list, start index and play-all flag in fields, because with a speaker
 * connected playback starts only later, when the device chooser posts MESSAGE_START_PLAY back to
 * mHandler.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingleEditWindow;
import com.ixbelia.soundbox.ui.window.FavorSongWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 我喜欢的歌曲: the favourite songs (favourite type 1), page 0 of MyCollectionActivity. A tap plays
 * the song, play all plays them all; the row menu plays, downloads, removes, shares or adds to a
 * song list; manage selects rows for FavorSongWindow (play, add to a song list, download, remove).
 */
public class FavorSongs extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Favourite type used both to read the cached favourites and to find the favourite entry of a
	 * song before removing it.
	 */
	protected static final int TYPE_FAVOR_SONGS = 1;
	/**
	 * Message id handed to MusicPlayUtils; the chooser's answer comes back to mHandler under it.
	 */
	private static final int MESSAGE_START_PLAY = 0x105;

	public FavorSongWindow favorSongWindow;
	public CheckBox cb;
	public TextView tvSelectNum;
	public ListView mList;
	public SongAdapter mAdapter;
	public Button btnEditAll;
	public Button btnPalyAll;

	private Activity mActivity;
	/**
	 * Manage-mode adapter, created on the first switch into manage mode. Until then it is null, so
	 * every use of adapter.map depends on manage mode having been entered.
	 */
	private ManagerAdapter adapter;
	/** The songs of the favourites, as /get/song?ids= returns them. */
	private List<MusicSongInfo> mSongList = new ArrayList<MusicSongInfo>();
	/**
	 * A copy of the list to play, so later removals from mSongList do not change what a pending
	 * MESSAGE_START_PLAY plays.
	 */
	private List<MusicSongInfo> mPlayList;
	/**
	 * Shared index: the start position of the last play() call and the row whose single-song menu
	 * is open. A row's menu button overwrites it before the menu uses it.
	 */
	private int mCurPosition;
	private boolean mIsPlayAll;
	private MusicPlayUtils mPlayUtil;
	private FavorSingleEditWindow menuWindow;
	private ShareWindow shareWindow;
	private AddSongsListWindow addSongListWindow;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_START_PLAY) {
				// arg1 is whatever the chooser put in the message; the direct path in play()
				// passes 0 in its place.
				mPlayUtil.playSong(mPlayList, mCurPosition, msg.arg1, mIsPlayAll);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		mActivity = getActivity();
		mList = (ListView) view.findViewById(R.id.lv_song_list);
		btnEditAll = (Button) view.findViewById(R.id.btn_edit_all);
		btnPalyAll = (Button) view.findViewById(R.id.btn_playall);
		cb = (CheckBox) view.findViewById(R.id.cb);
		tvSelectNum = (TextView) view.findViewById(R.id.tv_select_num);
		btnEditAll.setOnClickListener(this);
		btnPalyAll.setOnClickListener(this);
		cb.setOnClickListener(this);
		mAdapter = new SongAdapter();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		initData();
	}

	public void initData() {
		// Favourites are read from the cache IHTUserMng already holds; no request is made for them
		// here.
		List<MusicFavorInfo> favors = new ArrayList<MusicFavorInfo>();
		IHTUserMng.getInstance().getFavorList(TYPE_FAVOR_SONGS, favors);
		long[] ids = new long[favors.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = favors.get(i).mediaId;
		}
		// All ids go into one song request. With no favourites the ids array is empty and the
		// request is still sent.
		IHTAPIUserGet get = new IHTAPIUserGet(mActivity, ApiUtils.getApiSongInfo(ids));
		get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
			@Override
			public void onBack(String value) {
				// Cleared before adding, so a repeated initData replaces the rows instead of
				// appending to them.
				mSongList.clear();
				mSongList.addAll(new SongsBean(value).list);
				mAdapter.notifyDataSetChanged();
			}
		});
		get.startSearch();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_playall:
				play(mSongList, 0, true);
				break;
			case R.id.btn_edit_all:
				manager();
				break;
			case R.id.cb:
				// Select-all marks every index true, and unchecking leaves the map empty. For
				// example, with 5 songs checking gives keys 0 to 4.
				adapter.map.clear();
				if (cb.isChecked()) {
					for (int i = 0; i < mSongList.size(); i++) {
						adapter.map.put(i, true);
					}
				}
				setSelectNum();
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter currently on the list tells which mode is active: a tap plays in normal mode
		// and toggles the row in manage mode.
		if (mList.getAdapter() == mAdapter) {
			play(mSongList, position, false);
		} else {
			// An unknown row becomes true and a known one is negated. Tapping row 2 twice gives
			// true, then false; the false key stays but is not counted by selected().
			adapter.map.put(position, adapter.map.containsKey(position) ? !adapter.map.get(position) : true);
			setSelectNum();
			adapter.notifyDataSetChanged();
		}
	}

	/** On the phone alone it plays at once; with speakers the device chooser answers MESSAGE_START_PLAY. */
	private void play(List<MusicSongInfo> list, int position, boolean isPlayAll) {
		// An empty list only shows a toast; the stored play state is left untouched.
		if (list.size() == 0) {
			ToastSNS.show(mActivity, R.string.play_select);
			return;
		}
		mPlayList = new ArrayList<MusicSongInfo>(list);
		mCurPosition = position;
		mIsPlayAll = isPlayAll;
		if (mPlayUtil == null) {
			mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
		}
		// With a valid device the chooser dialog is shown and playback waits for its message;
		// otherwise the song plays at once.
		if (mPlayUtil.isDeviceValid()) {
			mPlayUtil.showPlayDialog();
		} else {
			mPlayUtil.playSong(mPlayList, mCurPosition, 0, mIsPlayAll);
		}
	}

	private void manager() {
		// Entering manage mode: swap in the checkbox adapter, hide play all and open the bottom
		// action window.
		if (mList.getAdapter() == mAdapter) {
			if (adapter == null) {
				adapter = new ManagerAdapter();
			}
			mList.setAdapter(adapter);
			btnEditAll.setText(R.string.cancel);
			btnPalyAll.setVisibility(View.GONE);
			cb.setVisibility(View.VISIBLE);
			tvSelectNum.setVisibility(View.VISIBLE);
			if (favorSongWindow == null) {
				favorSongWindow = new FavorSongWindow(mActivity, listener);
			}
			favorSongWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			setSelectNum();
		} else {
			// Leaving manage mode clears the selection and the select-all box, so the next manage
			// session starts empty.
			cb.setChecked(false);
			adapter.map.clear();
			favorSongWindow.dismiss();
			mList.setAdapter(mAdapter);
			btnEditAll.setText(R.string.Management);
			btnPalyAll.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);
			tvSelectNum.setVisibility(View.GONE);
		}
	}

	private List<MusicSongInfo> selected() {
		List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
		// TreeMap iterates keys in ascending order, so the result follows list order. For example,
		// {0: true, 2: false, 3: true} yields songs 0 and 3.
		for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
			if (e.getValue()) {
				list.add(mSongList.get(e.getKey()));
			}
		}
		return list;
	}

	private void setSelectNum() {
		int count = selected().size();
		tvSelectNum.setText(getString(R.string.selected) + count);
		if (favorSongWindow != null) {
			// The window's play button is enabled only while at least one row is selected.
			favorSongWindow.setPlayEnable(count > 0);
		}
	}

	/** FavorSongWindow: acts on the selected songs. */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<MusicSongInfo> list = selected();
			if (list.size() == 0) {
				ToastSNS.show(mActivity, R.string.play_select);
				return;
			}
			switch (v.getId()) {
				case R.id.btn_play:
					play(list, 0, true);
					// After the selection starts playing, manage mode is closed.
					manager();
					break;
				case R.id.btn_add_song_list:
					showAddSongList(list);
					break;
				case R.id.btn_download:
					new DownloadUtils().download(mActivity, list);
					break;
				case R.id.btn_cancle_favor:
					ToastSNS.show(mActivity, R.string.waiting);
					removeFavor(list, 0);
					break;
				default:
					break;
			}
		}
	};

	/** Removes the songs' favourites one after the other, then the rows, and reads the favourites again. */
	private void removeFavor(final List<MusicSongInfo> list, final int i) {
		if (i == list.size()) {
			mSongList.removeAll(list);
			if (adapter != null) {
				adapter.map.clear();
				adapter.notifyDataSetChanged();
				setSelectNum();
			}
			mAdapter.notifyDataSetChanged();
			new IHTAPIUserFavorGet(mActivity).startSearch();
			ToastSNS.show(mActivity, R.string.delete_success);
			return;
		}
		MusicFavorInfo favor = IHTUserMng.getInstance().findFavor(TYPE_FAVOR_SONGS, list.get(i).id);
		if (favor == null) {
			removeFavor(list, i + 1);
			return;
		}
		IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, favor.favorId);
		remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
			@Override
			public void onIHTCallEndInMain(IHTAPIBase searcher) {
				if (searcher.isSuccess()) {
					removeFavor(list, i + 1);
				} else {
					ToastSNS.show(mActivity, R.string.format_error);
				}
			}
		});
		remove.startSearch();
	}

	private void showAddSongList(List<MusicSongInfo> list) {
		if (addSongListWindow == null) {
			addSongListWindow = new AddSongsListWindow(mActivity);
		}
		addSongListWindow.setMusicSongs(list);
		addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void showEditDialog() {
		if (menuWindow == null) {
			menuWindow = new FavorSingleEditWindow(mActivity, itemsOnClick);
			menuWindow.setIsFavor(true);
		}
		// The title comes from mCurPosition, which the row's menu button has just set.
		menuWindow.setTitle(mSongList.get(mCurPosition).name);
		menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/** FavorSingleEditWindow: acts on the song at mCurPosition. */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
			MusicSongInfo song = mSongList.get(mCurPosition);
			// One-element list, so single-song removal and adding reuse the multi-song paths.
			List<MusicSongInfo> one = new ArrayList<MusicSongInfo>();
			one.add(song);
			switch (v.getId()) {
				case R.id.btn_play:
					// Plays the whole list starting at this row, not only this song.
					play(mSongList, mCurPosition, false);
					break;
				case R.id.btn_download:
					new DownloadUtils().download(mActivity, song);
					break;
				case R.id.btn_cancle_favor:
					removeFavor(one, 0);
					break;
				case R.id.btn_share:
					if (shareWindow == null) {
						shareWindow = new ShareWindow(mActivity);
					}
					// Shares the first resource URL, or "" when the song has no resources; the
					// last argument is passed as it stands.
					shareWindow.setShareContent(song.reses.size() == 0 ? "" : song.reses.get(0).url, song.name, song.posters, 5);
					shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.btn_add2songlist:
					showAddSongList(one);
					break;
				default:
					break;
			}
		}
	};

	public class SongAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSongList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSongList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mActivity, R.layout.local_song_list_item, null);
				holder = new ViewHolder();
				holder.songName = (TextView) convertView.findViewById(R.id.tv_song_name);
				holder.singer = (TextView) convertView.findViewById(R.id.tv_song_infro);
				holder.singleEdit = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
				// The listener is attached once per inflated row. It reads the position from the
				// tag instead of capturing it, because a recycled row shows a different position.
				holder.singleEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCurPosition = (Integer) v.getTag();
						showEditDialog();
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The tag is refreshed on every bind so the menu button always points at the row now
			// shown.
			holder.singleEdit.setTag(position);
			holder.songName.setText(mSongList.get(position).name);
			holder.singer.setText(mSongList.get(position).singer);
			return convertView;
		}
	}

	class ViewHolder {
		TextView songName;
		TextView singer;
		ImageButton singleEdit;
	}

	private class ManagerAdapter extends BaseAdapter {
		/**
		 * Position to checked state. A TreeMap is used so selected() walks positions in order.
		 */
		private Map<Integer, Boolean> map = new TreeMap<Integer, Boolean>();

		@Override
		public int getCount() {
			return mSongList.size();
		}

		@Override
		public Object getItem(int position) {
			return mSongList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
			}
			((CheckBox) convertView.findViewById(R.id.cb)).setChecked(map.containsKey(position) ? map.get(position) : false);
			((TextView) convertView.findViewById(R.id.tv_name)).setText(mSongList.get(position).name);
			((TextView) convertView.findViewById(R.id.tv_singer)).setText(mSongList.get(position).singer);
			return convertView;
		}
	}
}
