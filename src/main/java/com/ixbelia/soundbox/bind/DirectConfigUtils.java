/*
 * Starts direct network configuration: it looks up an already connected device whose id equals the
 * BSSID of the access point the phone is on, records that device's address and connection stamp in
 * the shared NetConfigUtils, and sends it the target SSID and password. NetConfigUtils is
 * registered as the device's message listener, so the device's reply drives the rest of the flow;
 * the init, notify and release hooks do nothing.
 */
package com.ixbelia.soundbox.bind;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.List;

public class DirectConfigUtils extends BaseConfigUtils {
	private static final String TAG = "NetConfigUtils";
	private NetConfigUtils mUtils;
	private FplayDevice mDirdevice;
	private int ipAddr;
	private String gateway;
	private Context mContext;

	DirectConfigUtils(Context context, NetConfigUtils utils) {
		mUtils = utils;
		mContext = context;
	}

	@Override
	public void initNetConfig(Context context, NetConfigUtils netConfigUtils) {

	}

	@Override
	public boolean startNetConfig(String ssid, String pw) {
		WifiManager wifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		boolean cmdSetted = false;
		// The phone's own IP goes to NetConfigUtils, while the DHCP gateway is converted to dotted
		// form and kept only in this object.
		ipAddr = wifiManager.getConnectionInfo().getIpAddress();
		mUtils.setIpAddr(ipAddr);
		gateway = long2ip(dhcpInfo.gateway);
		String mac = getConnectedWifiMacAddress(mContext);
		LogUtils.i(DirectConfigUtils.class, "mac == " + mac);
		mDirdevice = FplayDeviceMng.getInstance().GetDeviceByDevid(mac);

		if (mDirdevice != null && mDirdevice.getFnconnection() != null) {
			// 注册监听测试设备是否连上
			mUtils.putTimeStamp(mDirdevice.getDevid(), -2);
			String curIp = mDirdevice.getFnconnection().getServerIp();
			// The device's current server IP, not the DHCP gateway, becomes the NetConfigUtils
			// gateway; isMyconfig accepts the device only once it shows a different address.
			mUtils.setGateway(curIp);
			LogUtils.d(DirectConfigUtils.class, "curIp is:" + curIp);
			long curStamp = mDirdevice.getFnconnection().getTimeStamp();
			mUtils.setDirectDeviceId(mDirdevice.getDid());
			FplayDeviceMng.getInstance().putTimeStampForCompare(curIp,
					curStamp);
			mDirdevice.registerMsgListener(mUtils);
			mDirdevice.cmdConfigNetwork(ssid, pw);
			LogUtils.d(DirectConfigUtils.class, "Start direct net Config");
			cmdSetted = true;
		} else {
			LogUtils.d(DirectConfigUtils.class, "device not connected");
			ToastSNS.show(mContext, R.string.device_waiting);
			cmdSetted = false;
		}
		return cmdSetted;
	}

	@Override
	public void notifyConfigResult() {

	}

	@Override
	public void release() {

	}

	public FplayDevice getDirectDevice() {
		return mDirdevice;
	}

	/**
	 * 通过扫描结果，得到当前连接wifi的mac地址
	 */
	public static String getConnectedWifiMacAddress(Context context) {
		// Returns an empty string when the Wi-Fi service, scan list or connection info is missing,
		// or when the connected BSSID is not among the scan results; an exception in the loop
		// keeps what was found so far.
		String macAddress = "";
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return macAddress;
		}
		List<ScanResult> wifiList = wifiManager.getScanResults();
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if (wifiList == null || connectionInfo == null) {
			return macAddress;
		}
		try {
			for (int i = 0; i < wifiList.size(); i++) {
				ScanResult result = wifiList.get(i);
				if (connectionInfo.getBSSID().equals(result.BSSID)) {
					macAddress = result.BSSID;
				}
			}
		} catch (Exception e) {

		}
		return macAddress;
	}
	
	/**
	 * Reads the lowest byte first, so 0x0101A8C0 gives 192.168.1.1.
	 */
	private String long2ip(long ip) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.valueOf((int) (ip & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
		sb.append('.');
		sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
		return sb.toString();
	}
}
