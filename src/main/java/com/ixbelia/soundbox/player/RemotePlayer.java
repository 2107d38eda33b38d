/*
 * Drives playback on a remote speaker reached through the FplayDeviceMng singleton. Control calls
 * such as pause, seekTo and setVolume become cmd* requests on the bound FplayDevice. Replies
 * arrive later, as JSON, in onFplayDeviceMsg, which updates cached status fields and a mirrored
 * playlist and then posts Message objects to the handler given at construction.
 * OnFplayDeviceUpdate binds the device when one with the configured id appears and unbinds it when
 * it goes away. For this reason every command method checks the device for null first, and release
 * must be called to unregister both listeners.
 */
package com.ixbelia.soundbox.player;

import android.app.Service;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.fplay.device.OnFplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemotePlayer extends BasePlayer implements OnFplayDevice,
		OnFplayDeviceMng {  
	/**
	 * Registers with the manager before looking up the device, so a device that is not known yet
	 * is picked up later in OnFplayDeviceUpdate. When it is already known, the playlist query goes
	 * out at once and its reply reaches onFplayDeviceMsg.
	 */
	public RemotePlayer(Handler msgHandler, long devId) {
		mMsgHandler = msgHandler;
		mDeviceId = devId;
		FplayDeviceMng.getInstance().registerListener(this);
		device = FplayDeviceMng.getInstance().GetDeviceByID(devId);
		if (device != null) {
			device.registerMsgListener(this);
			device.cmdQueryPlayList();
			Log.d(TAG, "register onFplayDevieMsg ");
		}
	}

	public RemotePlayer(PlayerService playMusicService, Handler msgHandler, long deviceId) {
		this(msgHandler, deviceId);
        this.playMusicService = playMusicService;
	}

	/**
	 * Resets the cached playback fields to -1 or null. The next event reply then posts volume,
	 * song and position messages again, even when the values equal the old ones.
	 */
	private void initStatus() {
		mVolume = -1;
		mPosition = -1;
		mDuration = -1;
		mPlayStat = null;
		mSongId = -1;
		mSongTitle = null;
		songIdx = -1;
	}
	
	@Override
	public boolean isDeviceVaild() {
		{
			return device == null ? false : true;
		}
	}

	@Override
	public void onFplayDeviceMsg(String msgBody, long fromdid) {
		try {
			JSONObject jsonObj = new JSONObject(msgBody);
			int action = jsonObj.getInt("action");
			switch (action) {
			case 102:
				int position = jsonObj.getInt("position");
				int duration = jsonObj.getInt("duration");
				// A changed position is taken as a sign that playback is running, so the state
				// becomes playing without any status field. For example, position 12 after 11 sets
				// playing, while 12 after 12 leaves the state as it was.
				if (mPosition != position) {
					mPlayStat = "playing";
				}
				mPosition = position;
				mDuration = duration;
				if (mMsgHandler != null) {
					Message msg = new Message();
					msg.what = 4100;
					msg.arg1 = position;
					msg.arg2 = duration;
					mMsgHandler.sendMessage(msg);
				}
				break;
			case 104:// event
				String status = jsonObj.getString("status");
				// optInt gives 0 when total or idx is absent, so a missing idx counts as index 0
				// in the comparison below.
				int total = jsonObj.optInt("total");
				int idx = jsonObj.optInt("idx");
				Log.e(TAG, "total :" + total + "idx :" + idx);
				if (songIdx != idx) {
					songIdx = idx;
					Message msg = new Message();
					msg.what = 4103;
					msg.arg1 = songIdx;
					mMsgHandler.sendMessage(msg);
				}
				mPlayStat = status;
				if (mMsgHandler != null) {
					Message msg = new Message();
					// Any status other than playing or paused, including an unknown one, is
					// reported with the same code as stop.
					if ("playing".equals(status)) {
						msg.what = 4097;
					} else if ("stop".equals(status)) {
						msg.what = 4099;
					} else if ("paused".equals(status)) {
						msg.what = 4098;
					} else {
						msg.what = 4099;
					}
					// arg1 is 3, the same value getPlaytype returns here; arg2 carries the list
					// total and obj the index.
					msg.arg1 = 3;
					msg.arg2 = total;
					msg.obj = idx;
					mMsgHandler.sendMessage(msg);
					Log.d(TAG, "send status");
				} else {
					Log.d(TAG, "send status failed handler empty");
				}

				boolean mute = false;
				if (jsonObj.has("mute")) {
					mute = jsonObj.getBoolean("mute");
				}

				if (jsonObj.has("volume")) {
					int volume = jsonObj.getInt("volume");
					if (mVolume != volume) {
						mVolume = volume;
						if (mMsgHandler != null) {
							Message msg = new Message();
							msg.what = 4102;
							msg.arg1 = mVolume;
							mMsgHandler.sendMessage(msg);
						}
					}
				}

				if (jsonObj.has("playmode")) {
					int playmode = jsonObj.getInt("playmode");
				}
				String song = null;
				int songid = -1;
				if (jsonObj.has("song")) {
					song = jsonObj.getString("song");
				}

				if (jsonObj.has("songid")) {
					songid = jsonObj.getInt("songid");
				}

				// A song update needs both a positive songid and a title, and it fires when either
				// one differs from the cache. For example, the same id 7 with a new title still
				// posts. rdx defaults to 0.
				if (songid > 0 && song != null
						&& (mSongId != songid || !song.equals(mSongTitle))) {
					mSongId = songid;
					mSongTitle = song;
					int rindex = 0;
					if (jsonObj.has("rdx")) {
						rindex = jsonObj.getInt("rdx");
					}
					Message msg = new Message();
					msg.what = 4103;
					msg.arg1 = songIdx;
					msg.arg2 = rindex;
					msg.obj = mSongTitle;
					mMsgHandler.sendMessage(msg);
				}

				// Position data inside an event reply replaces the cache only when it changed. Any
				// queued 4100 message is removed first, so the handler sees only the newest pair.
				if (jsonObj.has("position") && jsonObj.has("duration")) {
					position = jsonObj.getInt("position");
					duration = jsonObj.getInt("duration");
					if (mPosition != position || mDuration != duration) {
						mPosition = position;
						mDuration = duration;
						if (mMsgHandler != null) {
							mMsgHandler.removeMessages(4100);
							Message msg = new Message();
							msg.what = 4100;
							msg.arg1 = position;
							msg.arg2 = duration;
							mMsgHandler.sendMessage(msg);
						}
					}
				}

				break;
			case 202:
				String jsonstr = jsonObj.toString();
				Log.d(TAG, FTAG + jsonstr);
				// Playlist replies can come in pages: offset 0 starts a fresh list and later pages
				// append to it. The 4105 message is posted only once the mirrored size equals
				// total; for example, total 25 sent in pages of 20 and 5 posts after the second
				// page.
				int offset = jsonObj.optInt("offset");
				total = jsonObj.optInt("total");
				int index = jsonObj.getInt("idx");
				int rindex = jsonObj.getInt("rdx");
				JSONArray jarray = jsonObj.getJSONArray("songs");
				boolean current = false;
				int songidx = 0;
				if (offset == 0) {
					mTempSongList.clear();
				}
				MusicSongInfo info;
				for (songidx = 0; songidx < jarray.length(); songidx++) {
					info = new MusicSongInfo();
					info.parse(jarray.getJSONObject(songidx));

					// idx is compared with the position inside this page's songs array, and the
					// matching entry becomes the cached current song.
					if (songidx == index) {
						mSongId = info.id;
						mSongTitle = info.name;
						current = true;
					}
					mTempSongList.add(info);
				}
				Log.d(TAG, "Total :" + total + "has getted:"
						+ mTempSongList.size());
				if(mMsgHandler != null)
				{
					// idx -1 still produces a current-song message, with an empty title.
					if(index == -1)
					{
						mSongTitle = "";
						current = true;
					}
					Message msg = new Message();
					if (total == mTempSongList.size())
					{
						msg.what = 4105;
						msg.arg1 = index;
						msg.arg2 = rindex;
						mMsgHandler.sendMessage(msg);
					} 
					if (current)
					{
						Message msg2 = new Message();
						msg2.what = 4103;
						msg2.arg1 = index;
						msg2.arg2 = rindex;
						msg2.obj = mSongTitle;
						mMsgHandler.sendMessage(msg2);
					}
				}
				break;
			default:
				break;
			}

		} catch (Exception e) {

		}
	}

	@Override
	public int getPlaytype() {
		return 3;
	}
	
	@Override
	public long getPlayDeviceid()
	{
		return device != null ? device.getDid():-1;
	}

	@Override
	public ArrayList<MusicSongInfo> getPlayList() {
		
		// Returns the live mirrored list rather than a copy, so callers see later page replies and
		// local edits.
		return mTempSongList;
	}

	@Override
	public void playUrl(MusicSongInfo songInfo, MusicResourceInfo resInfo) {
		
		if (device != null) {
			// Clearing the cache first makes the speaker's next replies post fresh status for the
			// new song.
			initStatus();
			Log.d(TAG, "song id is " + songInfo.id);
			// A match is a positive equal id, or an equal name plus an equal first resource URL
			// ignoring case. The index counts entries passed before the match. The speaker's
			// connection thread may refill the list meanwhile, so a copy is searched.
			int index = 0;
			for (MusicSongInfo songinfo : new ArrayList<MusicSongInfo>(mTempSongList)) {

				if (songInfo.id > 0 && songinfo.id == songInfo.id || 
					(songinfo.name.equals(songInfo.name) && songinfo.reses != null && songinfo.reses.size() > 0
						&& songInfo.reses != null && songInfo.reses.size() > 0
						&& songinfo.reses.get(0).url.equalsIgnoreCase(songInfo.reses.get(0).url))) {
					break;
				}
				index++;
			}

			// When nothing matches, index equals the list size, one past the last entry, and that
			// value is what the speaker receives.
			device.cmdPlayByIndex(index);
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void release() {
		FplayDeviceMng.getInstance().removeListener(this);
		if ( device != null )
		{
			device.removeMsgListener(this);
		}
	}

	@Override
	public void pause() {
		if (device != null) {
			device.cmdPauseMedia();
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void resume() {
		if (device != null) {
			device.cmdPlayMedia();
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void stop() {
		if (device != null) {
			device.cmdStopMedia();
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void getPosition() {
		if (device != null) {
			device.cmdRequestPosition();
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void seekTo(int position) {
		if (device != null) {
			device.cmdSeekMedia(position);
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}
	
	@Override
	public void setVolume(int volume) {
		if (device != null) {
			device.cmdSetVolume(volume);
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}

	@Override
	public void setPlayMode(int playmode)
	{
		if (device != null) {
			device.cmdSetPlayMode(playmode);
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}	
	
	@Override
	public void queryPlayList()
	{
		if (device != null)
		{
			device.cmdQueryPlayList();
		} 
		else
		{
			Log.d(TAG, FTAG + "error :"+"queryPlayList" + "----> failed!!! ");
		}
	}
	
	@Override
	public void downloadUrl(MusicSongInfo inSoninfo, MusicResourceInfo inResourceinfo)
	{
		if (device != null)
		{
			device.cmdDownloadMedia(inSoninfo, inResourceinfo);//设置盒子的远程下载播放
		} 
		
		// The base class work runs whether or not a device is bound.
		super.downloadUrl(inSoninfo, inResourceinfo);
	}
	
	@Override
	public void clearPlayList() {
		mTempSongList.clear();
		if (device != null) {
			// The string -1, is the same value remPlayList sends when its removals leave the list
			// empty.
			device.cmdRemPlaylist("-1,");
		}
	}

	@Override
	public ArrayList<MusicSongInfo> addPlayList(ArrayList<MusicSongInfo> playList) {
		ArrayList<MusicSongInfo> newSongs= new ArrayList<MusicSongInfo>();
		for (int idx = 0; idx < playList.size(); idx++)
		{
			boolean isExist = false;
			for ( int tempIdx = 0; tempIdx < mTempSongList.size(); tempIdx++)
			{
				if(mTempSongList.get(tempIdx).id == playList.get(idx).id)
				{
					List<MusicResourceInfo> res1 = mTempSongList.get(tempIdx).reses;
					List<MusicResourceInfo> res2 = playList.get(idx).reses;
					if(res1 != null  && res2 != null 
						&& res1.size() > 0 && res2.size() > 0
						&& res1.get(0).url.equals(res2.get(0).url))
					{
						isExist = true;
						break;
					}
				}
			}
			if ( isExist == false )
			{
				mTempSongList.add(playList.get(idx));
				newSongs.add(playList.get(idx));
			}
		}

		if (newSongs.size() > 0 && device != null) {
			device.cmdAddPlaylist(newSongs);
		}
		return mTempSongList;
	}

	@Override
	public void remPlayList(ArrayList<MusicSongInfo> playList) {
		ArrayList<MusicSongInfo> removedSongs= new ArrayList<MusicSongInfo>();
		String rmidxs = "";
		for (int idx = 0; idx < playList.size(); idx++)
		{
			LogUtils.d(RemotePlayer.class, "Going to delete playList :"+playList.get(idx).name+"id :"+playList.get(idx).id);
			boolean isExist = false;
			int tempIdx = 0;
			for (tempIdx = 0; tempIdx < mTempSongList.size(); tempIdx++)
			{
				LogUtils.d(RemotePlayer.class, "cmp id:"+mTempSongList.get(tempIdx).id);
				if(mTempSongList.get(tempIdx).id == playList.get(idx).id )
				{
					//记录索引
					rmidxs += tempIdx+",";
					isExist = true;
					break;
				}
			}
			if(isExist)
			{
				mTempSongList.remove(tempIdx);
				removedSongs.add(playList.get(idx));
			}
		}
		
		LogUtils.d(RemotePlayer.class, "remPlayList :"+rmidxs);
		
		if(mTempSongList.size() == 0)
		{
			rmidxs = "-1,";
		}

		// Nothing is sent when no id matched, but the base class is called either way.
		if (removedSongs.size() > 0&& device != null)
		{
			device.cmdRemPlaylist(rmidxs);
		}
		super.remPlayList(playList);
	}
	
	@Override
	public void queryDownloadList() {
		if (device != null) {
			device.cmdQueryDownloadList();
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
		super.queryDownloadList();
	}
	
	@Override
	public void removeLocalList(MusicSongInfo inSoninfo){
		if (device != null) {
			device.cmdRemLocallist(inSoninfo);
		} else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
		super.removeLocalList(inSoninfo);
	}

	@Override
	public void OnFplayDeviceUpdate(long did, ConnectionType conntype,
			boolean badd, FplayDevice device) {
		Log.d(TAG, "RemotePlay Fplay service update device handle " + conntype);
		if (!badd) {
			// A removal that comes with a null device for the configured id clears the mirrored
			// list. It then posts 4105 and 4103 with index -1 and an empty title, and unbinds.
			if (device == null) {
				if (did == mDeviceId) {
					int index = -1;
					int rindex = 0;
					mTempSongList.clear();
					if(mMsgHandler != null)
					{
						Message msg = new Message();
						msg.what = 4105;
						msg.arg1 = index;
						msg.arg2 = rindex;
						mMsgHandler.sendMessage(msg);
						
						Message msg2 = new Message();
						msg2.what = 4103;
						msg2.arg1 = index;
						msg2.arg2 = rindex;
						msg2.obj = "";
						mMsgHandler.sendMessage(msg2);
					}
					if( this.device != null)
					{
						this.device.removeMsgListener(this);
						this.device = null;
					}
				}
			}
		} else {

			// Binds only when no device is bound yet, so repeated add events for the same id do
			// not register the listener twice.
			if (mDeviceId == did && this.device == null) {
				this.device = device;
				this.device.cmdQueryPlayList();
				this.device.registerMsgListener(this);
			}
		}

	}
	
	@Override
	public void getPlayInfo()
	{
		if (device != null){
			// The status arrives later through onFplayDeviceMsg, not as a return value.
			device.cmdRequestStatus();
		}else {
			Log.e(TAG, FTAG + "no remote device selected.");
		}
	}
	
	private static final String FTAG = "RemotePlay ";
	private static final String TAG = "PlayService";
	private long 				mDeviceId = -1;

	private Handler 		mMsgHandler = null;

	private int 		mVolume = -1;
	private int 		mPosition = -1;
	private int			mDuration = -1;
	private String 		mPlayStat = null;
	private String 		mSongTitle = null;
	private long 	    mSongId = -1;
	private int  songIdx = -1;
	/**
	 * Mirror of the speaker's playlist, filled page by page from action 202 replies and edited
	 * locally by add, remove and clear.
	 */
	private ArrayList<MusicSongInfo> mTempSongList = new ArrayList<MusicSongInfo>();
	/**
	 * Null whenever no speaker is bound; each method that sends a command checks it first.
	 */
	FplayDevice device = null;
    private Service playMusicService;
}
