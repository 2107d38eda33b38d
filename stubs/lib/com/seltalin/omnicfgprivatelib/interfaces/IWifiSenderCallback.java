// Stand-in for the OmniConfig SmartLink library's com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback.
package com.seltalin.omnicfgprivatelib.interfaces;

import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.util.ArrayList;

/**
 * What an OmniCfgSender reports, on its own thread.
 */
public interface IWifiSenderCallback {
    void onUpdateProbeInfo(ArrayList<OmniCfgReceiver> listDevice);

    void onSetWifiInfoSuccess();

    void onAuthDevicePassSuccess();

    void onAuthDevicePassFailed(boolean checkCount);

    void onSetDevicePassSuccess();

    void onGetDeviceAddressSuccess(String server);

    void onGetDeviceAddressFailed();

    void onGetDeviceStatusSuccess(String status);

    void onGetDeviceStatusFailed();

    void onApplyWifiConfigFailed();

    void onShowApplyFailMessage(int mPosition, String failMsg);

    void onApplyWifiConfigSuccess();

    void onGetProbeInfoFailed();

    void onGetProbeInfoSuccess(ArrayList<OmniCfgReceiver> listDevice);

    void onConfigAllDevicesSuccess();

    void onConfigAllDevicesFailed(String deviceMac);

    void onConfigDeviceSuccess(OmniCfgReceiver receiver);

    void onChangeDevicePassSuccess();

    void onChangeDevicePassFailed();

    void onSetChangePassSuccess();

    void onSetNonceSuccess(int nonce, boolean bNeedZigbeeReset);
}
