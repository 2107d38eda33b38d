/*
 * Runs a bound Android service that keeps one song list and a current index, plays songs through a
 * BasePlayer chosen by play type and device id, and mirrors each state change in an ongoing
 * notification. Binder calls from the activity and broadcasts from notification buttons, phone
 * state and audio focus all end in the MusicPlayBinder methods or in playNext and playLast, which
 * update mStatus and redraw the notification. Player events come back on mPlayMsgHandler, which
 * updates the same fields and forwards them to the activity handler set through setHandler. When a
 * song completes, the saved loop type picks the next index, and playMusic starts it on the current
 * player's type and device.
 */
package com.ixbelia.soundbox.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MusicPlayerActivity;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.XSharedParamManager;
import com.ixbelia.spotify.server.SpotifyMeidaService;
import com.ixbelia.spotify.server.SpotifyUtils;

import java.util.ArrayList;
import java.util.Random;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class PlayerService extends Service {

	private final String TAG = "MusicPlayer";
	private final String FTAG = "PlayMusicService ";

	/**
	 * Message what codes handled by mPlayMsgHandler; getPlayer hands that handler to each player
	 * it creates.
	 */
	public static final int MESSAGE_PLAY_STATUS_START = 0x1001;
	public static final int MESSAGE_PLAY_STATUS_PAUSE = 0x1002;
	public static final int MESSAGE_PLAY_STATUS_STOP = 0x1003;
	public static final int MESSAGE_PLAY_STATUS_POSITION = 0x1004;
	public static final int MESSAGE_PLAY_COMPLETE = 0x1005;
	public static final int MESSAGE_PLAY_VOLUME_CHANGED = 0x1006;
	public static final int MESSAGE_PLAY_SONG_CHANGED = 0x1007;
	public static final int MESSAGE_PLAY_STATUS_ERROR = 0x1008;
	public static final int MESSAGE_PLAY_SONG_LIST_CHANGED = 0x1009;

	public MusicPlayBinder mMusicPlayBinder = new MusicPlayBinder();

	/**
	 * Stays null until setHandler is called; while null, sendMessageToActivity only logs and drops
	 * the message.
	 */
	private Handler mActivityHandler = null;
	private NotificationManager mNotifyManager = null;
	/**
	 * Current playback backend. getPlayer may reuse or release it, and most callers assign its
	 * result back here.
	 */
	private BasePlayer mPlayer = null;
	private boolean isForceAlive = true;

	private CommandReceiver mCmdReceiver = null;
	private PlayReceiver mPlayReceiver = null;

	private ArrayList<MusicSongInfo> mMusicSongList = null;
	/**
	 * -1 means no song is selected; playNext moves from -1 to 0.
	 */
	private int mCurrentPlaySongIndex = -1;
	private XSharedParamManager mShareParam = null;
	/**
	 * Url of the song last started. startMedia compares it to skip restarting the same url while
	 * playing, and getPlayer empties it when it builds a new player.
	 */
	private String mLastUrl = null;
	private PlayerStatus mStatus = PlayerStatus.PLAYER_STAT_TRANSITIONING;
	/**
	 * 0 replays the current song, 1 plays the next, 2 picks a random one (see playNexBytype);
	 * reloaded from shared params on each completion.
	 */
	private int mLoopType = 0;
	/**
	 * When true, the next startMedia skips the same-url check and clears the flag; continuePlay
	 * and switchPlayType set it.
	 */
	private boolean mIsForcePlay = false;

	private MusicSongInfo mCurrentMusicSongInfo = null;
	/**
	 * Duration of the resource last passed to startMedia, -1 before any start.
	 */
	private int mPlayMusicDuration = -1;

	private SpotifyMeidaService.SpotifyPlayBinder mSpotifyBinder;

	/**
	 * Built with no looper argument, so it runs on the looper of the thread that constructs the
	 * service.
	 */
	private Handler mPlayMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PLAY_STATUS_START:
				mStatus = PlayerStatus.PLAYER_STAT_PLAYING;
				updateNotifyStatus(mStatus);
				// Status changes go to the activity as 2051 with the new PlayerStatus as obj; arg1
				// is copied only when it isn't -1.
				sendMessageToActivity(2051, msg.arg1, -1, mStatus);
				break;
			case MESSAGE_PLAY_STATUS_PAUSE:
				mStatus = PlayerStatus.PLAYER_STAT_PAUSED;
				updateNotifyStatus(mStatus);
				sendMessageToActivity(2051, msg.arg1, -1, mStatus);
				break;
			case MESSAGE_PLAY_STATUS_STOP:
				mStatus = PlayerStatus.PLAYER_STAT_STOPPED;
				updateNotifyStatus(mStatus);
				sendMessageToActivity(2051, msg.arg1, -1, mStatus);
				break;
			case MESSAGE_PLAY_STATUS_POSITION:

				// arg1 is the position and arg2 the duration. checkSpotify returns false, so the
				// player's own values are forwarded.
				int pos = msg.arg1;
				int dur = msg.arg2;
				if (mMusicPlayBinder != null && mMusicPlayBinder.checkSpotify()) {
					pos = mSpotifyBinder.getPosition();
					dur = mSpotifyBinder.getDuration();
				}
				sendMessageToActivity(2049, pos, dur, null);
				break;
			case MESSAGE_PLAY_COMPLETE:
				// continuePlay runs first so 2057 carries the index the loop type chose: with loop
				// type 1 and index 3 of 5 songs, the index is 4 when sent.
				continuePlay();
				sendMessageToActivity(2057, mCurrentPlaySongIndex, -1, null);
				break;
			case MESSAGE_PLAY_VOLUME_CHANGED:
				sendMessageToActivity(2054, msg.arg1, -1, null);
				break;
			case MESSAGE_PLAY_SONG_CHANGED:
				// arg1 is the new song index and arg2 the resource index inside that song's reses.
				// An out-of-range arg1 leaves the previous current song in place.
				mCurrentPlaySongIndex = msg.arg1;

				if (mCurrentPlaySongIndex != -1) {
					if (mMusicSongList != null
							&& mMusicSongList.size() > mCurrentPlaySongIndex) {
						mCurrentMusicSongInfo = mMusicSongList
								.get(mCurrentPlaySongIndex);
					}
					if (mCurrentMusicSongInfo != null
							&& mCurrentMusicSongInfo.reses != null
							&& mCurrentMusicSongInfo.reses.size() > mCurrentPlaySongIndex) {
						mLastUrl = mCurrentMusicSongInfo.reses.get(msg.arg2).url;
					}
				}

				sendMessageToActivity(2057, msg.arg1, -1, msg.obj);
				// Persists the playing flag; onDestroy sets it back to false.
				mShareParam.setIsPlaying(true);
				break;
			case MESSAGE_PLAY_STATUS_ERROR:
				mStatus = PlayerStatus.PLAYER_STAT_ERROR;
				updateNotifyStatus(mStatus);
				sendMessageToActivity(2051, msg.arg1, -1, mStatus);
				break;
			case MESSAGE_PLAY_SONG_LIST_CHANGED:
				// 重新设置播放列表

				mMusicSongList = mPlayer.getPlayList();
				// The list was just replaced with the player's own list, so arg1 and arg2 index
				// into that list and into the chosen song's reses.
				mCurrentPlaySongIndex = msg.arg1;
				if (mCurrentPlaySongIndex != -1 && mMusicSongList != null
						&& mCurrentPlaySongIndex < mMusicSongList.size()) {
					mCurrentMusicSongInfo = mMusicSongList.get(mCurrentPlaySongIndex);
					mLastUrl = mCurrentMusicSongInfo.reses.get(msg.arg2).url;
				}

				sendMessageToActivity(2058, msg.arg1, -1, msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate() {

		// The list starts empty and non-null, so size checks elsewhere don't need a null test.
		mMusicSongList = new ArrayList<MusicSongInfo>();
		mShareParam = new XSharedParamManager(this);
		mLoopType = mShareParam.getLoopType();

		mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mCmdReceiver = new CommandReceiver();
		mPlayReceiver = new PlayReceiver();

		IntentFilter cmdFilter = new IntentFilter();
		cmdFilter.addAction("com.soundbox.serviceControler");
		registerReceiver(mCmdReceiver, cmdFilter);

		IntentFilter filter = new IntentFilter();
		// Actions sent by the notification buttons. PlayReceiver treats "play" as a toggle and
		// acts on "next" and "last".
		filter.addAction("play");
		filter.addAction("pause");
		filter.addAction("next");
		filter.addAction("last");
		registerReceiver(mPlayReceiver, filter);

		filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		cmdFilter.setPriority(2147483647);
		// This receiver instance is not kept in a field; its constructor clears playBefor.
		this.registerReceiver(new PhoneCallRevicer(), filter);

		super.onCreate();
	}

	/**
	 * Audio focus is requested at most once per service instance; nothing shown resets this flag.
	 */
	private boolean hasRequest = false;

	/**
	 * Only full loss and gain are acted on, through tempPause and tempStart, so gaining focus
	 * resumes only playback that a loss paused; other focus codes are just logged.
	 */
	private void requestAudioFoucs() {
		if (!hasRequest) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			AudioManager.OnAudioFocusChangeListener mFocusListen = new AudioManager.OnAudioFocusChangeListener() {

				@Override
				public void onAudioFocusChange(int focusChange) {
					LogUtils.d(PlayerService.class,
							"focusChange is :" + focusChange);
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						tempPause();
					} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
						tempStart();
					}

				}
			};

			// The return value isn't checked; hasRequest becomes true whether or not focus was
			// granted.
			audioManager.requestAudioFocus(mFocusListen,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			hasRequest = true;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {

		// Receivers are removed before the player is released, so no button broadcast reaches a
		// released player.
		unregisterReceiver(mCmdReceiver);
		unregisterReceiver(mPlayReceiver);

		stopAllPlayer();
		mMusicSongList.clear();

		mShareParam.setIsPlaying(false);
		mLastUrl = null;

		super.onDestroy();
	}

	/**
	 * Rereads the loop type so a change saved elsewhere applies to the next song. mIsForcePlay
	 * lets loop type 0 restart the current song even though its url equals mLastUrl and the status
	 * may still be playing.
	 */
	private void continuePlay() {
		mLoopType = mShareParam.getLoopType();
		mIsForcePlay = true;
		playNexBytype(mLoopType);
	}

	public class MusicPlayBinder extends Binder {

		/**
		 * Restarts or downloads the current song on the player for dtype and deviceId, always with
		 * resource 0. Action 1 plays, 2 downloads, and any other value does nothing. With no valid
		 * current index it only logs.
		 */
		public void switchPlayType(int dtype, long deviceId, int action) {
			if (mCurrentPlaySongIndex >= 0
					&& mCurrentPlaySongIndex < mMusicSongList.size()) {

				MusicSongInfo mMusicSongInfo = mMusicSongList
						.get(mCurrentPlaySongIndex);
				MusicResourceInfo mMusicResourceInfo = mMusicSongInfo.reses
						.get(0);
				String url = mMusicResourceInfo.url;

				mIsForcePlay = true;

				switch (action) {

				case 0x1:
					mMusicPlayBinder.startMedia(url, mMusicSongInfo,
							mMusicResourceInfo, mCurrentPlaySongIndex, dtype,
							deviceId);
					break;
				case 0x2:
					mMusicPlayBinder.downloadMedia(url, mMusicSongInfo,
							mMusicResourceInfo, mCurrentPlaySongIndex, dtype,
							deviceId);
					break;
				default:
					break;
				}

			} else {
				Log.d(TAG, FTAG
						+ "Error : playservice index is null when playswitch");
			}
		}

		/**
		 * The index is stored even when out of range; the current song changes only for an index
		 * inside the list.
		 */
		public void setPlayIndex(int index) {
			mCurrentPlaySongIndex = index;
			if (index >= 0 && index < mMusicSongList.size()) {
				mCurrentMusicSongInfo = mMusicSongList.get(index);
			}
		}

		public int getplayIndex() {
			return mCurrentPlaySongIndex;
		}

		public MusicSongInfo getCurrentSongInfo() {
			return mCurrentMusicSongInfo;
		}

		public void setHandler(Handler handler) {
			mActivityHandler = handler;
			if (mActivityHandler == null) {
				Log.d(TAG, "绑定的handler 是空");
			}
		}

		public void setplaystatus(PlayerStatus status) {
			mStatus = status;
		}

		/**
		 * Steps run in order: request focus, adopt a non-negative index, skip a repeat, tell the
		 * activity the duration and lyrics (2055), store song and url, pick the player, play, then
		 * redraw the notification. A call with the same non-empty url while PLAYING and not forced
		 * returns before any of this changes state.
		 */
		public void startMedia(String url, MusicSongInfo inSoninfo,
				MusicResourceInfo inResourceinfo, int current_index, int dtype,
				long deviceid) {

			requestAudioFoucs();
			Log.e(TAG, "startMedia");

			// A negative current_index keeps the existing index, so callers can start media
			// without selecting a list entry.
			if (current_index >= 0) {
				mCurrentPlaySongIndex = current_index;
			}

			if (mIsForcePlay) {
				mIsForcePlay = false;
			} else {

				Log.d(TAG, "last url " + url + "\n url =" + url);
				if (mLastUrl != null && !mLastUrl.isEmpty()
						&& mLastUrl.equals(url)
						&& mStatus == PlayerStatus.PLAYER_STAT_PLAYING) {
					Log.e(TAG, "urlSame return");
					return;
				}
			}

			mPlayMusicDuration = inResourceinfo.duration;
			sendMessageToActivity(2055, mCurrentPlaySongIndex,
					inResourceinfo.duration, inResourceinfo.lrc);

			mCurrentMusicSongInfo = inSoninfo;

			mLastUrl = url;

			// getPlayer may return the existing player; a newly built one also empties mLastUrl,
			// which was set just above.
			mPlayer = getPlayer(dtype, deviceid);

			if(checkSpotify()) {
				mSpotifyBinder.playUri(SpotifyUtils.paraseUri(inResourceinfo.url));
			} else {
				mPlayer.playUrl(inSoninfo, inResourceinfo);
			}

			// Both branches end in showNotifycation with id 274; mNotification only records that
			// one was built before.
			if (mNotification == null) {
				showNotifycation(274, PlayerStatus.PLAYER_STAT_PLAYING);
			} else {
				updateNotifyStatus(PlayerStatus.PLAYER_STAT_PLAYING);
			}

			// Set right away instead of waiting for the player's start message.
			mStatus = PlayerStatus.PLAYER_STAT_PLAYING;
		}

		/**
		 * Only switches the player and starts a download; status, index and notification are
		 * untouched.
		 */
		public void downloadMedia(String url, MusicSongInfo inSoninfo,
				MusicResourceInfo inResourceinfo, int current_index, int dtype,
				long deviceid) {

			mPlayer = getPlayer(dtype, deviceid);
			mPlayer.downloadUrl(inSoninfo, inResourceinfo);
		}

		public void downloadMediaQuery(int dtype, long deviceid) {

			mPlayer = getPlayer(dtype, deviceid);
			mPlayer.queryDownloadList();
		}

		public void localMediaQuery(int dtype, long deviceid) {

			mPlayer = getPlayer(dtype, deviceid);
			mPlayer.queryLocalList();
		}

		public void localMediaremove(MusicSongInfo inSoninfo, int dtype,
				long deviceid) {

			mPlayer = getPlayer(dtype, deviceid);
			mPlayer.removeLocalList(inSoninfo);
		}

		public PlayerStatus getplaystatus() {

			return mStatus;
		}

		/**
		 * Stopping is shown as PAUSED in both mStatus and the notification. Nothing happens when
		 * there is no player.
		 */
		public void stopMedia() {
			if (mPlayer != null) {
				mPlayer.stop();
				if (mNotification == null) {
					showNotifycation(274, PlayerStatus.PLAYER_STAT_PAUSED);
				} else {
					updateNotifyStatus(PlayerStatus.PLAYER_STAT_PAUSED);
				}
				mStatus = PlayerStatus.PLAYER_STAT_PAUSED;
			}
		}

		public void seekTo(int position) {
			Log.d(TAG, FTAG + "seekTo position:" + position);
			if (checkSpotify()) {
				mSpotifyBinder.seekPosition(position);
			} else if (mPlayer != null) {
				mPlayer.seekTo(position);
			}

		}

		/**
		 * Returns false, so every Spotify branch in the service is skipped and calls go to
		 * mPlayer.
		 */
		private boolean checkSpotify() {
			return false;
		}

		/**
		 * The notification and mStatus become paused even when there is no player.
		 */
		public void pauseMedia() {
			if (checkSpotify()) {
				mSpotifyBinder.pauseMedia();
			} else if (mPlayer != null) {
				mPlayer.pause();
			}

			if (mNotification == null) {
				showNotifycation(274, PlayerStatus.PLAYER_STAT_PAUSED);
			} else {
				updateNotifyStatus(PlayerStatus.PLAYER_STAT_PAUSED);
			}
			mStatus = PlayerStatus.PLAYER_STAT_PAUSED;
		}

		public String getPlayingURL() {

			return mLastUrl;
		}

		public void resumeMedia() {
			if (checkSpotify()) {
				mSpotifyBinder.resumeMedia();
			} else if (mPlayer != null) {
				mPlayer.resume();
			}
			if (mNotification == null) {
				showNotifycation(274, PlayerStatus.PLAYER_STAT_PLAYING);
			} else {
				updateNotifyStatus(PlayerStatus.PLAYER_STAT_PLAYING);
			}

			mStatus = PlayerStatus.PLAYER_STAT_PLAYING;
		}

		public ArrayList<MusicSongInfo> getPlayList() {
			return mMusicSongList;
		}

		public PlayerService getService() {

			return PlayerService.this;
		}

		/**
		 * Empties the service list and current song but keeps mCurrentPlaySongIndex. The status
		 * becomes STOPPED only when a player exists.
		 */
		public void clearPlayList() {
			if (mMusicSongList == null) {
				mMusicSongList = new ArrayList<MusicSongInfo>();
			}
			mMusicSongList.clear();
			mCurrentMusicSongInfo = null;

			if (mPlayer != null) {
				mStatus = PlayerStatus.PLAYER_STAT_STOPPED;
				mPlayer.clearPlayList();
			}
		}

		/**
		 * The player receives the whole list, duplicates included, while the service list adds
		 * only songs whose id matches none already present (compared with ==). Example: held ids
		 * {1, 2}, adding {2, 3} appends only id 3.
		 */
		public void addPlayList(ArrayList<MusicSongInfo> playList) {

			if (mPlayer != null) {
				mPlayer.addPlayList(playList);
			}

			ArrayList<MusicSongInfo> addedSongs = new ArrayList<MusicSongInfo>();

			for (int idx = 0; idx < playList.size(); idx++) {

				boolean isExist = false;
				if (mMusicSongList == null) {
					mMusicSongList = new ArrayList<MusicSongInfo>();
				}

				for (int tempIdx = 0; tempIdx < mMusicSongList.size(); tempIdx++) {
					if (mMusicSongList.get(tempIdx).id == playList.get(idx).id) {
						isExist = true;
						break;
					}
				}
				if (!isExist) {

					mMusicSongList.add(playList.get(idx));
					addedSongs.add(playList.get(idx));
				}
			}
		}

		/**
		 * removeAll matches entries through MusicSongInfo.equals; the player gets the same list
		 * first.
		 */
		public void remPlayList(ArrayList<MusicSongInfo> playList) {

			if (mPlayer != null) {
				mPlayer.remPlayList(playList);
			}
			mMusicSongList.removeAll(playList);
		}

		public PlayerStatus getPlaystatus() {

			return mStatus;
		}

		/**
		 * Returns nothing itself; positions reach the activity only through the
		 * MESSAGE_PLAY_STATUS_POSITION case of mPlayMsgHandler.
		 */
		public void getPosition() {

			getPlayPosition();
		}

		public void getPlayInfo() {

			if (mPlayer != null) {
				mPlayer.getPlayInfo();
			}
		}

		/**
		 * Reports true even when no player exists.
		 */
		public boolean setVolume(int volume) {

			if (mPlayer != null) {

				mPlayer.setVolume(volume);
			}
			return true;
		}

		public int getMediaDuration() {

			return mPlayMusicDuration;
		}

		public void setPlayMode(int playmode) {

			if (mPlayer != null) {
				mPlayer.setPlayMode(playmode);
			}
		}

		/**
		 * -1 when no player exists.
		 */
		public long getDid() {

			return (mPlayer != null) ? mPlayer.getPlayDeviceid() : -1L;
		}

		public int getPlayType() {

			return (mPlayer != null) ? mPlayer.getPlaytype() : -1;
		}

		/**
		 * The arguments are ignored; the query goes to the current player.
		 */
		public void queryPlayList(int dtype, long did) {

			if (mPlayer != null) {
				mPlayer.queryPlayList();
			} else {
				Log.d(TAG, "query failed player is null");
			}
		}

		/**
		 * Replaces the player when none exists, when its type or device id differs, or when its
		 * device is invalid. The old one is released and nulled first, so getPlayer builds a new
		 * one and empties mLastUrl. For a dtype other than 2 or 3 getPlayer returns null, leaving
		 * mPlayer null.
		 */
		public void setDevice(int dtype, long did) {

			if (mPlayer == null
					|| (mPlayer != null
							&& (mPlayer.getPlaytype() != dtype || mPlayer
									.getPlayDeviceid() != did))
							|| !mPlayer.isDeviceVaild()) {

				if (mPlayer != null) {
					Log.d(TAG, "line 622 release source");
					mPlayer.release();
					mPlayer = null;
				}
				mPlayer = getPlayer(dtype, did);
			}
		}

		public void setSpotifyBinder(SpotifyMeidaService.SpotifyPlayBinder binder) {
			mSpotifyBinder = binder;
		}
	}

	/**
	 * Command 0 removes notification 274 and asks the service to stop; any other value is ignored.
	 */
	private class CommandReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			int cmd = intent.getIntExtra("cmd", -1);
			switch (cmd) {
			case 0:
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(274);
				stopSelf();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * "play" toggles: a PLAYING status pauses, any other status resumes.
	 */
	private class PlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String cmd = intent.getAction();

			Log.d(TAG, FTAG + "PlayReceiver cmd: " + cmd);

			if (cmd.equalsIgnoreCase("play")) {

				if (mMusicPlayBinder.getPlaystatus() == PlayerStatus.PLAYER_STAT_PLAYING) {
					mMusicPlayBinder.pauseMedia();
				} else {
					mMusicPlayBinder.resumeMedia();
				}
			} else if (cmd.equalsIgnoreCase("next")) {
				playNext();
			} else if (cmd.equalsIgnoreCase("last")) {
				playLast();
			}
		}
	}

	/**
	 * The random value is 0 to 99 taken modulo the list size: 57 with 5 songs gives index 2, so
	 * the index lies below both the size and 100. An empty list gives -1 and playMusic then does
	 * nothing.
	 */
	private void playRandom() {
		int iramdom = new Random().nextInt(100);
		int playsize = mMusicSongList.size();
		if (playsize > 0) {
			mCurrentPlaySongIndex = iramdom % playsize;
		} else {
			mCurrentPlaySongIndex = -1;
		}

		playMusic();
	}

	/**
	 * Plays resource 0 of the song at the current index on the current player's type and device,
	 * so mPlayer must be non-null whenever the index is in range. An out-of-range index does
	 * nothing.
	 */
	private void playMusic() {

		if (mCurrentPlaySongIndex >= 0
				&& mCurrentPlaySongIndex < mMusicSongList.size()) {

			MusicSongInfo mMusicSongInfo = mMusicSongList
					.get(mCurrentPlaySongIndex);
			MusicResourceInfo mMusicResourceInfo = mMusicSongInfo.reses.get(0);
			String url = mMusicResourceInfo.url;
			mMusicPlayBinder.startMedia(url, mMusicSongInfo,
					mMusicResourceInfo, mCurrentPlaySongIndex,
					mPlayer.getPlaytype(), mPlayer.getPlayDeviceid());
		}
	}

	/**
	 * Loop type 0 replays the current index, 1 advances, 2 picks at random; other values stop
	 * after the completed song.
	 */
	private void playNexBytype(int looptype) {

		switch (looptype) {
		case 0:
			playMusic();
			break;
		case 1:
			playNext();
			break;
		case 2:
			playRandom();
			break;
		default:
			break;
		}
	}

	/**
	 * -1 for arg1 or arg2 and null for obj mean "leave the field unset", so those fields keep the
	 * obtained message's defaults; a real -1 can't be sent. Example: (2051, -1, -1, status)
	 * arrives with arg1 and arg2 at 0.
	 */
	private void sendMessageToActivity(int what, int arg1, int arg2, Object obj) {
		if (mActivityHandler != null) {

			Message message = mActivityHandler.obtainMessage();

			if (message == null) {
				message = new Message();
			}
			message.what = what;
			if (arg1 != -1) {
				message.arg1 = arg1;
			}

			if (arg2 != -1) {
				message.arg2 = arg2;
			}

			if (obj != null) {
				message.obj = obj;
			}

			mActivityHandler.sendMessage(message);

		} else {
			Log.d(TAG, "mActivityHandler is null");
		}
	}

	/**
	 * Reuses the current player when its type or its device id matches, or when its device is
	 * still valid; otherwise releases it. Example: current type 2 device 7, request (3, 7) reuses
	 * it because the device ids match. A new player is 2 LocalPlayer or 3 RemotePlayer; other
	 * dtypes give null. Callers assign the result to mPlayer.
	 */
	private BasePlayer getPlayer(int dtype, long deviceId) {
		BasePlayer player = null;

		if (mPlayer != null) {
			if (mPlayer.getPlaytype() == dtype
					|| mPlayer.getPlayDeviceid() == deviceId) {
				// 如果是相同设备那么就使用该设备
				player = mPlayer;
				return mPlayer;
			}

			if (mPlayer.isDeviceVaild()) {
				player = mPlayer;
				return mPlayer;
			}

			mPlayer.release();

			mPlayer = null;
		}

		if (mPlayer == null) {
			mLastUrl = "";
			Log.d(TAG, "set Player Dtype :" + dtype);
			switch (dtype) {
			case 2:
				player = new LocalPlayer(this, mPlayMsgHandler, deviceId);
				break;
			case 3:
				player = new RemotePlayer(this, mPlayMsgHandler, deviceId);
				break;
			default:
				break;
			}
		}
		return player;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Releases the player but leaves mPlayer referencing it.
	 */
	private void stopAllPlayer() {

		Log.d(TAG, "line 317 release source");
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.mMusicPlayBinder;
	}

	private void getPlayPosition() {

		if (mPlayer != null) {
			mPlayer.getPosition();
		}
	}

	/**
	 * Steps back and wraps from 0 to the last entry: index 0 of 4 songs becomes 3. An empty list
	 * gives -1, so playMusic does nothing.
	 */
	public void playLast() {

		mCurrentPlaySongIndex--;
		if (mCurrentPlaySongIndex < 0) {
			mCurrentPlaySongIndex = mMusicSongList.size() - 1;
		}

		playMusic();
	}

	/**
	 * Wraps on reaching or passing the size. From -1 the next index is 0.
	 */
	public void playNext() {

		// With an empty list the index becomes 0, and playMusic's range check stops playback.
		mCurrentPlaySongIndex++;
		if (mCurrentPlaySongIndex >= mMusicSongList.size()) {
			mCurrentPlaySongIndex = 0;
		}

		playMusic();
	}

	/**
	 * Null until the first showNotifycation; only used to choose between two paths that both call
	 * showNotifycation.
	 */
	private Notification mNotification = null;

	/**
	 * Rebuilds the whole notification under uniqueid on every call. The button PendingIntents
	 * share a request code but differ by action, so each stays distinct. The player's type and
	 * device id go into the content intent only when mPlayer exists.
	 */
	private void showNotifycation(int uniqueid, PlayerStatus status) {
		LogUtils.d(PlayerService.class, "show NotifyC music");

		// Kept for the play and pause icon choice further down.
		playStatus = status;

		Notification.Builder builder = new Notification.Builder(this);
		RemoteViews rootView = new RemoteViews(getPackageName(),
				R.layout.custom_notification_small);
		RemoteViews bigView = new RemoteViews(getPackageName(),
				R.layout.custom_notification);

		if (mCurrentMusicSongInfo != null) {
			rootView.setTextViewText(R.id.tv_song_name, mCurrentMusicSongInfo.name);
			bigView.setTextViewText(R.id.tv_song_name, mCurrentMusicSongInfo.name);

			rootView.setTextViewText(R.id.tv_singer, mCurrentMusicSongInfo.singer);
			bigView.setTextViewText(R.id.tv_singer, mCurrentMusicSongInfo.singer);
			
			// Starts a poster load only when the poster changed; on success mCurBit is set and the
			// notification is redrawn.
			goDownImage();

			if (mCurBit != null) {
				rootView.setImageViewBitmap(R.id.iv_songer_pic, mCurBit);
				bigView.setImageViewBitmap(R.id.iv_songer_pic, mCurBit);
			}
		}

		Intent intent = new Intent("play");

		PendingIntent pendingInetnt = PendingIntent.getBroadcast(this,
				uniqueid, intent, 0);
		rootView.setOnClickPendingIntent(R.id.play_music, pendingInetnt);
		bigView.setOnClickPendingIntent(R.id.play_music, pendingInetnt);
		intent = new Intent("next");
		pendingInetnt = PendingIntent.getBroadcast(this, uniqueid, intent, 0);
		rootView.setOnClickPendingIntent(R.id.next_music, pendingInetnt);
		bigView.setOnClickPendingIntent(R.id.next_music, pendingInetnt);
		intent = new Intent("last");
		pendingInetnt = PendingIntent.getBroadcast(this, uniqueid, intent, 0);
		rootView.setOnClickPendingIntent(R.id.last_music, pendingInetnt);
		bigView.setOnClickPendingIntent(R.id.last_music, pendingInetnt);
		intent = new Intent("close");
		pendingInetnt = PendingIntent.getBroadcast(this, uniqueid, intent, 0);
		rootView.setOnClickPendingIntent(R.id.ibtn_close, pendingInetnt);
		bigView.setOnClickPendingIntent(R.id.ibtn_close, pendingInetnt);
		mNotification = builder.setContent(bigView).build();
		mNotification.icon = R.drawable.icon_notify_logo;
		mNotification.tickerText = getResources().getString(R.string.app_name);
		// FLAG_NO_CLEAR keeps the notification when the user clears notifications.
		mNotification.flags = Notification.FLAG_NO_CLEAR;
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService("notification");

		Intent mIntent = new Intent(this, MusicPlayerActivity.class);

		if (mCurrentMusicSongInfo != null) {
			// The activity gets the current song as JSON, resource index 0, and the player's type
			// and device when a player exists.
			mIntent.putExtra("SONG_INFO", mCurrentMusicSongInfo.toJson().toString());
		}
		mIntent.putExtra("RES_INDEX", 0);
		if (mPlayer != null) {
			mIntent.putExtra("PLAY_TYPE", mPlayer.getPlaytype());
			mIntent.putExtra("DEVICE_ID", mPlayer.getPlayDeviceid());
		}
		mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent mContentIntent = PendingIntent.getActivity(this,
				uniqueid, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// These calls come after the mCurBit ones, so they decide the image: the Glide bitmap when
		// ready, else icon_no_pic, even if mCurBit was set.
		if (bitmap != null) {
			LogUtils.i(PlayerService.class, "bitmap != null");
			rootView.setImageViewBitmap(R.id.iv_songer_pic, bitmap);
			bigView.setImageViewBitmap(R.id.iv_songer_pic, bitmap);
		} else {
			LogUtils.i(PlayerService.class, "bitmap == null");
			rootView.setImageViewResource(R.id.iv_songer_pic, R.drawable.icon_no_pic);
			bigView.setImageViewResource(R.id.iv_songer_pic, R.drawable.icon_no_pic);
		}
		
		rootView.setOnClickPendingIntent(R.id.iv_songer_pic, mContentIntent);
		bigView.setOnClickPendingIntent(R.id.iv_songer_pic, mContentIntent);

		if (playStatus == PlayerStatus.PLAYER_STAT_PLAYING) {
			rootView.setImageViewResource(R.id.play_music, R.drawable.play_video_button_pause_normal);
			bigView.setImageViewResource(R.id.play_music, R.drawable.play_video_button_pause_normal);
		} else {
			rootView.setImageViewResource(R.id.play_music, R.drawable.play_video_button_play_normal);
			bigView.setImageViewResource(R.id.play_music, R.drawable.play_video_button_play_normal);
		}
		
		mNotification.bigContentView = bigView;
		mNotification.contentView = rootView;
		mNotificationManager.notify(uniqueid, mNotification);
		LogUtils.d(PlayerService.class, "notify music");
		
		// Glide runs after notify, so its bitmap shows on the next redraw. urlBmp records the
		// requested poster so redraws don't reload it, and bitmap is nulled so the old poster
		// isn't shown for the new song.
		if (mCurrentMusicSongInfo != null && mCurrentMusicSongInfo.posters != null) {
			if (!mCurrentMusicSongInfo.posters.equals(urlBmp)) {

				urlBmp = mCurrentMusicSongInfo.posters;
				bitmap = null;
				Glide.with(this).load(urlBmp).asBitmap().into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
						PlayerService.this.bitmap = bitmap;
					}
				});

			}
		}
	}

	private PlayerStatus playStatus = null;

	/**
	 * Every notification uses id 274, so each update replaces the same entry.
	 */
	private void updateNotifyStatus(PlayerStatus status) {

		showNotifycation(274, status);
	}

	/**
	 * Filled by the Glide callback for the poster in urlBmp.
	 */
	private Bitmap bitmap;
	/**
	 * True only after tempPause paused a playing song; tempStart resumes on it and clears it.
	 */
	private boolean playBefor;
	private String urlBmp;
	private Bitmap mCurBit;
	/**
	 * Poster url last passed to the xUtils loader.
	 */
	private String lastImage;



	/**
	 * A BitmapDrawable yields its own bitmap. A NinePatchDrawable is drawn at its intrinsic size,
	 * in ARGB_8888 unless opaque, then RGB_565. Any other drawable type gives null.
	 */
	public static Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			LogUtils.d(PlayerService.class, "Bitmap drawable");
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else if (drawable instanceof NinePatchDrawable) {
			LogUtils.d(PlayerService.class, "NinePatchDrawable");
			bitmap = Bitmap
					.createBitmap(
							drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight(),
							drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
									: Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Needs a non-null mCurrentMusicSongInfo, which showNotifycation checks first. lastImage is
	 * set before the load starts, so a failed poster isn't loaded again until the poster changes.
	 */
	private void goDownImage() {
		if (lastImage == null || !lastImage.equals(mCurrentMusicSongInfo.posters)) {
			LogUtils.d(PlayerService.class, "go DownImage :" + mCurrentMusicSongInfo.posters);
			lastImage = mCurrentMusicSongInfo.posters;

			x.image().loadDrawable(
					mCurrentMusicSongInfo.posters,
					new ImageOptions.Builder()
							.setLoadingDrawableId(R.drawable.icon_no_pic)
							.setFailureDrawableId(R.drawable.icon_no_pic)
							.build(),
					new org.xutils.common.Callback.CommonCallback<Drawable>() {

						@Override
						public void onSuccess(Drawable result) {
							LogUtils.d(PlayerService.class, "get success");
							mCurBit = drawable2Bitmap(result);
							// The redraw calls goDownImage again, but lastImage now matches, so it
							// doesn't start another load.
							updateNotifyStatus(mStatus);
						}

						@Override
						public void onError(Throwable ex, boolean isOnCallback) {

						}

						@Override
						public void onCancelled(
								org.xutils.common.Callback.CancelledException cex) {

						}

						@Override
						public void onFinished() {

						}
					});
		}
	}

	private class PhoneCallRevicer extends BroadcastReceiver {

		public PhoneCallRevicer() {
			playBefor = false;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
				doReceivePhone(context, intent);
			}
		}

		/**
		 * The state is read from TelephonyManager, not the intent. Ringing pauses and idle
		 * resumes; off-hook only logs, so an answered call stays paused from the ringing state.
		 */
		public void doReceivePhone(Context context, Intent intent) {
			String phoneNumber = intent.getStringExtra("incoming_number");
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Service.TELEPHONY_SERVICE);
			int state = telephony.getCallState();
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:

				Log.i(TAG, "[Broadcast]等待接电话=" + phoneNumber);
				tempPause();
				break;
			case TelephonyManager.CALL_STATE_IDLE:

				Log.i(TAG, "[Broadcast]电话挂断=" + phoneNumber);
				tempStart();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:

				Log.i(TAG, "[Broadcast]通话中=" + phoneNumber);
				break;
			}
		}

	}

	/**
	 * Pauses only a playing song and remembers it, so a later tempStart resumes only what this
	 * paused.
	 */
	private void tempPause() {
		if (mMusicPlayBinder != null) {
			if (mMusicPlayBinder.getplaystatus() == PlayerStatus.PLAYER_STAT_PLAYING) {
				playBefor = true;
				mMusicPlayBinder.pauseMedia();
			}
		}
	}

	/**
	 * Clears the flag before resuming, so a second idle or focus gain doesn't resume again.
	 */
	private void tempStart() {
		if (mMusicPlayBinder != null) {
			if (playBefor) {
				playBefor = false;
				mMusicPlayBinder.resumeMedia();
			}
		}
	}
}
