/*
 * Shows the tracks of one Spotify playlist, album or artist (top tracks) and lets the user play
 * them, follow or unfollow the source, and save single tracks. onEnter must run before the view is
 * created, because onViewCreated calls updateContainState and initData, which read uri_type,
 * uri_id and user_id. Each load converts the API result into MusicSongInfo objects in mSongList,
 * which the adapter shows and which playback and the edit actions index by position. Playback goes
 * through mHandler messages to MusicPlayUtils, while isContained is set by ContainListener and
 * flipped by onResult after each successful follow change.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.adapter.SpotifyTrackAdapter;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSpotifyListWindow;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.spotify.api.PlaylistTracks;
import com.ixbelia.spotify.api.SpotifyApiArtistsTopTrack;
import com.ixbelia.spotify.api.SpotifyApiFollowPlaylists;
import com.ixbelia.spotify.api.SpotifyApiGetAlbumTracks;
import com.ixbelia.spotify.api.SpotifyApiGetFollowArtist;
import com.ixbelia.spotify.api.SpotifyApiGetPlayListTracks;
import com.ixbelia.spotify.api.SpotifyApiGetUserAlbum;
import com.ixbelia.spotify.api.SpotifyApiUserContain;
import com.ixbelia.spotify.api.SpotifyApiUserTracks;
import com.ixbelia.spotify.api.SpotifyBaseQuery;
import com.ixbelia.spotify.api.SpotifyFullTrack;
import com.ixbelia.spotify.api.SpotifyMotify;
import com.ixbelia.spotify.api.SpotifyShare;
import com.ixbelia.spotify.api.SpotifySimpleTrack;
import com.ixbelia.spotify.server.SpotifyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * Acts as the adapter's item listener, the click listener for its own buttons and both popups, and
 * the result listener for the follow and unfollow queries.
 */
public class SpotifyTrackFragment extends BaseFragment implements OnItemClickListener,View.OnClickListener,SpotifyBaseQuery.OnSpotifyResult{

	private TextView tvSongNum;
	private Button btnPlayall,btnMannager;
	private ImageView ivMore,ivLogo;
	private PopupWindow followWindow;
	private SpotifyTrackAdapter mAdapter;
	/**
	 * uri_type is matched against "playlist", "album" and "artists"; any other value loads no
	 * tracks and sends no follow query.
	 */
	private String uri_type,logoImage;
	private AddSpotifyListWindow mAddWindow;
	private PopupWindow editWindow;
	/**
	 * Rebuilt by format2MyTracks on every load, so its indices line up with the adapter positions
	 * stored in mCurrentPosition and mCurrentEdit.
	 */
	private List<MusicSongInfo> mSongList;
	private String user_id,uri_id,mTitle;
	/**
	 * Position of the row whose edit popup was opened last; the save and add-to-playlist actions
	 * read the track at this index.
	 */
	private int mCurrentEdit;
	/**
	 * Stays false until the contain check succeeds; it then drives the follow label and whether
	 * followThis sends PUT or DELETE.
	 */
	private boolean isContained;
	private MusicPlayUtils mPlayUtil;
	/**
	 * Handler codes: PLAY_MUSIC prepares the player, and START_PLAY starts playback with arg1
	 * taken from the message.
	 */
	private final static int MESSAGE_PLAY_MUSIC = 0x100;
	private final static int MESSAGE_START_PLAY = 0x101;
	private int mCurrentPosition;
	 /**
	  * True when playback came from the play-all button and false for a tapped row; passed to
	  * playSong.
	  */
	 private boolean mIsPlayAll;

	@Override
	public View onCreateView(LayoutInflater inflater,
							 @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.spotify_tracks_fragment, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mTitle is already set here only because onEnter ran first.
		setTitle(view, 5, mTitle);
		ivMore = (ImageView) view.findViewById(R.id.iv_more);
		ivLogo = (ImageView) view.findViewById(R.id.iv_logo);
		btnPlayall = (Button) view.findViewById(R.id.btn_play_all);
		btnMannager = (Button) view.findViewById(R.id.btn_manager);
		tvSongNum = (TextView) view.findViewById(R.id.tv_song_num);
		RecyclerView rvTrack = (RecyclerView) view.findViewById(R.id.rv_tracks);
		rvTrack.setLayoutManager(new LinearLayoutManager(getActivity()));
		mAdapter = new SpotifyTrackAdapter(getActivity(), this);
		rvTrack.setAdapter(mAdapter);
		tvSongNum.setVisibility(View.GONE);
		ivMore.setOnClickListener(this);
	    btnMannager.setVisibility(View.GONE);
		btnPlayall.setOnClickListener(this);
		btnMannager.setOnClickListener(this);
		// Follow state and track loading start together and finish independently through their own
		// callbacks.
		updateContainState();
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onEnter(Object data) {
		super.onEnter(data);
		// The entry data must be a Map<String,String> with the keys "name", "logo", "user_id",
		// "uri_id" and "uri_type"; any missing key leaves its field null.
		Map<String,String> param = (Map<String, String>) data;
		mTitle = param.get("name");
		logoImage = param.get("logo");
		user_id = param.get("user_id");
		uri_id = param.get("uri_id");
		uri_type = param.get("uri_type");
	}

	/**
	 * Binds the logo image through the xUtils loader, then starts one query chosen by uri_type;
	 * each callback converts its own result type and refreshes the whole adapter.
	 */
	private void initData(){
		x.image().bind(ivLogo,logoImage);
		if(uri_type.equals("playlist")){
			new SpotifyApiGetPlayListTracks(user_id, uri_id, new SpotifyBaseQuery.OnSpotifyResult() {
				@Override
				public void onResult(SpotifyBaseQuery query) {
					// The result type differs per query (PlaylistTracks, SpotifySimpleTrack,
					// SpotifyFullTrack), so the matching type string must be passed to
					// format2MyTracks.
					List<PlaylistTracks> mTrackList = (List<PlaylistTracks>) query.getResult();
					mAdapter.setTrackList(format2MyTracks(mTrackList,"playlist"));
					mAdapter.notifyDataSetChanged();
				}
			});
		}else if(uri_type.equals("album")){
			SpotifyUtils.d("album uri :" + uri_id);
			new SpotifyApiGetAlbumTracks(uri_id, new SpotifyBaseQuery.OnSpotifyResult() {
				@Override
				public void onResult(SpotifyBaseQuery query) {
					List<SpotifySimpleTrack> mTrackList = (List<SpotifySimpleTrack>) query.getResult();
					mAdapter.setTrackList(format2MyTracks(mTrackList, "album"));
					mAdapter.notifyDataSetChanged();
				}
			});
		}else if(uri_type.equals("artists")){
			SpotifyUtils.d("artists uri :" + uri_id);
			new SpotifyApiArtistsTopTrack(uri_id,new SpotifyBaseQuery.OnSpotifyResult(){
				@Override
				public void onResult(SpotifyBaseQuery query) {
					List<SpotifyFullTrack> mTrackList = (List<SpotifyFullTrack>) query.getResult();
					mAdapter.setTrackList(format2MyTracks(mTrackList, "artists"));
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onItemClick(int position, Object obj) {
		// Stored before the branch, so the edit actions later find the right track.
		mCurrentEdit = position;
		// A non-null obj is the row title and means the adapter asked for the edit popup; null
		// means the row was tapped to play.
		if(obj != null){
			showEditDialog((String)obj);
		}else {
			mIsPlayAll = false;
			mCurrentPosition = position;
			mHandler.sendEmptyMessage(MESSAGE_PLAY_MUSIC);
		}
	}

	/**
	 * Builds the bottom popup on first use and reuses it afterwards, resetting only the title; the
	 * activity is dimmed to 0.5 while it shows and restored to 1 on dismiss.
	 */
	private void showEditDialog(String title){
		if (editWindow == null) {
			View view = View.inflate(getActivity(), R.layout.spotify_edit, null);
			Button btnSave = (Button) view.findViewById(R.id.btn_save);
			Button playList = (Button) view.findViewById(R.id.btn_saveplaylist);
			playList.setVisibility(View.VISIBLE);
			// Both popup buttons report to this fragment's onClick, through the ids btn_save and
			// btn_saveplaylist.
			playList.setOnClickListener(this);
			btnSave.setOnClickListener(this);
			editWindow = new PopupWindow(view, ListPopupWindow.MATCH_PARENT, ListPopupWindow.WRAP_CONTENT);
			editWindow.setFocusable(true);
			editWindow.setOutsideTouchable(true);
			editWindow.setAnimationStyle(R.style.popupwindow_style);
			// A background drawable lets the popup close when touched outside; this one is a
			// semi-transparent black.
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			editWindow.setBackgroundDrawable(dw);
			editWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(getActivity(), 1f);
				}
			});
		}
		TextView tvTitle = (TextView) editWindow.getContentView().findViewById(R.id.tv_title);
		tvTitle.setText(title);
		editWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		backgroundAlpha(getActivity(), 0.5f);
		LogUtils.d(SpotifyTrackFragment.class, "show eidit window");
	}

	private void hideEditDialog(){
		if(editWindow != null){
			editWindow.dismiss();
			// Restores full opacity directly, as well as through the dismiss listener.
			backgroundAlpha(getActivity(), 1f);
		}
	}

	/**
	 * Replaces mSongList with a new list on each call and returns it. Each entry gets type 100, an
	 * id from the hash code of the track URI, and one resource whose url is built from that URI
	 * and the duration in milliseconds. The singer field comes from the album name for playlist
	 * and artist tracks and from the artist name for album tracks. Album tracks get no poster, and
	 * an unknown type returns an empty list.
	 */
	public List<MusicSongInfo> format2MyTracks(Object obj,String type){
		mSongList = new ArrayList<>();
		if(type.equals("playlist")) {
			List<PlaylistTracks> mTrackList = (List<PlaylistTracks>) obj;
			for (int i = 0; i < mTrackList.size(); i++) {
				MusicSongInfo track = new MusicSongInfo();
				track.name = mTrackList.get(i).getName();
				track.singer = mTrackList.get(i).getAlumName();
				track.posters = mTrackList.get(i).getImage();
				track.id = mTrackList.get(i).getUri().hashCode();
				track.type = 100;
				MusicResourceInfo res = new MusicResourceInfo();
				res.duration = mTrackList.get(i).getDuration();
				// The URI is folded into the url here, and the edit actions recover it later with
				// SpotifyUtils.paraseUri.
				res.url = SpotifyUtils.formUrl(mTrackList.get(i).getUri(),res.duration);
				LogUtils.d(SpotifyTrackFragment.class,"url :" + res.url);
				track.reses.add(res);
				mSongList.add(track);
			}
		}else if(type.equals("album")){
			List<SpotifySimpleTrack> mTrackList = (List<SpotifySimpleTrack>) obj;
			for (int i = 0; i < mTrackList.size(); i++){
				MusicSongInfo track = new MusicSongInfo();
				track.name = mTrackList.get(i).getName();
				track.singer = mTrackList.get(i).getArtistName();
				track.id = mTrackList.get(i).getUri().hashCode();
				MusicResourceInfo res = new MusicResourceInfo();
				res.duration = mTrackList.get(i).getDuration_ms();
				res.url = SpotifyUtils.formUrl(mTrackList.get(i).getUri(),res.duration);
				LogUtils.d(SpotifyTrackFragment.class,"url :" + res.url);
				track.type = 100;
				track.reses.add(res);
				mSongList.add(track);
			}
		}else if(type.equals("artists")){
			List<SpotifyFullTrack> mTrackList = (List<SpotifyFullTrack>) obj;
			for (int i = 0; i < mTrackList.size(); i++){
				MusicSongInfo track = new MusicSongInfo();
				track.name = mTrackList.get(i).getName();
				track.singer = mTrackList.get(i).getAlbum().getName();
				track.id = mTrackList.get(i).getUri().hashCode();
				track.posters = mTrackList.get(i).getAlbum().getImageUrl();
				MusicResourceInfo res = new MusicResourceInfo();
				res.duration = mTrackList.get(i).getDuration_ms();
				res.url = SpotifyUtils.formUrl(mTrackList.get(i).getUri(),res.duration);
				LogUtils.d(SpotifyTrackFragment.class,"url :" + res.url);
				track.type = 100;
				track.reses.add(res);
				mSongList.add(track);
			}
		}

		return mSongList;
	}

	/**
	 * Playback runs in two steps. PLAY_MUSIC creates the MusicPlayUtils helper once, handing it
	 * this handler and the START_PLAY code. If the device check passes, it shows the play dialog;
	 * otherwise it posts START_PLAY itself with arg1 = 0. START_PLAY then plays mSongList from
	 * mCurrentPosition.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case MESSAGE_PLAY_MUSIC:
					if(mPlayUtil == null){
						mPlayUtil = new MusicPlayUtils(getActivity(),mHandler,MESSAGE_START_PLAY);
					}
					if(mPlayUtil.isDeviceValid()){
						mPlayUtil.showPlayDialog();
					}else {
						Message go = obtainMessage();
						go.arg1 = 0;
						go.what = MESSAGE_START_PLAY;
						sendMessage(go);
					}
					break;
				case MESSAGE_START_PLAY:
					// mPlayUtil is non-null here because START_PLAY is only sent after PLAY_MUSIC
					// has created it.
					mPlayUtil.playSong(mSongList,mCurrentPosition,msg.arg1,mIsPlayAll);
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending play messages so none runs after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Asks whether the user already follows this source, with a different first argument per type;
	 * the answer reaches isContained through ContainListener.
	 */
	public void updateContainState(){
		ContainListener listener = new ContainListener();
		if(uri_type.equals("playlist")){
			if (user_id == null || TextUtils.isEmpty(user_id)) {
				// Playlist checks need a user id, so an empty one is filled with the local user
				// id; this also changes the user_id that followThis reads later.
				user_id = SpotifyShare.getInstance().getLocalUserId();
			}
			new SpotifyApiUserContain(3,uri_id,user_id,listener);
		}else if(uri_type.equals("album")){
			new SpotifyApiUserContain(2,uri_id,null,listener);
		}else if(uri_type.equals("artists")){
			new SpotifyApiUserContain(1,uri_id,null,listener);
		}
	}

	@Override
	public void onClick(View v) {
		// Receives clicks from the fragment's buttons and from views inside both popups, telling
		// them apart only by view id.
		switch (v.getId()){
			case R.id.btn_play_all:
				 mIsPlayAll = true;
				 mHandler.sendEmptyMessage(MESSAGE_PLAY_MUSIC);
				break;
			case R.id.iv_more:
				showFollowWindow();
				break;
			case R.id.btn_save:
				hideEditDialog();
				motifySpotifySava();
				break;
			case R.id.btn_saveplaylist:
				hideEditDialog();
				// Recovers the Spotify URI of the edited track from the url that format2MyTracks
				// stored in its first resource.
				showAddSongListWindow(SpotifyUtils.paraseUri(mSongList.get(mCurrentEdit).reses.get(0).url));
				break;
			case R.id.tv_follow:
				hideFollowWindow();
				followThis();
				break;
		}
	}

	/**
	 * Builds the dropdown once and reuses it; the label is refreshed from isContained on every
	 * show, and the popup is placed below ivMore, shifted right by half its layout width and down
	 * by 18.
	 */
	private void showFollowWindow(){
		if (followWindow == null) {
			View view = View.inflate(getActivity(), R.layout.spotify_more_window, null);
			TextView tvFollow = (TextView) view.findViewById(R.id.tv_follow);
			tvFollow.setOnClickListener(this);
			followWindow = new PopupWindow(view, ListPopupWindow.WRAP_CONTENT, ListPopupWindow.WRAP_CONTENT);
			followWindow.setFocusable(true);
			followWindow.setOutsideTouchable(true);
			followWindow.setAnimationStyle(R.style.popupwindow_style);
			ColorDrawable dw = new ColorDrawable(0xB0000000);
			followWindow.setBackgroundDrawable(dw);
			followWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(getActivity(), 1f);
				}
			});
		}
		int location [] = new int[2];
		ivMore.getLocationOnScreen(location);
		TextView tvFollow = (TextView) followWindow.getContentView().findViewById(R.id.tv_follow);
		tvFollow.setText(isContained?"Stop Following  ":"Follow     ");
		followWindow.showAsDropDown(ivMore,ivMore.getLayoutParams().width/2,18);
		backgroundAlpha(getActivity(), 0.5f);
		LogUtils.d(SpotifyTrackFragment.class,"show follow window");
	}

	private void hideFollowWindow(){
		if(followWindow != null){
			followWindow.dismiss();
		}
	}

	/**
	 * Sends DELETE when the source is already followed and PUT otherwise; this fragment's onResult
	 * receives the result and flips isContained.
	 */
	private void followThis(){
		LogUtils.d(SpotifyTrackFragment.class,"type is :" + uri_type);
		if(uri_type.equals("playlist")){
			if (user_id == null || TextUtils.isEmpty(user_id)) {
				// This fallback applies only when neither the entry data nor updateContainState
				// supplied a user id.
				user_id = "spotify";
			}
			if(isContained) {
				new SpotifyApiFollowPlaylists(SpotifyMotify.DELETE, user_id, uri_id, SpotifyTrackFragment.this);
			}else {
				new SpotifyApiFollowPlaylists(SpotifyMotify.PUT,user_id,uri_id,SpotifyTrackFragment.this);
			}
		}else if(uri_type.equals("album")){
			if(isContained) {
				new SpotifyApiGetUserAlbum(SpotifyMotify.DELETE, new String[]{uri_id}, SpotifyTrackFragment.this);
			}else {
				new SpotifyApiGetUserAlbum(SpotifyMotify.PUT, new String[]{uri_id},  SpotifyTrackFragment.this);
			}
		}else if(uri_type.equals("artists")){
			if(isContained) {
				new SpotifyApiGetFollowArtist(SpotifyMotify.DELETE, new String[]{uri_id}, SpotifyTrackFragment.this);
			}else {
				new SpotifyApiGetFollowArtist(SpotifyMotify.PUT, new String[]{uri_id}, SpotifyTrackFragment.this);
			}
		}
	}

	/**
	 * Creates a new add-to-playlist window on each call, for the given track URI.
	 */
	private void showAddSongListWindow(String uri){
		mAddWindow = new AddSpotifyListWindow(getActivity(),uri);
		mAddWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Saves the edited track to the user's library: the URI is recovered from the stored url,
	 * reduced to its id, and sent as a one-element PUT.
	 */
	private void motifySpotifySava(){
		String uri = SpotifyUtils.paraseUri(mSongList.get(mCurrentEdit).reses.get(0).url);
		String ids[] = new String[]{SpotifyUtils.getUriId(uri)};
		new SpotifyApiUserTracks(SpotifyMotify.PUT, ids, new SpotifyBaseQuery.OnSpotifyResult() {
			@Override
			public void onResult(SpotifyBaseQuery query) {
				// The query can finish after the fragment has left its activity, so the callback
				// returns without a toast in that case.
				if(getActivity() == null){
					return;
				}
				if(query.isSuccess()){
					ToastSNS.show(getActivity(), getString(R.string.motify_done));
					LogUtils.d(SpotifyBaseQuery.class,"motify success");
				}else{
					ToastSNS.show(getActivity(),getString(R.string.motify_error));
					LogUtils.d(SpotifyBaseQuery.class,"motify failed");
				}
			}
		});
	}

	@Override
	public void onResult(SpotifyBaseQuery query) {
		if(query.isSuccess()){
			isContained = !isContained;
			if(getActivity() != null){
				ToastSNS.show(getActivity(),getActivity().getString(R.string.motify_done));
			}
		}else if(getActivity() != null){
			ToastSNS.show(getActivity(), getActivity().getString(R.string.motify_error));
		}
	}

	// Stores whether the current playlist/album/artist is already followed by the user
	class ContainListener implements SpotifyBaseQuery.OnSpotifyResult{

		@Override
		public void onResult(SpotifyBaseQuery query) {
			if(query.isSuccess()) {
				isContained = (Boolean) query.getResult();
			}
		}
	}

}
