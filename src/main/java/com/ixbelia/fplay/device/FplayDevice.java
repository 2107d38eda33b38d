/*
 * Represents one playback device that sends JSON commands over a near or a remote connection and
 * passes incoming messages on to registered listeners. SendData uses the near connection first and
 * otherwise the remote one, adding from/to fields for the remote path. For action 103 it starts a
 * 2.5-second watchdog timer. Each message accepted by OnFplayConnMsg cancels that watchdog, adds
 * playlist responses to the cached song list, and then notifies the listeners. checkSongList
 * compares the device's reported index, total and song id with the cache and asks for a new
 * playlist when they disagree.
 */
package com.ixbelia.fplay.device;

import com.ixbelia.fplay.command.MESSAGE;
import android.util.Log;

import com.ixbelia.fplay.command.Request;
import com.ixbelia.fplay.command.Sender;
import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.conn.OnFplayMsgLisnter;
import com.ixbelia.fplay.conn.near.IHTNearConn;
import com.ixbelia.fplay.conn.remote.IHTRemoteNetwork;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FplayDevice extends Request implements Sender, OnFplayMsgLisnter {

	private static final String TAG = "FplayDeviceMng";
	private static final String FTAG = "FplayDevice ";
	
	/**
	 * Listeners are notified in registration order, and registerMsgListener ignores duplicates.
	 */
	private List<OnFplayDevice> mMsgListeners=new ArrayList<OnFplayDevice>();
	/**
	 * Songs are appended chunk by chunk by handlePlayList. The list is cleared by a response with
	 * offset 0, or when checkSongList sees a total of 0.
	 */
	private List<MusicSongInfo>  mSongList = new ArrayList<MusicSongInfo>();
	
	/**
	 * The did field is not declared in this class, so it comes from Request.
	 */
	String ipAddr;
	long uid;
	String devid;
	String name;
	
	IHTRemoteNetwork frconnection = null;
	IHTNearConn fnconnection = null;
	DeviceStatus fdstatus = null;
	DevicePlayList playList = null;
	private boolean mIsWifiChange;
	
	/**
	 * Uses -1 for unknown ids and an empty devid. Like the other constructor, it registers this
	 * object through setSender, so Request's command helpers end up in SendData.
	 */
	public FplayDevice() {
		did = -1;
		uid = -1;
		devid = "";
		fdstatus = new DeviceStatus();
		playList = new DevicePlayList();
		setSender(this);
	}
	
	public FplayDevice(long did, long uid, String devid, String name) {
		super();
		this.did = did;
		this.uid = uid;
		this.devid = devid;
		this.name = name;
		fdstatus = new DeviceStatus();
		playList = new DevicePlayList();
		Log.d(TAG, FTAG+"New Device create--->"+devid+"  did:"+this.did+"  name:"+name+"  uid:"+uid);
		setSender(this);
	}
	
	public void registerMsgListener(OnFplayDevice listener) {
		if (mMsgListeners.contains(listener) == false) {
			mMsgListeners.add(listener);
		}
	}
	
	public void removeMsgListener(OnFplayDevice listener) {
		if (mMsgListeners.contains(listener)) {
			mMsgListeners.remove(listener);
		}
	}

	public long getDid() {
		return did;
	}

	/**
	 * The int argument is widened to the long field.
	 */
	public void setDid(int did) {
		this.did = did;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getDevid() {
		return devid;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IHTRemoteNetwork getFrconnection() {
		return frconnection;
	}

	/**
	 * set remote connection
	 * @param frconnection
	 * @return true if the connection changed
	 */
	synchronized public boolean setFrconnection(IHTRemoteNetwork frconnection) {
		// Null detaches and unregisters the current remote connection. Passing the current
		// instance again changes nothing. A different instance is registered only after the old
		// one is unregistered, so the device never listens on two remote connections at once.
		if(frconnection == null) {
			if(this.frconnection != null) {
				this.frconnection.removeMsgListener(this);
				this.frconnection = null;
				Log.d(TAG, FTAG+"Remote connection remove from device--->"+this.devid+" name:"+this.name);
			} else {
				return false;
			}
		} else {
			if (frconnection != this.frconnection) {
				if (this.frconnection != null) {
					this.frconnection.removeMsgListener(this);
				}
			} else {
				return false;
			}
			this.frconnection = frconnection;
			this.frconnection.registerMsgListener(this);
			Log.d(TAG, FTAG+"Remote connection add to device--->"+this.devid+" name:"+this.name);
		}
		return true;
	}

	public IHTNearConn getFnconnection() {
		return fnconnection;
	}

	/**
	 * set near connection
	 * @param fnconnection
	 * @return true if the connection changed
	 */
	synchronized public boolean  setFnconnection(IHTNearConn fnconnection) {
		if(fnconnection == null) {
			if(this.fnconnection != null) {
				this.fnconnection.removeMsgListener(this);
				this.fnconnection = null;
				Log.d(TAG, FTAG+"Near connection remove from device and close connection--->"+this.devid+" name:"+this.name);
				
			} else {
				return false;
			}
		} else {
			if (this.fnconnection != fnconnection) {
				if (this.fnconnection != null) {
					// A new near connection with the same devid as the current one is rejected,
					// and the current connection stays in place.
					if (this.fnconnection.getDevid().equals(fnconnection.getDevid())) {
						Log.d(TAG,"FplayDevice conn same return false");
						return false;
					}
					this.fnconnection.removeMsgListener(this);
				}
			} else {
				return false;
			}
			this.fnconnection = fnconnection;
			this.fnconnection.registerMsgListener(this);
			Log.d(TAG, FTAG+"Near connection add to device --->"+this.devid+" name:"+this.name);
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "FplayDevice [did=" + did + ", uid=" + uid + ", devid=" + devid
				+ ", name=" + name + ", \nfdstatus=" + fdstatus.toString() + ", \nplayList="
				+ playList.toString() + "]";
	}

	/**
	 * set device status, volume, play mode, song, song id, current position and duration.
	 * @param action
	 * @param status
	 * @param mute
	 * @param volume
	 * @param playmode
	 * @param song
	 * @param songid
	 * @param position
	 * @param duration
	 */
	public void setFDevicesStatus(int action, String status, boolean mute, int volume, int playmode, String song,
							int songid, int position, int duration) {
		// Forwards to DeviceStatus, which holds the per-device playback state.
		if (this.fdstatus != null) {
			this.fdstatus.setFDevicesStatus(action,  status,  mute,  volume,
					 playmode,  song, songid, position, duration);
		}
	}
	
	/**
	 * set the play progress of the device
	 * @param action
	 * @param position
	 * @param duration
	 */
	public void setFDevicesStatus(int action, int position, int duration) {
		if (this.fdstatus != null) {
			this.fdstatus.setFDevicesStatus(action, position, duration);
		}
	}
	

	public DevicePlayList getPlayList() {
		return this.playList;
	}


	@Override
	public boolean SendData(JSONObject jsonObj, long deviceId) {
		
		
		 boolean ret = false;
		 
		 // Commands addressed to another device id are not sent, and false is returned.
		 if (deviceId == this.did) {
			 if (fnconnection != null) {
				 String cmdstr = jsonObj.toString();
				 int action = getAction(jsonObj);
				 // The watchdog is started before sending, so a reply arriving through
				 // OnFplayConnMsg can cancel it.
				 if(action == 103) startTimer();
				 ret = fnconnection.sendMessage(cmdstr);
			} else if (frconnection != null) {
				// ret starts as true. If adding the addressing fields throws, the exception is
				// caught and true is still returned.
				ret = true;
				try {
					// The remote path needs sender and target addressing, while the near path
					// sends the JSON as given.
					jsonObj.put("from", "UID:"+IHTUserMng.getInstance().getUserId());
					jsonObj.put("to", "DID:"+this.did);
					
					int action = getAction(jsonObj);
					if(action == 103) startTimer();
					
					String cmdstr = jsonObj.toString();
					ret = frconnection.sendMessage(cmdstr);
				} catch (Exception e) {
				}
				
			} else {
				Log.d(TAG, this.did + "Send Data failed :Neither has Nearconn or Remoteconn !!");
			}
		}
		
		return ret;
	}

	/**
	 * Returns 0 when the object has no integer "action" field.
	 */
	private int getAction(JSONObject jsonObj) {
		int action = 0;
		 try {
			action = jsonObj.getInt("action");
			Log.d("xwk_test", "action is :"+action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 return action;
	}
	
	@Override
	public void OnFplayConnMsg(long uid, long did, ConnectionType type, String msg) {
		Log.d(TAG,"this.uid "+this.uid + "uid "+uid+ "this.did"+this.did+"did :"+did);
			// Only messages matching both this uid and this did are handled. Any such message
			// counts as a sign of life and resets the watchdog.
			if (uid == this.uid && did == this.did) {
				cancelTimeout();
				Log.d(TAG,"listener size "+mMsgListeners.size());
			if (did == this.did) {
				this.handlePlayList(msg);
			}
			
			for (OnFplayDevice listener: mMsgListeners) {
				// Each listener's exception is caught on its own, so one failing listener does not
				// stop the rest.
				try {
					listener.onFplayDeviceMsg(msg,this.did);
				} catch (Exception e) {
					Log.e(TAG, ">>>>>>Error onFplayDeviceMsg ");
					e.printStackTrace();
				}
			}
		} else {
			Log.d(TAG,"OnFplayConnMsg return !!");
		}
	}
	
	public void setWifiStateChange(boolean isWifiChange){
		if (this.getFnconnection() != null) {
			this.getFnconnection().setWifiStateChange(isWifiChange);
		}
	} 
	
	
	/**
	 * Returns -1 when there is no near connection.
	 */
	public long getNearTimeStamp(){
		if (this.getFnconnection() != null) {
			return this.getFnconnection().getTimeStamp();
		}else {
			return -1;
		}

	} 
	
	/**
	 * judge is or not device is master device
	 * @return
	 */
	public boolean isMasterDevice(){
		IHTNearConn fnconn = getFnconnection();
		// Example: gid 5 and did 5 gives true, gid 5 and did 7 gives false, and gid 0 always gives
		// false.
		if (fnconn != null && fnconn.getGid() > 0 && fnconn.getGid() ==  fnconn.getDid()) 
			return true;
		else 
			return false;
	}
	
	public long getGid(){
		if (this.getFnconnection() != null) {
			return this.getFnconnection().getGid();
		}else {
			return -1;
		}
	}
	
	/**
	 * Stops the near connection's run loop and drops the remote reference without unregistering
	 * from it. It also cancels any pending watchdog.
	 */
	public void release(){
		if (fnconnection != null) {
			fnconnection.stopRun();
			fnconnection = null;
		}
		if (frconnection != null) {
			frconnection = null;
		}
		if (timeOutTimer != null) {
			timeOutTimer.cancel();
		}
		Log.d(TAG, FTAG+"Device release--->"+this.devid+"  did:"+this.did+"  name:"+this.name+"  uid:"+this.uid);
	}
	
	/**
	 * Example: idx 2, total 5, a cache of 5 songs and cache[2].id equal to id gives true. With
	 * only 3 cached songs, it sets isWaitting, asks for the playlist and returns false. While
	 * isWaitting is set, the check is skipped and true is returned.
	 */
	public boolean checkSongList(int idx, int total, int id){
		if (total >0 && !isWaitting) {
			Log.d("xwk_test", "did:"+did+"idx :"+idx + "total: "+total + "songid :"+id+ " songList Size :"+mSongList.size());
			if (total != mSongList.size() || idx>=mSongList.size() || mSongList.get(idx).id != id) {
				isWaitting = true;
				cmdQueryPlayList();
				return false;
			}
		}
		if (total == 0) mSongList.clear();
		return true;
	}
	
	/**
	 * Returns an empty string when idx is past the end of the cache.
	 */
	public String getImageUrl(int idx){
		if (mSongList.size()>0 && idx < mSongList.size()) {
			return mSongList.get(idx).posters;
		}
		return "";
	}
	
	/**
	 * Set by checkSongList when it asks for a new playlist, and cleared by handlePlayList once the
	 * whole list has arrived.
	 */
	private boolean isWaitting = false;
	private void handlePlayList(String msg){
		try {
			JSONObject jsonObj = new JSONObject(msg);
			if (jsonObj.getInt("action")== MESSAGE.ACTION_RESPONSE_PLAYLIST) {
				// offset and total default to 0 when missing. A missing idx, rdx or songs field
				// throws, and the exception is caught, so nothing is added.
				int offset = jsonObj.optInt("offset");
				int total = jsonObj.optInt("total");
				int idx = jsonObj.getInt("idx");
				int rdx = jsonObj.getInt("rdx");
				JSONArray jarray = jsonObj.getJSONArray("songs");
				if (offset == 0) {
					mSongList.clear();
				}
				for (int songidx = 0; songidx < jarray.length(); songidx++) {
					MusicSongInfo info = new MusicSongInfo();
					info.parse(jarray.getJSONObject(songidx));
					mSongList.add(info);
				}
				// Example: offset 20 plus 10 songs in this chunk with total 30 marks the list as
				// complete. The size test also covers chunks that arrive with an offset of 0.
				if (jarray.length() + offset == total || mSongList.size() == total) {
					isWaitting = false;
				}
				Log.d("xwk_test", "offset :"+offset + "array length :"+jarray.length()+ " Total :"+total+"has getted:"+mSongList.size());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<MusicSongInfo> getSongList(){
		return mSongList;
	}
	
	Timer timeOutTimer ;
	private int timeoutCount;
	private boolean isChecking;
	/**
	 * isChecking allows only one pending one-shot daemon timer. Further 103 commands are skipped
	 * until the timer fires or is cancelled.
	 */
	private void startTimer(){
		if (!isChecking) {
			isChecking = true;
			Log.d("xwk_test", did+">>>startTimer..");
			timeOutTimer = new Timer(true);
			timeOutTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// Each expiry raises the count and clears isChecking, so the next 103 command
					// can start the timer again.
					timeoutCount++;
					isChecking = false;
					Log.d("xwk_test", did+">>>timeOut count:"+timeoutCount);
					// after three timeouts in a row the device is dropped
					if (timeoutCount == 3) {
						timeoutCount = 0;
						// isChecking stays true after the device is dropped, so no new timer
						// starts until cancelTimeout runs.
						isChecking = true;
						frconnection = null;
						if (fnconnection != null) {
							fnconnection.releaseConn();
							fnconnection = null;
						}
						Log.d("xwk_test","startRemove Device");
						// Reports the removal to the manager with no connection object and
						// CONNECTION_FULL as the type.
						FplayDeviceMng.getInstance().OnFplayConnRemoved(null, did, uid, devid, name, ConnectionType.CONNECTION_FULL);
					}
				}
			}, 2500);
		}else {
			Log.d("xwk_test",did+":skip timer :"+isChecking+"time :"+System.currentTimeMillis());
		}
	}
	
	/**
	 * Does nothing when no timer has been created yet. Otherwise it also resets the timeout count
	 * to zero.
	 */
	private void cancelTimeout(){
		if (timeOutTimer != null) {
			Log.d("xwk_test", "reset timer");
			isChecking = false;
			timeOutTimer.cancel();
			timeoutCount = 0;
		}
	}

}
