/*
 * Shows song search results parsed from a JSON string in a list, and lets the user play, download,
 * favorite, share or add a song to a song list. Row taps and the menu's play button both go
 * through mHandler: MESSAGE_PLAY_SINGLE_SONGS fetches full song details, MESSAGE_PREPARE_PLAY_SONG
 * checks the playback device, and MESSAGE_START_PLAY hands a one-song queue to MusicPlayUtils.
 * Each row's "more" button records the chosen song in the shared fields info and mCurPosition
 * before opening the menu window, and the menu actions read those fields. Results can be replaced
 * later through notifyDataSetChanged, which does nothing until init has created the adapter.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIInMainListener;
import com.ixbelia.headend.api.IHTAPIBase.OnIHTAPIListener;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 搜索歌曲结果
 */
public class SongSearchFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final int MESSAGE_PREPARE_PLAY_SONG = 0x201;
	private static final int MESSAGE_PLAY_SINGLE_SONGS = 0x200;
	private static final int MESSAGE_START_PLAY = 0x202;
	private List<MusicSongInfo> mSongList;
	private SongSearchAdapter adapter;
	private Activity mActivity;
	private ListView lv;
	protected MusicPlayUtils mPlayUtil;
	private RelativeLayout rLayout;
	/**
	 * Index into mPlaySong where playback starts; always 0 here because the queue only ever holds
	 * one song.
	 */
	private int mCurrentPosition;
	/**
	 * Index into mSongList of the row last tapped or whose menu was last opened;
	 * MESSAGE_PLAY_SINGLE_SONGS reads it.
	 */
	private int mCurPosition;
	/**
	 * Play queue handed to MusicPlayUtils; once created it is cleared and refilled rather than
	 * reallocated.
	 */
	private List<MusicSongInfo> mPlaySong;
	private boolean mIsPlayAll;
	private FavorSingerDetailWindow moreWindow;
	/**
	 * Song whose menu window is open; set by the row's more-button listener and read by the menu
	 * actions.
	 */
	private MusicSongInfo info;
	private AddSongListWindow addSongListWindow;
	private ShareWindow shareWindow ;
	/**
	 * Favorite state captured when the menu opened; favor() uses it to choose between remove and
	 * add.
	 */
	private boolean isFavor;

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * fragment; handleMessage returns false after every case.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case MESSAGE_PREPARE_PLAY_SONG:
				// Created once, on first play, and given this handler and MESSAGE_START_PLAY.
				if(mPlayUtil == null){
					mPlayUtil = new MusicPlayUtils(mActivity,mHandler,MESSAGE_START_PLAY);
				}
				// With a valid device the play dialog is shown; otherwise playback starts at once
				// through MESSAGE_START_PLAY, whose arg1 is then 0 as for any empty message.
				if(mPlayUtil.isDeviceValid()){
					mPlayUtil.showPlayDialog();
				}else{
					Message go = new Message();
					go.arg1 = 0;
					go.what = MESSAGE_START_PLAY;
					mHandler.sendEmptyMessage(MESSAGE_START_PLAY);
				}
				break;
			case MESSAGE_START_PLAY:
				// Plays mPlaySong from mCurrentPosition, passing msg.arg1 and the play-all flag
				// through unchanged.
				mPlayUtil.playSong(mPlaySong,mCurrentPosition,msg.arg1,mIsPlayAll);
				break;
			case MESSAGE_PLAY_SINGLE_SONGS:
				// Requests full details for the song at mCurPosition instead of playing the list
				// entry itself. The cancel and error callbacks are empty, so a failed request
				// leaves playback unchanged.
				RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(mSongList.get(mCurPosition).id));
				x.http().get(params, new CommonCallback<String>() {

					@Override
					public void onCancelled(CancelledException cex) {

					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
					}

					@Override
					public void onFinished() {

					}

					@Override
					public void onSuccess(String json) {
						MusicSongInfo info = new MusicSongInfo();
						info.parse(json);
						// The queue is replaced by this single song, so playback begins at index
						// 0.
						if(mPlaySong == null){
							mPlaySong = new ArrayList<MusicSongInfo>();
						}else{
							mPlaySong.clear();
						}
						mCurrentPosition = 0;
						mPlaySong.add(info);
						mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
					}
				});
				break;
			// Posted by the favorite-add callback in favor(); shows the toast here and then
			// refreshes the user's favorites with a new fetch.
			case 34952:// 收藏添加成功
				ToastSNS.show(mActivity, R.string.add_favor_success);
				IHTAPIUserFavorGet search = new IHTAPIUserFavorGet(mActivity);
				search.startSearch();
				break;
			}
			return false;
		}
	});

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return inflater.inflate(R.layout.song_search_fragment,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	findView(view);
    	init();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	mActivity = getActivity();
    }

    /**
     * Must run after findView because it uses lv. The fragment requires an arguments bundle, and a
     * missing "json" entry just leaves the list empty.
     */
    private void init() {
    	mSongList = new ArrayList<MusicSongInfo>();
    	adapter = new SongSearchAdapter();
    	lv.setAdapter(adapter);
    	String json = getArguments().getString("json");
    	if(json != null){
    		notifyDataSetChanged(json);
    	}
    	lv.setOnItemClickListener(this);
    }

    /**
     * Replaces the results with those parsed from json and shows rLayout only when none were
     * parsed. Does nothing while adapter is null, for example if called before the view exists.
     */
    public void notifyDataSetChanged(String json){
    	if(adapter != null){
    		mSongList.clear();
    		parse(json);
    		adapter.notifyDataSetChanged();
        	if(mSongList.size() != 0){
        		rLayout.setVisibility(View.GONE);
        	}else{
        		rLayout.setVisibility(View.VISIBLE);
        	}
    	}
    }

	/**
	 * Appends one MusicSongInfo per element of the "list" array. A missing array adds nothing, and
	 * malformed JSON is logged and leaves mSongList unchanged.
	 */
	private void parse(String json) {
		try {
			JSONObject object = new JSONObject(json);
			JSONArray list = object.optJSONArray("list");
			if(list != null){
				for(int i = 0; i < list.length(); i++){
					JSONObject obj = list.optJSONObject(i);
					MusicSongInfo info = new MusicSongInfo();
					info.parse(obj);
					mSongList.add(info);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	private void findView(View view) {
		rLayout = (RelativeLayout) view.findViewById(R.id.relative);
		lv = (ListView) view.findViewById(R.id.lv);
	}

	/**
	 * Binds mSongList rows and owns the more-menu window and its actions, which read the outer
	 * fields info and mCurPosition.
	 */
	private class SongSearchAdapter extends BaseAdapter{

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
		public View getView(int pos, View view, ViewGroup parent) {
			// Reuses the holder of a recycled row; only a newly inflated row gets the shared
			// more-button listener.
			ViewHolder holder = null;
			if(view != null){
				 holder = (ViewHolder) view.getTag();
			}else{
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.song_search_fragment_list_item, parent, false);
				holder = new ViewHolder();
				view.setTag(holder);
				
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvInfo = (TextView) view.findViewById(R.id.tv_info);
				holder.ivMore = (ImageView) view.findViewById(R.id.iv_more);
				
				holder.ivMore.setOnClickListener(listener);
			}
			// Set on every bind because recycled rows change position; the click listener reads
			// this tag to find the row.
			holder.ivMore.setTag(pos);
			holder.tvName.setText(mSongList.get(pos).name);
			holder.tvInfo.setText(mSongList.get(pos).compose);
			return view;
		}

		private OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Records the row as the current song before opening the menu, because the menu
				// actions depend on info and mCurPosition.
				int position = (int) v.getTag();
				mCurPosition = position;
				info = mSongList.get(position);
				showMoreWindow();
			}
		};
		
		private OnClickListener itemsOnClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_play:// 播放
					play();
					break;
				case R.id.btn_download:// 下载
					download();
					break;
				case R.id.btn_cancle_favor:// 收藏
					favor();
					break;
				case R.id.btn_share:// 分享
					showShare();
					break;
				case R.id.btn_add2songlist:// 添加到歌单
					addSongList();
					break;
				}
				// 关闭菜单窗口
				moreWindow.dismiss();
			}
		};
		
		/**
		 * The window is created once and reused, while the favorite state is re-read from the user
		 * manager on each open.
		 */
		protected void showMoreWindow() {
			if (moreWindow == null) {
				moreWindow = new FavorSingerDetailWindow(mActivity, itemsOnClick);
			}
			moreWindow.setTitle(info.name);
			isFavor = IHTUserMng.getInstance().isFavorMedia(1, info.id);
			moreWindow.setFavor(isFavor);
			moreWindow.showAtLocation(getActivity().findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		
		/**
		 * Removes the favorite when the song was a favorite at menu open, otherwise adds it; both
		 * paths refetch the favorites list after success. The remove callback shows its toast
		 * directly, while the add callback posts message 34952 to mHandler.
		 */
		protected void favor() {
			if (isFavor) {
				MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(1,
						info.id);
				IHTAPIUserFavorRemove task = new IHTAPIUserFavorRemove(mActivity,
						favorInfo.favorId);
				task.setOnIHTAPIInMainListener(new OnIHTAPIInMainListener() {

					@Override
					public void onIHTCallEndInMain(IHTAPIBase apiBase) {
						ToastSNS.show(mActivity,
								R.string.delete_success);
						IHTAPIUserFavorGet task = new IHTAPIUserFavorGet(mActivity);
						task.startSearch();
					}
				});

				task.startSearch();
			} else {
				IHTAPIUserFavorAdd task = new IHTAPIUserFavorAdd(mActivity, 1,
						info.id, info.name, info.posters, -1, null);
				task.setOnIHTAPIListener(new OnIHTAPIListener() {

					@Override
					public void onIHTCallEnd(IHTAPIBase searcher) {
						mHandler.sendEmptyMessage(34952);
					}

					@Override
					public void onIHTCallBegin(IHTAPIBase searcher) {
					}
				});

				task.startSearch();
			}
		}
		
		/**
		 * Fetches full song details by info.id and hands the parsed result to DownloadUtils;
		 * failures and cancels are silently ignored.
		 */
		protected void download() {
			RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.id));
			x.http().get(params, new CommonCallback<String>() {

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onSuccess(String json) {
					MusicSongInfo musicInfo = new MusicSongInfo();
					musicInfo.parse(json);
					DownloadUtils utils = new DownloadUtils();
					utils.download(getActivity(), musicInfo);
				}
			});
		}
		
		/**
		 * The share window is created once and reused. It is filled and shown only after the
		 * details request succeeds, using the freshly parsed song rather than the field info.
		 */
		protected void showShare() {
			if(shareWindow == null){
				shareWindow = new ShareWindow(mActivity);
			}
			RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.id));
			x.http().get(params, new CommonCallback<String>() {

				@Override
				public void onCancelled(CancelledException cex) {
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
				}

				@Override
				public void onFinished() {
				}

				@Override
				public void onSuccess(String json) {
					MusicSongInfo info = new MusicSongInfo();
					info.parse(json);
					shareWindow.setShareContent(info.posters, info.name, info.posters, 5);
					shareWindow.showAtLocation(getActivity().findViewById(R.id.main),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			});
		}
		
		/**
		 * Single-song playback of the song at mCurPosition, which the more-button listener set
		 * before the menu opened.
		 */
		protected void play(){
			mIsPlayAll = false;
			mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
		}
		
		/**
		 * Passes the list entry itself, without fetching full details as play, download and share
		 * do.
		 */
		protected void addSongList() {
			if(addSongListWindow == null){
				addSongListWindow = new AddSongListWindow(mActivity);
			}
			addSongListWindow.setMusicSong(info);
			addSongListWindow.showAtLocation(getActivity().findViewById(R.id.main),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}

		private class ViewHolder{
			TextView tvName;
			TextView tvInfo;
			ImageView ivMore;
		}
	}

	/**
	 * Row tap follows the same path as the menu's play action, for the tapped position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		mCurPosition = position;
		mIsPlayAll = false;
		mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
	}
}
