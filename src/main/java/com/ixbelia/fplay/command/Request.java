/*
 * Builds one JSON command per call, with its "action" field set to a MESSAGE code plus whatever
 * fields that action needs, and hands it to the Sender together with the device id did. setSender
 * and setDid supply both values from outside. Until a non-null Sender is set, each command is
 * built and then dropped; until setDid is called, commands go to id 0. The boolean that SendData
 * returns is never read, and exceptions are caught and discarded inside the methods, so callers
 * get no signal of failure. Only cmdAddPlaylist can send several messages from one call.
 */
package com.ixbelia.fplay.command;

import android.graphics.Color;
import android.util.Log;

import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 发送各种命令
 * */
public class Request{
	
	/**
	 * Transport for every command; while it is null, commands are dropped without a trace, except
	 * in cmdQueryPlayList, which logs.
	 */
	private Sender mSender = null;
	/**
	 * Passed as the second argument of every SendData call; it is 0 until setDid is called.
	 */
	protected long did = 0;
	
	private static final int MAX_REQUEST_NUM = 2;
	
	public void setSender(Sender sender){
		this.mSender = sender;
	}
	
	/**
	 * Wraps the song in a one-element list so the message has the same "songs" array shape as the
	 * list overload. A null song fails in toSimpleJson inside that overload's try, so nothing is
	 * sent.
	 */
	public void cmdPlayMusic(MusicSongInfo songinfo){
		try{
			List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
			songlist.add(songinfo);
			cmdPlayMusic(songlist);
		}catch(Exception e){
		}
	}
	
	/**
	 * Puts every song into one message, unlike cmdAddPlaylist, which splits the list. A null list
	 * or a null song throws before SendData, so nothing goes out.
	 */
	public void cmdPlayMusic(List<MusicSongInfo> inSongList){
		try{
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			for(MusicSongInfo songinfo : inSongList){
				jsonArray.put(songinfo.toSimpleJson());
			}
			jsonObj.put("songs",jsonArray);
			jsonObj.put("action", MESSAGE.ACTION_PLAYMUSIC);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdChannelPaly(int channel) {

		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_CHANNEL_PLAY);
			o.put("channel", channel);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}

	}
	public void cmdChannelRefresh() {

		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_CHANNEL_REFRESH);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}

	}
	/**
	 * Each color int is split into its red, green and blue channels and the alpha is dropped; for
	 * example, 0xFF336699 becomes {R:51,G:102,B:153}. The rgbs array keeps the list order, and a
	 * null list throws before anything is sent.
	 */
	public void cmdUserColors(int time, List<Integer> colors){
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_USER_COLOR);
			o.put("time", time);
			JSONArray a = new JSONArray();
			for(int i = 0; i < colors.size(); ++i ){
				int color  = colors.get(i);
				int r = Color.red(color);
				int	g = Color.green(color);
				int b = Color.blue(color);
				JSONObject rgb = new JSONObject();
				rgb.put("R", r);
				rgb.put("G", g);
				rgb.put("B", b);
				a.put(rgb);
			}
			o.put("rgbs", a);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}

	}
	
	/**
	 * A non-negative index turns this into an edit of that clock slot (ACTION_MOTIFY_CLOCK plus
	 * clockIndex). A negative index adds a new clock instead.
	 */
	public void cmdStartClock(String clock, String url, String name
			, int [] repeat, int start, int end, boolean isEn, int index){
		try{
			JSONObject jsonObj = new JSONObject();
			if (index >= 0) {
				jsonObj.put("action", MESSAGE.ACTION_MOTIFY_CLOCK);
				jsonObj.put("clockIndex", index);
			} else {
				jsonObj.put("action", MESSAGE.ACTION_START_CLOCK);
			}
			jsonObj.put("url", url);
			jsonObj.put("time", clock);
			// duration, timezone and type are fixed values here, not parameters.
			jsonObj.put("duration", 40);
			jsonObj.put("timezone", 44);
			jsonObj.put("start", start);
			jsonObj.put("end", end);
			// enable goes on the wire as 1 or 0, not as a JSON boolean.
			jsonObj.put("enable", isEn ? 1:0);
			jsonObj.put("type", 1);
			jsonObj.put("songname",name);
			List<String> strings = new ArrayList<String>();
			JSONArray a = new JSONArray();
			// A null repeat array throws here, before the send, so the whole command is dropped.
			for (int i = 0; i < repeat.length; ++i) {
				a.put(repeat[i]);
			}
			jsonObj.put("repeat", a);
			LogUtils.d(Request.class, "clock add :" + jsonObj.toString());
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * time is sent as a long, and type goes out under the key "on".
	 */
	public void cmdTiming(long time, int type){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_TIMING);
			jsonObj.put("time", time);
			jsonObj.put("on", type);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdWakeUp(){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_WAKEUP);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdShowClock(){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_SHOW_CLOCK);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Splits the list into several ACTION_REQUEST_ADD_PLAYLIST messages instead of one. If
	 * toSimpleJson throws partway through, the batches already sent stay sent and the rest are
	 * dropped.
	 */
	public void cmdAddPlaylist(List<MusicSongInfo> inSongList){
		try{
			final int MAX_SONGS = 2;
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			int currentSize = inSongList.size();
			for(int i = 0; i < currentSize; ++i){
				MusicSongInfo songinfo = inSongList.get(i);
				jsonArray.put(songinfo.toSimpleJson());
				// A batch is sent when i is even or the last song is reached, so the first message
				// holds one song and later ones up to two. With 5 songs the batches are [0],
				// [1,2], [3,4]; with 2 songs they are [0], [1]. An empty list sends nothing.
				if (i%MAX_SONGS == 0 || i == currentSize - 1) {
					jsonObj.put("songs",jsonArray);
					jsonObj.put("action", MESSAGE.ACTION_REQUEST_ADD_PLAYLIST);
					if (mSender != null) {
						mSender.SendData(jsonObj, did);
					}
					// New objects for each batch keep later songs from being appended to a batch
					// that has already gone to the Sender.
					jsonObj = new JSONObject();
					jsonArray = new JSONArray();
				}
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdFactoryReset() {
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_FACTORY_RESET );
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}
	}
	
	//下载媒体资料
	public void cmdDownloadMedia(MusicSongInfo inSoninfo, MusicResourceInfo inResourceinfo){
		try{
			JSONObject jsonObj = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// A null song sends nothing, and a null resource falls back to the one-argument
			// toSimpleJson.
			if (inSoninfo != null) {
				if (inResourceinfo == null) {
					jsonArray.put(inSoninfo.toSimpleJson());
				} else {
					jsonArray.put(inSoninfo.toSimpleJson(inResourceinfo));
				}
				jsonObj.put("action", MESSAGE.ACTION_REQUEST_ADD_DOWNLOAD);
				jsonObj.put("songs", jsonArray);
				if (mSender != null) {
					mSender.SendData(jsonObj, did);
				}
			}
		}catch(Exception e){
			
		}
	}
	
	//查询下载列表
	public void cmdQueryDownloadList(){
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_DOWNLOAD_STATUS);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		} catch (Exception e) {
		}
	}

	public void cmdQueryLanguage() {
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_SHOW_LANGUAGE);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}
		
	}
	
	public void cmdQueryLocalList(int offset){
		// An offset of -1 sends no request at all; any other value is sent as given, and only
		// offset 2 is logged.
		if (offset != -1) {
			try{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("action", MESSAGE.ACTION_REQUEST_LOCAL_PLAYLIST);
				if (offset != -1) {
					jsonObj.put("offset", offset);
				}
				if (offset == 2) {
					Log.d("BOXLOCAL", "jsonObj = " + jsonObj.toString());
				}
				if (mSender != null) {
					mSender.SendData(jsonObj, did);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void cmdRemLocallist(MusicSongInfo inSoninfo){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_REM_LOCAL_PLAYLIST);
			// A null inSoninfo throws here, so nothing is sent.
			jsonObj.put("id", inSoninfo.id);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdRemPlaylist(String rmidxs)
	{
		try{
			JSONObject jsonObj = new JSONObject();
			// rmidxs goes out as a single string; this method neither parses nor checks it.
			jsonObj.put("rmidxs",rmidxs);
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_REM_PLAYLIST);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdRequestPosition(){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_POSITION);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdRequestStatus(){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_STATUS);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdStopMedia() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_STOP);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		} catch (Exception e) {
		}
	}
	
	public void cmdPauseMedia() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_PAUSE);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		} catch (Exception e) {
		}
	}
	
	public void cmdPlayMedia() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_PLAY);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * position is sent unchecked; no range is enforced here.
	 */
	public void cmdSeekMedia(int position){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_SEEK);
			jsonObj.put("position", position);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * volume is sent unchecked, with no clamping to any range.
	 */
	public void cmdSetVolume(int volume){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_SETVOLUME);
			jsonObj.put("volume", volume);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdSetPlayMode(int playmode){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_SET_PLAYMODE);
			jsonObj.put("playmode",playmode);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdPlayByIndex(int index){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_PLAYINDEX);
			jsonObj.put("idx",index); 
			if (mSender != null) {
				Log.d("xwk_text", "action 9");
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
			
		}
	}
	
	public void cmdRequestBind(){
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_PAIRING);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		}catch(Exception e){
		}
	}
	
	public void cmdUpdate() {
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_UPDATE);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * This is the only command that logs when mSender is null; every other one drops the command
	 * silently.
	 */
	public void cmdQueryPlayList() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_PLAYLIST);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}else
			{
				Log.e("xwk_text", "msender是空");
			}
		} catch (Exception e) {
		}
	}

	public void cmdQueryDeviceInfo() {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("action", MESSAGE.ACTION_REQUEST_DEVICEID);
			if (mSender != null) {
				mSender.SendData(jsonObj, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Catches only JSONException, as do the next four methods, so a runtime exception thrown by
	 * SendData reaches the caller.
	 */
	public void cmdUpdateFirmware(String url){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_UPDATE_FIRMWARE);
			object.put("url", url);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void cmdSwichLight(boolean isOn) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_LIGHT_SWITCH);
			if (isOn) {
				object.put("On", 1);
			} else {
				object.put("On", 0);
			}
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The channel values and FK/BK go out exactly as passed, with no range check.
	 */
	public void cmdAdjustColor(int r, int g, int b, int fk, int bk) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_ADJUST_COLOR);
			object.put("R", r);
			object.put("G", g);
			object.put("B", b);
			object.put("FK", fk);
			object.put("BK", bk);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * data is added only when opt is non-null. The action is ACTION_CH_LIGHT_MODE (614), while
	 * cmdLightMode uses 624.
	 */
	public void cmdChLightMode(int type,String opt) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_CH_LIGHT_MODE);
			object.put("type", type);
			if (opt != null) {
				object.put("data", opt);
			}
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends action 615, the same number cmdRemoveTimer uses, but with timeIndex as the literal
	 * string "[0]" instead of a JSON array.
	 */
	public void cmdCancleTimer() {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_CANCEL_TIMER);
			object.put("timeIndex", "[0]");
			LogUtils.d(Request.class, "cmd cancle timer" + object.toString());
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	public void cmdSearchLight(){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_SEARCH_LIGHT);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
		}
	}
	
	public void cmdLightMode(int type,String data) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_LIGHT_MODE);
			object.put("type", type);
			if(data != null)
			{
				object.put("data", data);
			}
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * The indexes are copied in order into clockIndex. An empty array sends an empty list, and a
	 * null array throws before the send.
	 */
	public void cmdRemoveClock(int [] index) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_DELETE_CLOCK);
			JSONArray array = new JSONArray();
			for (int i = 0; i < index.length; ++i) {
				array.put(index[i]);
			}
			object.put("clockIndex", array);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Same shape as cmdRemoveClock, but under the key timeIndex with action 615.
	 */
	public void cmdRemoveTimer(int [] index) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_DELETE_TIMER);
			JSONArray array = new JSONArray();
			for (int i = 0; i < index.length; ++i) {
				array.put(index[i]);
			}
			object.put("timeIndex", array);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
		}
	}
	
	public void cmdQueryTimer() {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_REQUEST_TIMER);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Mode is a fixed value, and ssid and password are sent exactly as given.
	 */
	public void cmdConfigNetwork(String ssid, String pass){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_NET_CONFIG);
			object.put("Mode", 0x2);
			object.put("ssid", ssid);
			object.put("password", pass);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cmdCtrlRecord(int type, int port, int status){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_PLAY_RECORD);
			object.put("type", type);
			object.put("port", port);
			object.put("status",status);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Affects every later command, including where cmdGroup and cmdRemoveGroup are sent.
	 */
	public void setDid(long did){
		this.did = did;
	}
	
	public void cmdChangeWifiPwd(String pwd) {
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_CHANGE_WIFI_PWD);
			object.put("password", pwd);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The did parameter shadows the field: it goes into the payload, while this.did still chooses
	 * the device the command is sent to.
	 */
	public void cmdGroup(String ip, long port, long gid, String name, long did){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_GROUP);
			object.put("sip", ip);
			object.put("sport", port);
			object.put("gid", gid);
			object.put("gname", name);
			object.put("did", did);
			if (mSender != null) {
				mSender.SendData(object, this.did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * As in cmdGroup, the parameter did is only payload data, and routing still uses the field.
	 */
	public void cmdRemoveGroup(long did){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_REMOVE_GROUP);
			object.put("did", did);
			if (mSender != null) {
				mSender.SendData(object, this.did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ACTION_LANGUAGE is 12, so this action number equals ACTION_CHANNEL_REFRESH_BACK.
	 */
	public void cmdSetLanguage(int langid){
		try {
			JSONObject object = new JSONObject();
			object.put("action", MESSAGE.ACTION_LANGUAGE);
			object.put("langid", langid);
			if (mSender != null) {
				mSender.SendData(object, did);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ACTION_CHANNEL_SHOW is 103, so on the wire this sends the same {"action":103} as
	 * cmdRequestStatus.
	 */
	public void cmdChannelShow() {

		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_CHANNEL_SHOW);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}

	}
	
	public void cmdChangeSoundChannel(int channel) {
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_SOUNDCHANNEL);
			String ch;
			// Maps 0 to "R", 1 to "LR" and 2 to "L"; any other value, such as -1 or 3, falls back
			// to "LR".
			switch(channel){
			case 0:
				ch = "R";
				break;
			case 1:
				ch = "LR";
				break;
			case 2:
				ch = "L";
				break;
				default:
					ch = "LR";
					break;
			}
			o.put("soundchannel", ch);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Carries no field besides action 704.
	 */
	public void cmdTrackShow() {
		try {
			JSONObject o = new JSONObject();
			o.put("action", MESSAGE.ACTION_TRACK_SHOW);
			if (mSender != null) {
				mSender.SendData(o, did);
			}
		} catch (Exception e) {
		}
	}
}
