package com.ixbelia.soundbox.bind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置网络工具类<br>
 * 支持直连配网，声波配网，SmartLink配网
 */
public class NetConfigUtils implements OnFplayDevice {
	/**
	 * Values of the constructor's type argument; any other value leaves mConfigUtil null, so
	 * doNetConfig does nothing.
	 */
	private static final int DIRECT_CONFIG_MODE = 0;
	private static final int SMART_LINK_MODE = 2;
	private static final int SOUND_CONFIG_MODE = 1;
	protected static final String TAG = "NetConfigUtils";
	private FplayDevice mDevice;
	private boolean isNetConfiging;
	/**
	 * Device id to last seen connection stamp; filled before configuration starts and updated
	 * whenever hasNewConn accepts a device.
	 */
	private HashMap<String, Long> mStampList;
	private Context mContext;
	private BaseConfigUtils mConfigUtil;
	private int mNetConfigMode;
	private XSharedParamManager mSharparam;
	Handler mHandler;
	private int mTimeRemain;
	private Thread mTimeoutThread;
	/**
	 * 120 one-second ticks, so the timeout message comes about 119 seconds after start.
	 */
	private final int SMART_TIME_OUT_MAX = 120;
	private boolean bThreadRunning;
	/**
	 * Cleared by CheckConfigStatus on success, ending the countdown without a timeout message.
	 */
	private boolean keepAlive;
	public long mDevID;
	protected boolean isConnWifi;
	private int ipAddr;
	public boolean isDirectSend;
	private String gateway;
	public FplayDevice mCurDevice;

	/**
	 * externalHandler接收的消息 0:超时,1:更新剩余时间,2:网络状态变化,5:配网成功,6:开始配网倒计时,
	 * 8:直连配网，盒子已连接路由
	 * 
	 * @param context
	 * @param type
	 * @param externalHandler
	 */
	public NetConfigUtils(Context context, int type, Handler externalHandler) {
		// The connectivity receiver is registered here, so release must be called even if
		// configuration never starts.
		mNetConfigMode = type;
		mContext = context;
		mHandler = externalHandler;
		initConfigUtils();
	}

	private void initConfigUtils() {
		switch (mNetConfigMode) {
		case DIRECT_CONFIG_MODE:
			isConnWifi = true;
			mConfigUtil = new DirectConfigUtils(mContext, NetConfigUtils.this);
			break;
		case SOUND_CONFIG_MODE:
			mConfigUtil = new SoundConfigUtils(mContext);
			break;
		case SMART_LINK_MODE:
			mConfigUtil = new SmartLinkUtils(mContext, NetConfigUtils.this);
			break;
		default:
			break;
		}
		mSharparam = new XSharedParamManager(mContext);
		mStampList = new HashMap<String, Long>();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(networkChangeReceiver, filter);
	}

	public void doNetConfig(String ssid, String pw) {
		if (mConfigUtil != null) {
			// The baseline is saved before the strategy starts so it predates any connection the
			// strategy causes. Only sound and SmartLink modes start the countdown here, and only
			// when their start succeeded; direct mode and failed starts post 293 after 2.5
			// seconds.
			saveTimeStamp();
			if (mSharparam != null) {
				mSharparam.saveWifiStatus(ssid, pw);
			}
			isNetConfiging = true;
			boolean isSuccess = mConfigUtil.startNetConfig(ssid, pw);
			if (mNetConfigMode != DIRECT_CONFIG_MODE && isSuccess) {
				startUpdateTimeoutThread(SMART_TIME_OUT_MAX);
				mHandler.sendEmptyMessage(6);
			} else {
				mHandler.sendEmptyMessageDelayed(293, 2500);
			}

		}
	}

	public void startUpdateTimeoutThread(final int TIMEOUT_TIME) {
		// 立即发出一次更新时间消息
		bThreadRunning = true;
		// A running countdown is ended by zeroing its time and interrupting it, then joined so it
		// has finished before the new one starts.
		if (mTimeoutThread != null) {
			mTimeRemain = 0;
			mTimeoutThread.interrupt();
			try {
				mTimeoutThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mTimeoutThread = null;
		}
		mTimeRemain = TIMEOUT_TIME;
		keepAlive = true;
		mTimeoutThread = new Thread() {
			@Override
			public void run() {
				// Trace for 120: each tick checks status, posts message 1 with 120, 119 and so on
				// down to 2, decrements and sleeps a second; at 1 it posts 0 and stops. An
				// interrupt sets the count to -1 and ends the loop without the timeout message.
				while (mTimeRemain > 0 && keepAlive) {
					try {
						if (mTimeRemain == 1) {
							mHandler.sendEmptyMessage(0);
							break;
						} else {
							CheckConfigStatus();
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							msg.arg1 = mTimeRemain;
							mHandler.sendMessage(msg);
							mTimeRemain--;
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						mTimeRemain = -1;
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		mTimeoutThread.start();
	}

	/** 检测是配网成功 */
	protected void CheckConfigStatus() {
		// hasNewConn runs first and records the device and its new stamp even when direct mode
		// then rejects it via isMyconfig. On success the current tick still posts its progress
		// message and sleeps before the loop sees keepAlive false.
		if (isNetConfiging && hasNewConn()) {
			LogUtils.i(NetConfigUtils.class,
					"mNetConfigMode == 0 == " + (mNetConfigMode == DIRECT_CONFIG_MODE));
			if (mNetConfigMode == DIRECT_CONFIG_MODE && !isMyconfig()) {
				Log.d(TAG, "A new conn  but is not configed by me!!!");
			} else {
				if (mHandler != null) {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = mCurDevice;
					mHandler.sendMessage(msg);
					keepAlive = false; // 中断线程，进入配网成功流程
				} else {
					LogUtils.d(NetConfigUtils.class, ">>>> msg err Handler NULL!!!");

				}
			}

		}
	}

	public void setIpAddr(int ipAddr) {
		this.ipAddr = ipAddr;

	}
	
	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void putTimeStamp(String mac, long stamp) {
		Log.d(TAG, "devid" + mac + "stamp " + stamp);
		mStampList.put(mac, stamp);
	}

	public FplayDevice getDevice() {
		return mDevice;
	}

	/**
	 * Checks only the first device whose id equals mDevID (0 until setDirectDeviceId runs) and
	 * accepts it once its connection's server IP differs from the gateway DirectConfigUtils
	 * stored; the accepted device becomes mDevice.
	 */
	public boolean isMyconfig() {
		// 适用于 直连配网模式
		LogUtils.i(NetConfigUtils.class, "mDevID === 0 " + mDevID);
		List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
		for (FplayDevice device : mDeviceList) {
			if (device.getDid() == mDevID) {
				LogUtils.i(NetConfigUtils.class, "mDevID == " + mDevID);
				if (device.getFnconnection() != null
						&& !device.getFnconnection().getServerIp().equalsIgnoreCase(gateway)) {
					mDevice = device;
					return true;
				}
				Log.d(TAG, "connection not setup yet");
				if (device.getFnconnection() != null) {
					Log.d(TAG, "device ip" + device.getFnconnection().getServerIp() + "gateway" + gateway);
				}
				break;
			}
		}

		return false;
	}

	private int getCurIpaddr() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getIpAddress();
	}

	public boolean hasNewConn() {
		// 适应所有配网模式
		List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
		for (int i = 0; i < mDeviceList.size(); i++) {
			FplayDevice device = mDeviceList.get(i);
			if (device != null) {
				LogUtils.i(NetConfigUtils.class, "device.getDevid() == " + device.getDevid());
				String mac = device.getDevid();
				if (mStampList.containsKey(mac)) {
					long timestamp = mStampList.get(mac);
					if (device.getNearTimeStamp() != timestamp) { // same mac has new connection
						if (device.getFnconnection() != null
								&& !device.getFnconnection().getServerIp().equalsIgnoreCase("192.168.169.1")) {
							// It's not our direct connection
							mCurDevice = device;
							mStampList.put(mac, device.getNearTimeStamp());
							Log.d(TAG, "Device:" + device.getDevid() + "A new timestampfind");
							return true;
						}
						Log.d(TAG, "conn is not setup yet!!!");

					} else {
						Log.d(TAG, "Device:" + device.getDevid() + "time stamp is same: " + timestamp);
					}
				} else {
					Log.d(TAG, "Device:" + device.getDevid() + "A new connection!!");
					if (device.getFnconnection() != null) {
						if (!device.getFnconnection().getServerIp().equalsIgnoreCase("192.168.169.1")) {
							mCurDevice = device;
							mStampList.put(device.getDevid(), device.getNearTimeStamp());
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public void setDirectDeviceId(long devid) {
		mDevID = devid;
	}

	private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectionManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
			if (mHandler != null) {
				mHandler.sendEmptyMessage(2);
				mHandler.sendEmptyMessage(292);
			}
			if (networkInfo == null) {
				if (mNetConfigMode != DIRECT_CONFIG_MODE)
					ToastSNS.show(mContext, R.string.dropping_connections);
			} else {
				if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
					ToastSNS.show(mContext, R.string.Please_connect_wifi);
				} else {
					Log.d(TAG, "A new Wifi Connection");
					if (isConnWifi) {
						if (mHandler != null) {
							mHandler.removeMessages(3);
							mHandler.sendEmptyMessage(4);
						}
					}
				}
			}
		}
	};

	private void saveTimeStamp() {
		if (mStampList == null) {
			mStampList = new HashMap<String, Long>();
		}
		List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
		for (FplayDevice device : mDeviceList) {
			// Devices reporting -1 get no baseline, so hasNewConn treats them as new connections.
			if (device.getNearTimeStamp() != -1) {
				mStampList.put(device.getDevid(), device.getNearTimeStamp());
				LogUtils.d(NetConfigUtils.class,
						"input " + device.getDevid() + " mac :" + device.getNearTimeStamp());
			} else {
				LogUtils.d(NetConfigUtils.class, "get NearTimeStamp is -1");
			}
		}
	}

	private boolean hasRelased = false;

	public void release() {
		// The flag makes later calls do nothing. The countdown is stopped by -1 and an interrupt
		// without joining, and clearing the Handler also drops the delayed 293 and queued ticks.
		if (!hasRelased) {
			hasRelased = true;
			try {
				mContext.unregisterReceiver(networkChangeReceiver);
				networkChangeReceiver = null;
				mContext = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mConfigUtil != null) {
				mConfigUtil.release();
				mConfigUtil = null;
			}
			if (mTimeoutThread != null) {
				mTimeRemain = -1;
				mTimeoutThread.interrupt();
				mTimeoutThread = null;
			}
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
		}
	}

	@Override
	public void onFplayDeviceMsg(String msg, long fromdid) {
		try {
			JSONObject msgObj = new JSONObject(msg);
			// Only action 903 is handled: it posts 8 with arg1 0, starts the countdown and posts
			// 6. A missing action or ssid throws before anything is posted, and the error is only
			// printed.
			int action = msgObj.getInt("action");
			switch (action) {
			case 903:
				String ssid = msgObj.getString("ssid");
				LogUtils.d(NetConfigUtils.class, "ssid is:" + ssid);
				isDirectSend = true;
				Message m = mHandler.obtainMessage();
				m.what = 8;
				m.arg1 = 0;
				mHandler.sendMessage(m);
				startUpdateTimeoutThread(SMART_TIME_OUT_MAX);
				mHandler.sendEmptyMessage(6);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public FplayDevice getDirecDevice() {
		FplayDevice fdevice = null;
		if (mConfigUtil instanceof DirectConfigUtils) {
			fdevice = ((DirectConfigUtils) mConfigUtil).getDirectDevice();
		}
		return fdevice;
	}
}
