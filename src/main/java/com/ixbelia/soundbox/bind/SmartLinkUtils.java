/*
 * Runs one-key Wi-Fi provisioning through the OmniCfgSender library as one BaseConfigUtils
 * strategy. startNetConfig sets the library's solution and device mode, then prepares the sender.
 * The sender is built once, with a MainActivity context, and then started. Before the SSID and
 * password are sent, every saved network except the current one is disabled. Their IDs stay in
 * listDisableId until release stops probing, tears down the sender and enables them again, so
 * release has to follow a started run to give the saved networks back. Library timing thresholds
 * are copied from defaults into static settings at construction.
 */
package com.ixbelia.soundbox.bind;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.seltalin.omisupport.contants.DefaultThreshold;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgSender;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

public class SmartLinkUtils extends BaseConfigUtils {
    private static final String TAG = "NetConfigUtils";

    /**
     * Must be a MainActivity: initOmniConfig and release cast it to one for OmniCfgSender.
     */
    private Context mContext;

    /**
     * Network IDs that disableApInfo turned off; release turns them back on through enableApInfo.
     */
    private ArrayList<Integer> listDisableId;

    /**
     * Null until the first initOmniConfig and again after release, which lets the next start build
     * a fresh sender.
     */
    private OmniCfgSender omniCfgSender;

    private WifiManager wifiManager;

    /**
     * Last unquoted SSID seen by checkConnectWifi, used to notice a change of network between
     * runs.
     */
    private String preNetSsid;

    private String preNetPass;

    private Handler mHandler;

    SmartLinkUtils(Context context, NetConfigUtils netconfigutils) {
        mContext = context;
        listDisableId = new ArrayList<Integer>();
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Thresholds go into the library's static Constants.Threshold, so they are shared by
        // everything in the process that reads them.
        initThreshold();
    }

    @Override
    public void initNetConfig(Context context, NetConfigUtils netconfigutils) {

    }

    @Override
    public boolean startNetConfig(String ssid, String password) {
        // Set before initOmniConfig so they are already in place when the sender is created or
        // reinitialised.
        OmniSetting.setSelectedSolution(1);
        OmniSetting.setDeviceMode(3);
        initOmniConfig();
        // A null password is sent as an empty string; the call returns true even if initOmniConfig
        // only showed a toast.
        if (null == password) {
            password = "";
        }
        omniCfgSender.oneKeyConfiguration(ssid, password);
        return true;
    }

    private void initOmniConfig() {
        //初始化
        if (omniCfgSender == null) {
            // The first call builds the sender with this object's WifiCallBack; later calls keep
            // it and only call initJmDNS on it.
            omniCfgSender = new OmniCfgSender((MainActivity) mContext, new WifiCallBack());
        } else {
            omniCfgSender.initJmDNS();
        }

        String currSsid = "";
        if (!wifiManager.isWifiEnabled()) {
            ToastSNS.show(mContext, "Wifi is not enabled");
        } else if (wifiManager.getConnectionInfo().getSSID().equals("0x") && !OmniSetting.isOnlySupportApMode()) {
            ToastSNS.show(mContext, mContext.getString(R.string.please_connection_wifi));
        } else {
            currSsid = wifiManager.getConnectionInfo().getSSID();
            currSsid = trimDoubleQuote(currSsid);
            // Order matters: checkConnectWifi runs before the thread starts, and other saved
            // networks are disabled last, leaving only the current one enabled.
            initAfterResume();
            disableApInfo(currSsid);
        }
    }

    private void initAfterResume() {
        checkConnectWifi();
        startSenderThread();
    }

    public void checkConnectWifi() {
        String curNetSsid = wifiManager.getConnectionInfo().getSSID();
        curNetSsid = trimDoubleQuote(curNetSsid);
        // With no previous SSID (first run) the current one is just recorded. Example: preNetSsid
        // "Home", now "Office": preNetPass is cleared, changeJmDnsLocalHost runs, and preNetSsid
        // becomes "Office". omniCfgSender must exist whenever the SSID has changed.
        if (preNetSsid != null && !preNetSsid.isEmpty()) {
            if (!curNetSsid.equals(preNetSsid)) {
                preNetPass = "";
                Log.e(TAG, "运行了changeJmDnsLocalHost");
                omniCfgSender.changeJmDnsLocalHost();
            }
        }
        preNetSsid = curNetSsid;
    }

    private void startSenderThread() {
        if (omniCfgSender != null) {
            omniCfgSender.startThread();//启动线程
        }
    }

    private void disableApInfo(String currSsid) {
        // Only IDs from the latest call are kept, since the list is cleared first.
        listDisableId.clear();
        List<WifiConfiguration> listConfig = wifiManager.getConfiguredNetworks();
        if (listConfig != null) {
            // Example: saved "Home" and "Guest" while on Home: only Guest's ID is recorded and
            // disabled. A null list from getConfiguredNetworks disables nothing.
            for (WifiConfiguration configuration : listConfig) {
                String netSsid = trimDoubleQuote(configuration.SSID);
                if (!netSsid.equals(currSsid)) {
                    listDisableId.add(configuration.networkId);
                    wifiManager.disableNetwork(configuration.networkId);
                }
            }
        }
    }

    private void enableApInfo() {
        wifiManager= (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        for (int netId: listDisableId) {
            // Passing false leaves the other networks as they are; the list is not cleared here
            // but on the next disableApInfo.
            wifiManager.enableNetwork(netId, false);
        }
    }

    /**
     * Strips one pair of enclosing double quotes, as WifiManager reports SSIDs quoted: "\"Home\""
     * becomes Home, while Home is returned unchanged. str must not be null.
     */
    private String trimDoubleQuote(String str) {
        if (str.startsWith("\"") && str.endsWith("\"")) {
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    @Override
    public void notifyConfigResult() {

    }

    @Override
    public void release() {
        mHandler = null;
        Log.d(TAG, "time 1" + System.currentTimeMillis());
        // Teardown order: probing stops first, then the sender releases its network ID,
        // unregisters from the activity and ends its thread, and last the disabled networks are
        // enabled, which runs even with no sender. The time logs mark each stage.
        stopProbing(false);
        Log.d(TAG, "time 2" + System.currentTimeMillis());
        if (omniCfgSender!=null){
            omniCfgSender.clearNetworkId();
            omniCfgSender.unRegister((MainActivity) mContext);
            //销毁线程
            omniCfgSender.stopThread();
            // Dropping the sender makes the next initOmniConfig create a new one instead of
            // reusing this one.
            omniCfgSender = null;
        }
        Log.d(TAG, "time 3" + System.currentTimeMillis());
        enableApInfo();
        Log.d(TAG, "time 4 " + System.currentTimeMillis());
    }

    /**
     * Passed to OmniCfgSender as its callback; each method here has an empty body, so sender
     * events change nothing in this class.
     */
    class WifiCallBack implements IWifiSenderCallback {

        @Override
        public void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> listDevice) {

        }

        @Override
        public void onSetWifiInfoSuccess() {

        }

        @Override
        public void onAuthDevicePassSuccess() {

        }

        @Override
        public void onAuthDevicePassFailed(boolean checkCount) {

        }

        @Override
        public void onSetDevicePassSuccess() {

        }

        @Override
        public void onGetDeviceAddressSuccess(String server) {

        }

        @Override
        public void onGetDeviceAddressFailed() {

        }

        @Override
        public void onGetDeviceStatusSuccess(String status) {

        }

        @Override
        public void onGetDeviceStatusFailed() {

        }

        @Override
        public void onApplyWifiConfigFailed() {

        }

        @Override
        public void onShowApplyFailMessage(int mPosition, String failMsg) {

        }

        @Override
        public void onApplyWifiConfigSuccess() {

        }

        @Override
        public void onGetProbeInfoFailed() {

        }

        @Override
        public void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> listDevice) {

        }

        @Override
        public void onConfigAllDevicesSuccess() {

        }

        @Override
        public void onConfigAllDevicesFailed(String deviceMac) {

        }

        @Override
        public void onConfigDeviceSuccess(OmniCfgReceiver receiver) {

        }

        @Override
        public void onChangeDevicePassSuccess() {

        }

        @Override
        public void onChangeDevicePassFailed() {

        }

        @Override
        public void onSetChangePassSuccess() {

        }

        @Override
        public void onSetNonceSuccess(int nonce, boolean bNeedZigbeeReset) {

        }
    }

    /**
     * Does nothing before the sender exists or after release.
     */
    public void stopProbing(boolean timeout) {
        if (null != omniCfgSender) {
            omniCfgSender.stopProbing(timeout);
        }
    }

    /**
     * Copies each default from DefaultThreshold into the matching static setting, the last one
     * through getHIBIRD_TIME.
     */
    private void initThreshold() {
        DefaultThreshold defaultThreshold = new DefaultThreshold();
        Constants.Threshold.setSearchDeviceTime(defaultThreshold.getSearchDeviceTime());
        Constants.Threshold.setGetDeviceIpTime(defaultThreshold.getGetDeviceIpTime());
        Constants.Threshold.setTotalApplyTime(defaultThreshold.getTotalApplyTime());
        Constants.Threshold.setScreenOffTimeout(defaultThreshold.getScreenOffTimeout());
        Constants.Threshold.setCmdDataLength(defaultThreshold.getCmdDataLength());
        Constants.Threshold.setApplyRetryCount(defaultThreshold.getApplyRetryCount());
        Constants.Threshold.setProbeMinIntervalTime(defaultThreshold.getProbeMinIntervalTime());
        Constants.Threshold.setApplyMinIntervalTime(defaultThreshold.getApplyMinIntervalTime());
        Constants.Threshold.setProbeDevicePeriod(defaultThreshold.getProbeDevicePeriod());
        Constants.Threshold.setServiceDiscoverPeriod(defaultThreshold.getServiceDiscoverPeriod());
        Constants.Threshold.setUpdateTimeoutPeriod(defaultThreshold.getUpdateTimeoutPeriod());
        Constants.Threshold.setWaitDeviceResponse(defaultThreshold.getWaitDeviceResponse());
        Constants.Threshold.setConnectOnlyApModeTime(defaultThreshold.getConnectOnlyApModeTime());
        Constants.Threshold.setObtainIpWaitTime(defaultThreshold.getObtainIpWaitTime());
        Constants.Threshold.setHybridDelayTime(defaultThreshold.getHIBIRD_TIME());
    }
}
