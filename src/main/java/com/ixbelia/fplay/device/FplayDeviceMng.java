/*
 * Keeps one process-wide registry of playback devices, each of which can hold a near connection, a
 * remote connection, or both. init starts the near and remote network components with this manager
 * as their connection callback and registers a connectivity receiver. OnFplayConnCreated and
 * OnFplayConnRemoved add, update or drop FplayDevice entries in the shared list, then notify every
 * registered OnFplayDeviceMng listener. The lookup methods scan that list linearly by did, uid,
 * devid or server IP. init must run before sendBroadcast, getDirectDevice or release, because they
 * use the Context it stores.
 */
package com.ixbelia.fplay.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.conn.OnFplayConnLisnter;
import com.ixbelia.fplay.conn.near.IHTNearConn;
import com.ixbelia.fplay.conn.near.IHTNearNetwork;
import com.ixbelia.fplay.conn.remote.IHTRemoteNetwork;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FplayDeviceMng implements OnFplayConnLisnter {
	private static final String FTAG = "FplayDeviceMng ";
	private static final String TAG = "FplayDeviceMng";
	/**
	 * Created on the first getInstance call. release never resets it, so a later init reuses this
	 * same object and rebuilds the network components, because release set them back to null.
	 */
	private static FplayDeviceMng mInstance=null;
	private List<OnFplayDeviceMng> mListeners = new ArrayList<OnFplayDeviceMng>();
	/**
	 * Shared registry that the connection callbacks and the lookups both use. The synchronized
	 * methods lock this manager. setDevicesList can replace the list outright, and callers still
	 * holding the old reference from getDevicesList then keep seeing the old list.
	 */
	private List<FplayDevice> DevicesList = new ArrayList<FplayDevice>();
	IHTNearNetwork mNearNetwork = null;
	IHTRemoteNetwork mRemoteNetwork = null;
	private Context mContext = null;
	private NetworkConnectChangedReceiver wifiChangeRec;
	
	/**
	 * Duplicates are ignored, so a listener receives each device update once.
	 */
	public void registerListener(OnFplayDeviceMng l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	} 

	public void removeListener(OnFplayDeviceMng l) {
		if (mListeners.contains(l)) {
			mListeners.remove(l);
		}
	}
	/**
	 * 单例
	 */
	public static FplayDeviceMng getInstance(){
		if(mInstance == null){
			mInstance = new FplayDeviceMng();	
			mInstance.DevicesList.clear();
		}
		return mInstance;
	}
	/**
	 * Each network component is created and started only while its field is null, so calling init
	 * again does not start them a second time. They report connections back through
	 * OnFplayConnCreated and OnFplayConnRemoved.
	 */
	public void init(Context context) {
		mContext = context;
		Log.d(TAG, FTAG+FTAG+"init....");
		if (mNearNetwork == null) {
			mNearNetwork = new IHTNearNetwork(context);
			mNearNetwork.startRun(this);
		}
		if(mRemoteNetwork == null) {
			mRemoteNetwork = new IHTRemoteNetwork(context);
			mRemoteNetwork.startRun(this);
		}
		
		// Three actions are subscribed, but NetworkConnectChangedReceiver only acts on
		// CONNECTIVITY_ACTION.
		IntentFilter filter = new IntentFilter();
		filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		wifiChangeRec = new NetworkConnectChangedReceiver();
		context.registerReceiver(wifiChangeRec, filter);
	}
	
	/**
	 * Sends cmd and msg as extras of an app-defined action through the Context that init stored.
	 */
	public void sendBroadcast(int cmd,String msg) {
		Intent intent = new Intent();
		intent.setAction("com.ixbelia.fplaydevice.broadcast");
	    intent.putExtra("cmd", cmd);
	    intent.putExtra("msg", msg);
	    mContext.sendBroadcast(intent);
	} 
		
	/**
	 * Listeners are cleared first, so no listener is told about later removals. Every device is
	 * released before the list is emptied. Unregistering the receiver requires that init
	 * registered it.
	 */
	public void release() {
		mListeners.clear();
		if (mNearNetwork != null) {
			mNearNetwork.stopRun();
			mNearNetwork = null;
		}
		for (int idx = 0; idx < DevicesList.size(); idx++){  
			DevicesList.get(idx).release();  
		}		
		if(mRemoteNetwork != null) {
			mRemoteNetwork.stopRun();
			mRemoteNetwork = null;
		}

		DevicesList.clear();
		mContext.unregisterReceiver(wifiChangeRec);
		Log.d(TAG, FTAG+FTAG+"release....");
	}

	/**
	 *获取设备数量
	 *@return 已搜索到的设备数量
	 */
	public synchronized int DeviceCount(){
		return DevicesList.size();
	}
	
	/**
	 *清空设备列表
	 *
	 */
	public synchronized void ClearDeviceList(){
		DevicesList.clear();
	}
	
	/**
	 *将设备加入列表中
	 *@param object 设备Device的实例
	 */
	public synchronized void AddDeviceToList(FplayDevice object){
		if(object != null){
			Log.d(TAG, FTAG+"Add device to list:"+object.toString());
			DevicesList.add(object);
		}
	}
	
	/**
	 *将设备从列表中移除
	 *@param object 设备Device的实例
	 */
	public synchronized void RemDeviceFromList(FplayDevice object){
		if(object != null){
			Log.d(TAG, FTAG+"Remove device from list:"+object.toString());
			DevicesList.remove(object);
		}
	}
	
	/**
	 *将设备从列表中删除
	 *@param idx 设备在list中的索引
	 */
	public synchronized void RemDeviceFromList(int idx){
		// An index outside 0..size-1 is ignored without error.
		if((idx >= 0)&&(idx < DevicesList.size())){
			DevicesList.remove(idx);
		}
	}

	/**
	 *从设备列表中获取设备的实例
	 *@param idx 设备在List中的索引
	 *@return 设备Device的实例
	 */
	public FplayDevice GetDeviceFromList(int idx){
		// Returns null for an out-of-range index; for example, idx 3 on a list of three devices
		// gives null.
		if((idx < 0)||(idx >= DevicesList.size())){
			return null;
		}else{
			return DevicesList.get(idx);
		}
	}

	/**
	 *从设备列表中获取设备的实例
	 *@param uid 设备所属用户的id
	 *@param did 设备在服务器对应的id
	 *@return 设备Device的实例
	 */
	public synchronized FplayDevice GetDeviceByID(int uid,int did){
		// Returns the first entry whose did and uid both match, or null if none does.
		FplayDevice object = null;
		int isize = DevicesList.size();
		for(int i = 0;i < isize;i++){
			if((DevicesList.get(i).getDid() == did) && (DevicesList.get(i).getUid() == uid)){
				object = DevicesList.get(i);
				break;
			}
		}
		return object;
	}

	/**
	 *从设备列表中获取设备的实例
	 *@param id 设备在服务器对应的id
	 *@return 设备Device的实例
	 */
	public synchronized FplayDevice GetDeviceByID(long id){
		if(DevicesList != null) {
			FplayDevice object = null;
			int isize = DevicesList.size();
			for(int i = 0;i < isize;i++){
				if((DevicesList.get(i).getDid() == id)){
					object = DevicesList.get(i);
					return object;
				}
			}
			return object;
		}
		return null;
	}

	/**
	 * Returns true only when a device with this did currently holds a non-null remote connection.
	 */
	public boolean  hasRemoteConnection(long did) {
		if(DevicesList != null) {
			int isize = DevicesList.size();
			for(int i = 0;i < isize;i++){
				if(DevicesList.get(i).getDid() == did && DevicesList.get(i).getFrconnection() != null ){
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 *从设备列表中获取设备的实例
	 *@param devid 设备在服务器对应的devid
	 *@return 设备Device的实例
	 */
	public synchronized FplayDevice GetDeviceByDevid(String devid){
		FplayDevice object = null;
		int isize = DevicesList.size();
		for(int i = 0;i < isize;i++){
			Log.d("xwk_text", "Input Addr"+devid+"cmp:"+DevicesList.get(i).getDevid());
			if(DevicesList.get(i).getDevid().equalsIgnoreCase(devid)){
				object = DevicesList.get(i);
				break;
			}		
		}
		return object;
	}
	/**
	 *从设备列表中获取设备的实例
	 *@param DNS 地址，前三段与设备ip相同即匹配
	 *@return 设备Device的实例
	 */
	public FplayDevice GetDeviceByDns(String DNS){
		String[] splitDNS = DNS.split("\\.");
		FplayDevice object = null;
		String[] cmpSplit;
		if(splitDNS != null && splitDNS.length== 4){
			for(Iterator<FplayDevice> iterator =DevicesList.iterator();iterator.hasNext();){
				object = iterator.next();
				IHTNearConn conn = object.getFnconnection();
				if(conn == null) {
					continue;
				}
				String serIp = conn.getServerIp();
				if(serIp != null){
					cmpSplit = serIp.split("\\.");
					if(cmpSplit != null && cmpSplit.length == 4){
						int count = 0;
						// The loop stops at the first part that differs, so count reaches 3 only
						// when all three leading parts are equal.
						for(int i= 0;i < 3;i++){
							if(splitDNS[i].equals(cmpSplit[i]))
								count++;
							else
								break;
						}
						if(count == 3)
							return object;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Exact, case-insensitive match on the near connection's server IP. Devices without a near
	 * connection are skipped.
	 */
	public synchronized FplayDevice GetDeviceByDevIp(String devIp){
		FplayDevice object = null;
		for(Iterator<FplayDevice> iterator =DevicesList.iterator();iterator.hasNext();){
			object = iterator.next();
			IHTNearConn conn = object.getFnconnection();
			if(conn == null) continue;
			String serIp = conn.getServerIp();
			if(serIp != null && serIp.equalsIgnoreCase(devIp)){
						return object;
			}
		}
		object = null;
		return object;
	}
	
	/**
	 *查看设备是否已经存在列表中
	 *@param object 需要查找的设备
	 *@return 是否存在
	 */
	public synchronized boolean DeviceIsExsit(FplayDevice object){
		if(DevicesList.contains(object)){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * These time stamp methods do nothing before init has created the near network, and after
	 * release.
	 */
	public void registerTimeStampListener(onTimeStampChange l) {
		if (mNearNetwork != null) {
			mNearNetwork.setOnTimeStampChangeListener(l);
		} 
	} 

	public void removeTimeStampListener(onTimeStampChange l) {
		if (mNearNetwork != null) {
			mNearNetwork.removeOnTimeStampChangeListener(l);
		}
	}
	
	/**
	 * Forwards the ip/stamp pair to the near network for comparison. The pair is dropped when no
	 * near network exists.
	 */
	public void putTimeStampForCompare(String ip,long stamp) {
		if (mNearNetwork != null) {
			mNearNetwork.putCompareStamp(ip,stamp);
		}
	}
	@Override
	public String toString() {
		return "FplayDeviceMng [DevicesList=" + DevicesList + "]";
	}
	/**
	 * Returns the live list rather than a copy, so the connection callbacks can change it while a
	 * caller is iterating.
	 */
	public List<FplayDevice> getDevicesList() {
		return DevicesList;
	}
	public void setDevicesList(List<FplayDevice> devicesList) {
		DevicesList = devicesList;
	}
	/**
	 * Returns the near or remote connection for devid. Returns null when the device is unknown or
	 * the type is neither near nor remote.
	 */
	public synchronized Object getConnection(String devid, ConnectionType type) {
		FplayDevice device = GetDeviceByDevid(devid);
		Object object = null;
		if (device == null) {
			Log.d(TAG, FTAG+"getConnection device is null need to return "+devid);
			return object;
		}		
		if (type == ConnectionType.CONNECTION_TYPE_NEAR) {
			object = device.getFnconnection();
		} else if (type == ConnectionType.CONNECTION_TYPE_REMOTE) {
			object = device.getFrconnection();
		}
		return object;
	}
	/**
	 * conn is cast according to type, so passing an object of the wrong kind throws
	 * ClassCastException. For any other type the device is left unchanged and true is returned.
	 */
	public synchronized boolean setConnection(String devid, ConnectionType type, Object conn) {
		FplayDevice device = GetDeviceByDevid(devid);
		if (device == null) {
			Log.d(TAG, FTAG+"setConnection device is null need to return "+devid);
			return false;
		}
		if (type == ConnectionType.CONNECTION_TYPE_NEAR) {
			if (device.setFnconnection((IHTNearConn)conn) == false) {
				return false;
			}
		} else if (type == ConnectionType.CONNECTION_TYPE_REMOTE) {
			if (device.setFrconnection((IHTRemoteNetwork)conn) == false) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	synchronized public boolean OnFplayConnRemoved(Object conn, long did, long uid, String devid,String dname, ConnectionType conntype) {
		// A null conn is accepted only for CONNECTION_FULL. That type clears neither connection,
		// so it removes the device only if the device already holds none.
		if(conn == null && conntype != ConnectionType.CONNECTION_FULL) {
			return false;
		}
		// Looks the device up by did first, then by devid.
		FplayDevice device = GetDeviceByID(did);
		if (device == null) {
			Log.d(TAG, FTAG+"Error device to remove , it is not in list");
			device = GetDeviceByDevid(devid);
			if(device == null) 
				return false;
		}
		
		if (conntype == ConnectionType.CONNECTION_TYPE_NEAR) {
			// When the near conn belongs to a different device, it is cleared from the first
			// device that holds it. The method then returns false without notifying any listener.
			if (device.getFnconnection() != conn) {
				Log.d(TAG, FTAG+"Remove the connection is not belong to this device");
				if (DevicesList != null) {
					for (Iterator<FplayDevice> iterator = DevicesList.iterator();iterator.hasNext();) {
						FplayDevice dev = iterator.next();
						if (dev.getFnconnection() == conn) {
							dev.setFnconnection(null);
							Log.d(TAG, "remove the connection which belongs to :"+dev.name);
							break;
						}
					}
				}
				return false;
			} else {
				if (device.setFnconnection(null) == false) {
					return false;
				}
			}
		} else if(conntype == ConnectionType.CONNECTION_TYPE_REMOTE) {
			if (device.setFrconnection(null) == false) {
				return false;
			}
		}
		
		// The device is dropped and released only when both connections are gone. device is then
		// null, so listeners receive null for a fully removed device and the device itself
		// otherwise.
		if(device.getFnconnection() == null && device.getFrconnection() == null) {
			RemDeviceFromList(device);
			device.release();
			device=null;
		}
		Log.d(TAG, FTAG+"Remove device-->"+devid + " dname="+dname+"type:"+getTypeString(conntype));
		Log.d("xwk_test", "remove device:"+did);
		if (mListeners != null) {
			for (OnFplayDeviceMng l : mListeners) { 
				l.OnFplayDeviceUpdate(did,conntype,false,device); 
			}
		}
		return true;
	}
	public String getTypeString(ConnectionType conntype){
		String name = "unknow"; 
		if (conntype == ConnectionType.CONNECTION_TYPE_NEAR) {
			name = "near";
		} else if(conntype == ConnectionType.CONNECTION_TYPE_REMOTE) {
			name = "remote";
		}
		return name;
	}
	@Override
	public boolean OnFplayConnCreated(Object conn, long did, long uid, String devid,String name, ConnectionType conntype) {
		if(conn == null) {
			Log.d(TAG, FTAG+"Error create conn is null");
			return false;
		}
		FplayDevice device = GetDeviceByID(did);
		if (device == null) {
			Log.d(TAG, FTAG+"New device-->"+"devid:"+devid +" dname="+ name + " type:"+getTypeString(conntype));
			device = new FplayDevice(did,uid,devid,name);
			
			if (conntype == ConnectionType.CONNECTION_TYPE_NEAR) {
				if (device.setFnconnection((IHTNearConn)conn) == false) {
					return false;
				}
			} else if(conntype == ConnectionType.CONNECTION_TYPE_REMOTE) {
				if (device.setFrconnection((IHTRemoteNetwork)conn) == false) {
					return false;
				}
			}
			
			AddDeviceToList(device);
		} else {
			if (conntype == ConnectionType.CONNECTION_TYPE_NEAR) {
				if (device.setFnconnection((IHTNearConn)conn) == false) {
					return false;
				}
			} else if(conntype == ConnectionType.CONNECTION_TYPE_REMOTE) {
				if (device.setFrconnection((IHTRemoteNetwork)conn) == false) {
					return false;
				}
			}
		}
		Log.d(TAG, FTAG+"Update device-->"+"devid:"+devid +" dname="+name + " type:"+getTypeString(conntype));
		for (OnFplayDeviceMng l : mListeners) { 
			Log.d(TAG, FTAG+l.toString());
			l.OnFplayDeviceUpdate(did,conntype,true,device); 
		}
		return true;
	}
	/**
	 * Only devices in the list at this moment get the listener. Devices added later do not.
	 */
	public void registerMsgListener(OnFplayDevice l) {
		List<FplayDevice> devices = FplayDeviceMng.getInstance().getDevicesList();
		for (FplayDevice device : devices) {
			device.registerMsgListener(l);
		}
	} 

	public void removeMsgListener(OnFplayDevice l) {
		List<FplayDevice> devices = FplayDeviceMng.getInstance().getDevicesList();
		for (FplayDevice device : devices) {
			device.removeMsgListener(l);
		}
	}
	public void printDeviceList() {
		int isize = DevicesList.size();
		Log.d(TAG, FTAG + "device list size:"+DevicesList.size());
		for(int i = 0; i < isize; i++) {
			FplayDevice device = DevicesList.get(i);
			Log.d(TAG, FTAG + " did" + device.getDid() 
					+ " uid:"+device.getUid()
					+ " devid:"+device.getDevid()
					+ " dname:"+device.getName()
					+ "\n hasremote:" + device.getFrconnection()
					+ "\n hasnear:" + device.getFnconnection()
					+ "\n playlist:" + device.getPlayList().getSonglistSize()
					+ "\n status:" + device.fdstatus.toString()
				);
		}
	}
	/**
	 * Returns false only when a device with this did is in a group (gid > 0) and is not the
	 * master. An unknown did returns true.
	 */
	public boolean CanPushSong(long did){
		for(int i=0; i<DevicesList.size();i++) {
			if(DevicesList.get(i).getDid() == did
					&& DevicesList.get(i).getGid() > 0 
					&& !DevicesList.get(i).isMasterDevice()){
				
				return false;
			}
		}
		
		return true;
    }
	
	/**
	 * Returns true when a device with this did has a positive gid.
	 */
	public boolean isGroupDevice(long did){
		for(int i=0; i<DevicesList.size();i++) {
			if(DevicesList.get(i).getDid() == did && DevicesList.get(i).getGid() > 0 ){
				return true;
			}
		}
		
		return false;
    }
	
	public synchronized FplayDevice getDeviceByDid(long did){
		for(int i = 0; i < DevicesList.size();i++){
			if(DevicesList.get(i).getDid() == did){
				return DevicesList.get(i);
			}		
		}
		return null;
	}
	
	/**
	 * 网络连接变化时通知所有设备
	 */
	class  NetworkConnectChangedReceiver extends BroadcastReceiver { 
		 @Override
         public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            	for (Iterator<FplayDevice> iterator = DevicesList.iterator();iterator.hasNext();) {
					FplayDevice dev = iterator.next();
					dev.setWifiStateChange(true);
				}
            }
		 } 
	}
	
	/**
	 * Compares each devid with the BSSID of the connected Wi-Fi using case-sensitive equals,
	 * unlike GetDeviceByDevid. Requires the Context stored by init.
	 */
	public FplayDevice getDirectDevice(){
		String mac = getConnectedWifiMacAddress(mContext);
		FplayDevice dev = null;
		Log.d(TAG, "direct mac is :" +mac);
		for(int i = 0; i< DevicesList.size(); i++) {
			if(DevicesList.get(i).devid.equals(mac)) {
				dev = DevicesList.get(i);
				return dev;
			} 
		}
		
		return dev;
	}
	
	/**
	 * Returns the connected BSSID only if it also appears in the latest scan results; otherwise
	 * bssid keeps its initial value. Any exception, for example from a null BSSID, is swallowed,
	 * and bssid is left as it was.
	 */
	public String getConnectedWifiMacAddress(Context context){
		String bssid = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null){
			List<ScanResult> wifiList = wifiManager.getScanResults();
			WifiInfo info = wifiManager.getConnectionInfo();
			if(wifiList != null && info != null) {
				try {
					for(int i=0;i<wifiList.size() ; i++) {
						ScanResult result = wifiList.get(i);
						if(info.getBSSID().equals(result.BSSID)) {
							bssid = result.BSSID;
						}
					}
				} catch (Exception e) {
				}
			}
			}
		return bssid;
	}
}
