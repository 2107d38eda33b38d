/*
 * Walks the user through getting a speaker device onto Wi‑Fi and then binding it to the signed-in
 * account, switching panels of one layout as the steps advance. initView creates MyHandler, and
 * initData reads the saved config mode and gives that handler to NetConfigUtils. From then on,
 * button clicks, NetConfigUtils and the device's own callbacks all post messages to MyHandler,
 * which updates mCurBindProgress and calls showBindProgress to redraw. In mode 0 the phone first
 * joins a chosen hotspot through CreateWifiInfoAndConn and then sends router credentials. Once a
 * device arrives via MSG_UPDATE_DEVICE, the confirm button asks it to bind, and the token it
 * replies with goes to IHTAPIUserDeviceAdd. onDestroy clears the handler and config helper, so
 * callbacks after that point are dropped.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.conn.near.IHTNearConn;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.OnFplayDevice;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.IHTAPIUserDeviceAdd;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.bind.NetConfigUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.WhewView;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.WifiConnUtils;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Implements OnFplayDevice so the device registered in tryAddMyDevice can deliver its replies to
 * onFplayDeviceMsg. All other state changes go through MyHandler, which is created in initView on
 * the thread running the fragment's view callbacks.
 */
public class BindFragment extends BaseFragment implements OnFplayDevice {

    private static final String TAG = "BindFragment";
    /**
     * Values for mCurBindProgress, read by showBindProgress. INIT_STATUS and NET_CONFIG have no
     * case there, so setting either one changes no panel by itself.
     */
    private static final int BINDING = 1;
    private static final int BIND_FAILD = 2;
    private static final int BIND_SUCCESS = 3;
    private static final int ALREADY_BIND = 4;
    private static final int INIT_STATUS = -1;
    private static final int NET_CONFIG = -2;
    private static final int START_BINDING = 0;

    /**
     * What codes for MyHandler. Several of them, such as MSG_UPDATE_DEVICE, TIMER_COUNT_DONW and
     * MESSAGE_CHECK_DIRECT, are handled here but never posted by this class; the handler is also
     * given to NetConfigUtils in initData, which can post to it.
     */
    private static final int MESSAGE_DEVICE_PAIR_TIMEOUT = 0; // 一对一配对超时
    public static final int MESSAGE_DEVICE_PAIR_SUCCESS = 10; // 一对一配对成功
    public static final int MESSAGE_DEVICE_PAIR_FAILED = 9; // 一对一配对失败
    public static final int MESSAGE_CONNECTION_MESSAGE = 11; // 连接消息
    public static final int MSG_UPDATE_DEVICE = 5;
    public static final int TIMER_COUNT_DONW = 1;
    public static final int MESSAGE_DEVICE_UPDATE_TIP_INFO = 6;

    public static final int UPDATE_LIST_TIMEOUT = 0;

    private TextView tvBindWifi, tvTimer, tvMsg, tvConfigTips;
    private RelativeLayout rlWave, rlWaitBind, rlBindMsg, rlWifiUnconn, rlBindSuccess;
    private TextView tvBinding;
    private TextView tvBindTips;// 绑定提示文字
    private TextView tvBindTip;
    private EditText etWifiPwd;
    private TextView etWifiSSID;
    private WhewView ivSearch;
    private LinearLayout llDevMsg, llBind;
    private TextView tvDevMac, tvDevIP;
    private Button btnBindConfirm;
    private MyHandler mHandler;
    private Dialog waitConnDialog;
    private ImageButton ibtnShowPwd;
    public boolean isPwdShowing;
    private boolean isConnWifi;
    private ProgressBar pbWaitWifi;
    private TextView tvWifiStatus, tvRefresh, tvResult;

    /**
     * Set by changeToWifiPage and cleared by changeToHotsportPage; in mode 0 it decides whether
     * the bind button joins a hotspot or starts network configuration.
     */
    private boolean hasNetConnected;// 当前wifi已连接到热点，可以直接配网

    /**
     * Seconds shown by the countdown: TIMER_COUNT_DONW copies it from arg1, and showBindProgress
     * sets 20 when binding starts and 0 in the other states.
     */
    int mTimeRemain;
    private ArrayList<String> mSsidList;
    private XSharedParamManager mSharparam;
    private Button btnBind;
    /**
     * Router credentials taken from the main form; MESSAGE_DO_NET_CONFIG sends these stored values
     * again on a retry.
     */
    private String mWifiSSID, mWifiPass, curNetSsid, curNetSsid1;
    /**
     * Credentials entered in the dialog from showWifiConfigDialog; used when MESSAGE_DO_WIFI_CONN
     * arrives with arg1 set to 1.
     */
    protected String mBoxSSID;
    protected String mBoxPWD;
    /**
     * Set when a mode 0 connection attempt starts; MESSAGE_NOTIF_WIFI_CHANGE is ignored until this
     * is true.
     */
    private boolean wificonnecting;
    /**
     * Latest scan results saved by getSsidList; showWifiConndDialog reads each network's security
     * from it and refuses to connect while it is null or empty.
     */
    private List<ScanResult> mWifiList;
    /**
     * SSID the phone was last told to join; compared with the current network after the connect
     * timeout, on Wi‑Fi change notices and before network configuration.
     */
    private String targetSSID;
    /**
     * 1 means the main form's SSID field and 0 means the Wi‑Fi config dialog; this decides which
     * fields the SSID picker fills and which SSID the wait dialog names.
     */
    private int mCurEdit;// 标记当前正在编辑的是输入框
    /**
     * Loaded from preferences in initData. Mode 0 runs the hotspot flow, mode 1 first shows a tip
     * dialog, and mode 2 keeps the SSID field from opening the picker.
     */
    private int mNetConfigMode;// 配网方式
    private NetConfigUtils configUtils;
    /**
     * Reset to 0 when the user taps refresh.
     */
    public int mTimeOutCount;

    private WifiInfo info;
    private WifiManager wifiManager;
    private XSharedParamManager params;

    /**
     * Current step of the flow; showBindProgress draws it and the cancel button checks it against
     * BINDING.
     */
    private int mCurBindProgress;
    /**
     * mCurDevice is the device reported by MSG_UPDATE_DEVICE and shown on screen; mDevice is the
     * one tryAddMyDevice sent the bind request to, and it receives the retry.
     */
    private FplayDevice mCurDevice;
    private FplayDevice mDevice;
    private static final int MESSAGE_RESTART_BIND_DEVICE = 291;
    public static final int MESSAGE_NOTIF_WIFI_CHANGE = 292;
    public static final int MESSAGE_CHECK_DIRECT = 293;
    private static final int MESSAGE_DO_NET_CONFIG = 294;
    /**
     * Also used as a case value in showBindProgress, where it dismisses the wait dialog and
     * redraws as START_BINDING.
     */
    private static final int MESSAGE_ENTER_BIND = 12;


    /**
     * Equal to MESSAGE_DEVICE_PAIR_TIMEOUT, so removeMessages with either constant, or with 0,
     * cancels a queued pair timeout as well.
     */
    private static final int MESSAGE_REFRESH_WIFI_STATUS = 0;
    public static final int MESSAGE_HIDE_WAIT_DIALOG = 4;
    public static final int MESSAGE_DO_WIFI_CONN = 8;
    public static final int MESSAGE_WIFI_CONN_TIMEOUT = 3;
    private static final int MESSAGE_SHOW_WAIT_DIALOG = 7;
    public static final int MESSAGE_UPDATE_WIFI_INFO = 2;
    /**
     * Views of the most recent Wi‑Fi config dialog; the SSID picker writes into them when mCurEdit
     * is 0, and they keep pointing at that dialog after it closes.
     */
    private TextView dtvSSID;
    private EditText detPwd;

    public BindFragment() {
        isStartAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null root, the layout's own root LayoutParams are not resolved against container.
        return inflater.inflate(R.layout.fragement_bind, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // initView must run first: initData fills views and passes mHandler, created in initView,
        // to NetConfigUtils.
        initView(view);
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initView(View v) {
        // An existing handler is kept so messages already queued on it still arrive; release sets
        // it back to null on destroy.
        if (mHandler == null) {
            mHandler = new MyHandler();
        }
        ImageButton ibtnBack = (ImageButton) v.findViewById(R.id.ibtn_back);
        TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
        llBind = (LinearLayout) v.findViewById(R.id.ll_blind);
        etWifiSSID = (TextView) v.findViewById(R.id.et_wifi_ssid);
        etWifiPwd = (EditText) v.findViewById(R.id.et_wifi_pwd);
        ibtnShowPwd = (ImageButton) v.findViewById(R.id.ibtn_show_pwd);

        btnBind = (Button) v.findViewById(R.id.btn_oneKeyBind);
        ivSearch = (WhewView) v.findViewById(R.id.iv_whewView);
        rlWaitBind = (RelativeLayout) v.findViewById(R.id.rl_wait_bind);
        tvBindWifi = (TextView) v.findViewById(R.id.tv_cur_wifi);
        tvTimer = (TextView) v.findViewById(R.id.tv_timer);
        tvMsg = (TextView) v.findViewById(R.id.tv_hint);
        tvConfigTips = (TextView) v.findViewById(R.id.tv_config_tips);
        rlWave = (RelativeLayout) v.findViewById(R.id.rl_wave);
        tvBinding = (TextView) v.findViewById(R.id.tv_binding);
        llDevMsg = (LinearLayout) v.findViewById(R.id.ll_dev_msg);
        tvDevIP = (TextView) v.findViewById(R.id.tv_devIP);
        tvDevMac = (TextView) v.findViewById(R.id.tv_devMAC);
        tvBindTip = (TextView) v.findViewById(R.id.tv_bind_tips);
        ImageButton mStop = (ImageButton) v.findViewById(R.id.iv_cancle);
        rlBindMsg = (RelativeLayout) v.findViewById(R.id.rl_bind_msg);
        tvBindTips = (TextView) v.findViewById(R.id.tv_tips);
        btnBindConfirm = (Button) v.findViewById(R.id.btn_bind_confirm);
        rlWifiUnconn = (RelativeLayout) v.findViewById(R.id.rl_wifi_unconnect);
        tvRefresh = (TextView) v.findViewById(R.id.tv_refresh);
        tvWifiStatus = (TextView) v.findViewById(R.id.tv_wifi_status);
        pbWaitWifi = (ProgressBar) v.findViewById(R.id.pb_wifi_status);
        tvResult = (TextView) v.findViewById(R.id.tv_bind_result);
        rlBindSuccess = (RelativeLayout) v.findViewById(R.id.rl_bind_success);
        // One listener serves every clickable view and dispatches on the view id.
        OnNormalClickListener clickListener = new OnNormalClickListener();
        ibtnShowPwd.requestFocus();
        etWifiSSID.setOnClickListener(clickListener);
        ibtnShowPwd.setOnClickListener(clickListener);
        mStop.setOnClickListener(clickListener);
        tvRefresh.setOnClickListener(clickListener);
        btnBind.setOnClickListener(clickListener);
        btnBindConfirm.setOnClickListener(clickListener);
        ibtnBack.setOnClickListener(clickListener);
        tvTitle.setText(R.string.add_speaker);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the device from calling onFplayDeviceMsg after the views that its messages update
        // are gone.
        if (mCurDevice != null) {
            mCurDevice.removeMsgListener(BindFragment.this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 释放资源
     */

    @Override
    public void onDestroy() {
        // release clears the config helper and the handler before the event is posted. The integer
        // 4369 is what reaches EventBus subscribers.
        super.onDestroy();
        release();
        EventBus.getDefault().post(4369);
    }

    @Override
    public void onLeave() {
        super.onLeave();
    }

    /**
     * The device must be known to FplayDeviceMng and have a near connection. If it has none, a
     * toast shows and after 6 s the pair-timeout message leaves the screen. Otherwise, unless the
     * account already holds it, the device is asked to bind, with a 10 s timeout and one retry
     * after 5 s. Its reply comes back through onFplayDeviceMsg.
     */
    private void tryAddMyDevice(String deviceMac) {
        IHTNearConn lanConn = null;

        Log.d(TAG, "bind dev mac " + deviceMac);
        FplayDevice device = FplayDeviceMng.getInstance()
                .GetDeviceByDevid(deviceMac);
        if (device != null) {
            lanConn = device.getFnconnection();
        }

        if (lanConn == null) {
            ToastSNS.show(getActivity(), getActivity().getResources().getString(R.string.device_not_find_in_local_net));
            mHandler.sendEmptyMessageDelayed(MESSAGE_DEVICE_PAIR_TIMEOUT, 6000);
            return;
        }
        // hasPairedMyself checks the account's device list, not the device's reported owner as
        // hasBind does.
        if (!hasPairedMyself(deviceMac)) {
            mCurBindProgress = BINDING;
            // This redraw has to come before the timeout is posted: the BINDING case removes
            // what-0 messages, so swapping the order would cancel the 10 s timeout straight away.
            showBindProgress();

            device.registerMsgListener(this);
            mHandler.sendEmptyMessageDelayed(MESSAGE_DEVICE_PAIR_TIMEOUT,
                    10 * 1000);
            LogUtils.i(BindFragment.class, "cmdRequestBind");
            mDevice = device;
            device.cmdRequestBind();
            // Only one retry is queued. MESSAGE_CONNECTION_MESSAGE removes it once the device
            // answers, and the retry handler does not schedule another.
            mHandler.sendEmptyMessageDelayed(MESSAGE_RESTART_BIND_DEVICE,
                    5 * 1000);
        } else {
            ToastSNS.show(getActivity(), getActivity().getString(R.string.device_has_been_binded));
        }
    }

    /**
     * 保存wifi信息并开始配网
     */

    public void doNetConifg() {

        etWifiPwd.clearFocus();
        etWifiSSID.clearFocus();

        mWifiSSID = etWifiSSID.getText().toString().trim();
        mWifiPass = etWifiPwd.getText().toString().trim();
        mWifiSSID = trimDoubleQuote(mWifiSSID);
        mSharparam.saveWifiStatus(mWifiSSID, mWifiPass);
        configUtils.doNetConfig(mWifiSSID, mWifiPass);
    }

    /**
     * 用户重新登录
     */
    private void startLogin() {
        // Used when adding the device reports "not authorized", so the account check runs again.
        IHTAPIUserCheck check = new IHTAPIUserCheck(getActivity());
        check.startSearch();
    }

    /**
     * A non-negative ID means this account already lists a device with this devid; a negative
     * value means it does not.
     */
    private boolean hasPairedMyself(String devMac) {
        long ret = IHTUserMng.getInstance().getUserDeviceID(devMac);
        return ret >= 0;
    }


    /**
     * Shows and hides the panels of the layout to match mCurBindProgress. States without a case
     * leave the screen as it is, and every case that finishes binding also cancels queued what-0
     * messages.
     */
    private void showBindProgress() {

        switch (mCurBindProgress) {
            // The device has joined the network: the device details and the confirm panel are
            // shown, and btn_bind_confirm moves on to tryAddMyDevice.
            case START_BINDING: {
                mTimeRemain = 0;
                ivSearch.stop();
                ivSearch.clearAnimation();
                ivSearch.setVisibility(View.GONE);
                rlWave.setVisibility(View.GONE);
                Log.d(TAG, "Wave gone line 885");
                llDevMsg.setVisibility(View.VISIBLE);
                rlBindMsg.setVisibility(View.VISIBLE);
                if (mCurDevice != null) {
                    tvBindWifi.setText(mCurDevice.getName() + ": " + getResources().getString(R.string.netconfig_success));
                    IHTNearConn localConn = mCurDevice.getFnconnection();
                    String ip;
                    // Without a near connection yet, the "getting" text stands in for the IP
                    // address.
                    if (localConn != null) {
                        ip = localConn.getServerIp();
                    } else {
                        ip = getString(R.string.getting);
                    }
                    String de, ipString, macString;
                    de = getString(R.string.de);
                    ipString = getString(R.string.ip_address);
                    macString = getString(R.string.mac_address);

                    tvDevIP.setText(mCurDevice.getName() + de + ipString + ip);
                    tvDevMac.setText(mCurDevice.getName() + de + macString + mCurDevice.getDevid());

                    String tips;
                    // A return of 0 from isZh selects the first template, anything else the
                    // English one. Both take the device name and then the user name, in that
                    // order, for the two %s.
                    if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0) {
                        tips = "点击'绑定'按钮进入下一步\n将设备'%s'和您的账户' %s '进行关联\n以便您的账户可以完全的操作设备";
                    } else {
                        tips = "Click'Bind'to proceed,\n The device %s will be related to your Acccount '%s'\n For further total control";
                    }
                    String userName = IHTUserMng.getInstance().getUserName();
                    String deviceName = mCurDevice.getName();
                    tips = String.format(tips, deviceName, userName);
                    tvBindTip.setText(tips);
                } else {
                    Log.d(TAG, "get devcic failed");
                }
                break;
            }
            case BINDING:
                Log.d(TAG, "BINDING");
                // Relies on mCurDevice being set. This state is entered only from
                // tryAddMyDevice, which btn_bind_confirm calls after a null check.
                mTimeRemain = 20;
                ivSearch.start();

                String bindTips;
                if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0) {
                    bindTips = "正在将'%s'和您的账户' %s '进行绑定 \n 请耐心等待";
                } else {
                    bindTips = "Bind %s with your Acccount '%s'\n Please waitting";
                }
                String userName = IHTUserMng.getInstance().getUserName();
                String deviceName = mCurDevice.getName();
                bindTips = String.format(bindTips, deviceName, userName);
                tvBindWifi.setVisibility(View.GONE);
                tvBinding.setText(bindTips);
                tvBinding.setVisibility(View.VISIBLE);
                llDevMsg.setVisibility(View.GONE);
                ivSearch.setVisibility(View.VISIBLE);
                rlBindMsg.setVisibility(View.GONE);
                rlWaitBind.setVisibility(View.VISIBLE);
                Log.d(TAG, "Wave show line 901");
                rlWave.setVisibility(View.VISIBLE);
                tvTimer.setText("");
                tvMsg.setText(R.string.binding);

                // Clears any queued what-0 message, which is both MESSAGE_DEVICE_PAIR_TIMEOUT and
                // MESSAGE_REFRESH_WIFI_STATUS.
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                }


                break;
            case BIND_FAILD:
                Log.d(TAG, "BIND_FAILD");
                ivSearch.stop();
                tvBinding.setVisibility(View.GONE);
                llDevMsg.setVisibility(View.GONE);
                ivSearch.setVisibility(View.GONE);
                ivSearch.clearAnimation();
                tvMsg.setText(R.string.bind_fail);
                mTimeRemain = 0;
                // Cancelling the pair timeout keeps the failure text visible; otherwise the
                // timeout's back press would close the screen.
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(MESSAGE_HIDE_WAIT_DIALOG);
                }
                break;
            case BIND_SUCCESS:
                Log.d(TAG, "BIND_SUCCESS");
                ivSearch.stop();
                tvBindWifi.setVisibility(View.VISIBLE);
                tvBinding.setVisibility(View.GONE);
                ivSearch.clearAnimation();
                llDevMsg.setVisibility(View.VISIBLE);
                ivSearch.setVisibility(View.GONE);
                rlBindMsg.setVisibility(View.GONE);
                rlWave.setVisibility(View.GONE);
                Log.d(TAG, "Wave gone line 911");
                tvBindTip.setText(R.string.bind_success_tips);

                rlBindSuccess.setVisibility(View.VISIBLE);
                tvResult.setText(R.string.bind_success);
                // Asks for the account's device list again once the bind succeeds.
                updateUserDevice();
                mTimeRemain = 0;
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(MESSAGE_HIDE_WAIT_DIALOG);
                }

                break;
            // Shows the same device details as START_BINDING but skips the confirm panel and goes
            // straight to the result panel with the already-bound text.
            case ALREADY_BIND:
                Log.d(TAG, "ALREADY_BIND");
                if (mCurDevice != null) {
                    String ip;
                    tvBindWifi.setText(mCurDevice.getName() + ": " + getResources().getString(R.string.netconfig_success));
                    IHTNearConn localConn = mCurDevice.getFnconnection();
                    ip = getString(R.string.getting);
                    if (localConn != null) {
                        ip = localConn.getServerIp();
                    }
                    String de, ipString, macString;
                    de = getString(R.string.de);
                    ipString = getString(R.string.ip_address);
                    macString = getString(R.string.mac_address);

                    tvDevIP.setText(mCurDevice.getName() + de + ipString + ip);
                    tvDevMac.setText(mCurDevice.getName() + de + macString + mCurDevice.getDevid());

                } else {
                    Log.d(TAG, "get devcic failed");
                }
                ivSearch.stop();
                ivSearch.clearAnimation();
                ivSearch.setVisibility(View.GONE);
                Log.d(TAG, "Wave gone line 928");
                rlWave.setVisibility(View.GONE);
                rlBindMsg.setVisibility(View.GONE);
                llDevMsg.setVisibility(View.VISIBLE);
                rlBindSuccess.setVisibility(View.VISIBLE);
                tvResult.setText(R.string.speaker_has_been_binded);
                if (mHandler != null) {
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(MESSAGE_HIDE_WAIT_DIALOG);
                }
                break;
            case MESSAGE_ENTER_BIND:
                if (waitConnDialog != null) {
                    waitConnDialog.dismiss();
                }
                Log.d(TAG, "resetPager line 491");
                // The recursive call runs exactly once because the state has already changed to
                // START_BINDING.
                mCurBindProgress = START_BINDING;
                this.showBindProgress();
                break;
        }
    }

    /**
     * 打开绑定是更新用户设备列表
     */
    private void updateUserDevice() {
        IHTAPIUserDeviceGet get = new IHTAPIUserDeviceGet(getActivity());
        get.startSearch();
    }

    /**
     * Called once the phone is on the target hotspot: the form is cleared for router credentials,
     * and setting hasNetConnected makes the next bind tap run network configuration.
     */
    private void changeToWifiPage() {
        etWifiSSID.setText("");
        etWifiPwd.setText("");
        hasNetConnected = true;
        tvConfigTips.setText(R.string.direct_connect_wifi);
        btnBind.setText(getActivity().getResources().getString(R.string.direct_net_config));
    }

    /**
     * Reverses changeToWifiPage, so the next bind tap tries to join the hotspot again.
     */
    private void changeToHotsportPage() {
        tvConfigTips.setText(R.string.direct_config_tips);
        btnBind.setText(R.string.conn_hotspot);
        etWifiPwd.setText("");
        etWifiSSID.setText("");
        hasNetConnected = false;
    }


    /**
     * 是否绑定过
     */
    public boolean  hasBind(String deviceMac) {
        FplayDevice device = FplayDeviceMng.getInstance()
                .GetDeviceByDevid(deviceMac);
        long uId = IHTUserMng.getInstance()
                .getUserId();
        try {
            long devUid = device.getUid();
            if (device == null) {
                return false;
            } else if (devUid <= 0) {
                return false;
            } else if (uId == devUid && IHTUserMng.getInstance().getUserDeviceById(device.getDid()) == null) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            return false;
        }
    }

    /**
     * "Online" here only means MSG_UPDATE_DEVICE has supplied a device.
     */
    private boolean isDeviceOnline() {
        return mCurDevice != null;
    }

    /**
     * 弹出连接中dialog
     *
     */
    private void showWifiConnectingDialog() {
        waitConnDialog = new Dialog(getActivity(), R.style.draw_dialog);
        waitConnDialog.setContentView(R.layout.dialog_waitting_conn);
        waitConnDialog.setCanceledOnTouchOutside(false);
        TextView tvName = (TextView) waitConnDialog.findViewById(R.id.tv_name);
        String cw = getString(R.string.connecting_wifi), pw = getString(R.string.please_waiting);
        if (mCurEdit == 1) {
            tvName.setText(cw + mWifiSSID + "\r\n        " + pw);
        } else {
            tvName.setText(cw + mBoxSSID + "\r\n         " + pw);
        }

        isConnWifi = true;
        waitConnDialog.show();
    }

    /**
     * 隐藏连接中的dialog，并显示连接的结果
     */
    private void hideWifiConnectionDialog() {
        // Only mode 0 checks the result: if the current network is not targetSSID, including when
        // there is none, the failure is shown, the fragment is left and the system Wi‑Fi picker
        // opens.
        if (mNetConfigMode == 0) {
            String cw = WifiConnUtils.getCurrentWifi(getActivity());
            LogUtils.d(BindFragment.class, "targetSSID:" + targetSSID + "currentwifi:" + cw);
            if (cw == null || !cw.equals(targetSSID)) {

                tvMsg.setText(R.string.conn_failed);
                tvBindWifi.setText(R.string.connection_failed);
                ToastSNS.show(getActivity(),getString(R.string.connection_failed));
                onBackPressed();
                Intent intent = new Intent();
                intent.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
                startActivity(intent);
            }
        }

        // The dialog is dismissed whether the connection worked or not.
        if (waitConnDialog != null) {
            waitConnDialog.dismiss();
        }
    }

    /**
     * 连接wifi
     *
     * @param ssid 要连接的wifi
     * @param pwd  wifi密码
     */
    private void showWifiConndDialog(String ssid, String pwd) {
        int capability = 1;
        if (mWifiList != null && mWifiList.size() > 0) {
            for (ScanResult result : mWifiList) {
                if (trimDoubleQuote(result.SSID).equalsIgnoreCase(ssid)) {
                    if (result.capabilities.contains("WPA")) {
                        capability = 3;
                    } else if (result.capabilities.contains("WEP")) {
                        capability = 2;
                    } else {
                        capability = 1;
                    }
                    break;
                }
            }
        } else {
            // With no scan results there is nothing to match against, so no connection is tried
            // and no wait dialog or timeout starts.
            ToastSNS.show(getActivity(), R.string.There_has_no_wifi_near);
            return;
        }
        if (pwd == null || pwd.trim().isEmpty()) {
            capability = 1;
        }
        CreateWifiInfoAndConn(ssid, pwd, capability);
        // The dialog is shown through the handler, and the old timeout is removed before the new
        // one is posted, so repeated attempts leave only one 12 s timeout pending.
        mHandler.sendEmptyMessage(MESSAGE_SHOW_WAIT_DIALOG);

        mHandler.removeMessages(MESSAGE_WIFI_CONN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MESSAGE_WIFI_CONN_TIMEOUT, 12 * 1000);

    }

    /**
     * 连接wifi
     *
     * @param Type     1：none 2:WEP 3:WPA
     */
    public void CreateWifiInfoAndConn(String SSID, String Password, int Type) {
        WifiManager mWifiManager = (WifiManager) getActivity()
                .getSystemService(Context.WIFI_SERVICE);
        boolean isExist = false;
        WifiConfiguration config = new WifiConfiguration();
        /** 清空wifi连接设置 */
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        WifiConfiguration tempConfig = null;
        for (WifiConfiguration existingConfig : existingConfigs) {
            // Saved configurations hold the SSID wrapped in quotes, so the comparison uses the
            // quoted form.
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {


                tempConfig = existingConfig;
                // These fields are assigned by reference, so the set calls further down change the
                // same BitSet objects taken from the saved configuration.
                config.allowedAuthAlgorithms = tempConfig.allowedAuthAlgorithms;
                config.allowedGroupCiphers = tempConfig.allowedGroupCiphers;
                config.allowedPairwiseCiphers = tempConfig.allowedPairwiseCiphers;
                config.allowedProtocols = tempConfig.allowedProtocols;
                config.allowedKeyManagement = tempConfig.allowedKeyManagement;
                isExist = true;

                Log.d(TAG, "wifi config " + existingConfig.toString());
                break;
            }
        }
        config.SSID = "\"" + SSID + "\"";
        Log.d(TAG, "Going to connect wifi:" + config.SSID
                + "type: " + Type);
        if (tempConfig != null) {
            Log.d(TAG, "remove network id");
            mWifiManager.removeNetwork(tempConfig.networkId);
        }
        if (Type == 1) // WIFICIPHER_NOPASS
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (Type == 2) // WIFICIPHER_WEP
        {
            config.hiddenSSID = true;
            // A key in double quotes is treated as ASCII text rather than hex; the same applies to
            // preSharedKey below.
            config.wepKeys[0] = "\"" + Password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        if (Type == 3) // WIFICIPHER_WPA
        {
            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;

            // A new network gets the full list of WPA and RSN protocols and TKIP/CCMP ciphers. A
            // reused one keeps its saved sets and only has WPA_PSK added.
            if (!isExist) {
                Log.d(TAG, "user personal ");
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.TKIP);
                config.allowedPairwiseCiphers
                        .set(WifiConfiguration.PairwiseCipher.CCMP);
                config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            } else {
                Log.d(TAG, "user defalut ");
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }


            config.status = WifiConfiguration.Status.ENABLED;

        }

        // addNetwork returns the new network ID, or -1 if the system refuses the configuration;
        // enableNetwork then receives that value unchanged.
        int netid = mWifiManager.addNetwork(config);
        // Passing true also disables the other saved networks, so the phone tries this one.
        mWifiManager.enableNetwork(netid, true);

    }

    /**
     * @param token 启动添加设备
     */
    private void startUserDeviceAdd(String token) {
        LogUtils.i(BindFragment.class, "start add device    " + token);
        IHTAPIUserDeviceAdd userDevAdd = new IHTAPIUserDeviceAdd(getActivity(), token);
        userDevAdd.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIUserDeviceAdd s = (IHTAPIUserDeviceAdd) searcher;
                if (s.isSuccess()) {
                    // ---------- 绑定成功 ----------
                    if (mHandler != null) {
                        // Cancelling the 10 s pair timeout keeps its back press from closing the
                        // success screen.
                        mHandler.removeMessages(MESSAGE_DEVICE_PAIR_TIMEOUT);
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_DEVICE_PAIR_SUCCESS;
                        msg.obj = s.getDeviceId();
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // ---------- 其它原因 ----------
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_DEVICE_PAIR_FAILED;
                        if (s.isNotAuthorized()) {
                            // This literal must match the string MESSAGE_DEVICE_PAIR_FAILED checks
                            // for, since that check is what sends the user to login.
                            msg.obj = "not authorized";

                        } else {
                            msg.obj = s.getMsgString();
                        }
                        mHandler.sendMessage(msg);
                    }
                }
            }
        });
        userDevAdd.startSearch();
    }

    /**
     * 连接消息处理
     *
     * @param msgBody
     */
    private void handConnectionMessage(String msgBody, long did) {
        LogUtils.i(BindFragment.class, "msgBody === " + msgBody);
        try {

            JSONObject jsonObj = new JSONObject(msgBody);
            int msgAction = jsonObj.getInt("action");
            if (msgAction == 804) {
                String token = jsonObj.getString("token");
                // An empty token is reported as a bind failure rather than being sent to the
                // account service.
                if (null != token && token.length() > 0) {
                    startUserDeviceAdd(token);
                } else {
                    // ---------- 消息中没有token值 ----------
                    if (null != mHandler) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MESSAGE_DEVICE_PAIR_FAILED;
                        msg.obj = getString(R.string.device_can_not_provide_token);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断当前wifi是否是给定的 wifi
     */
    public boolean isGivenWifiConned(String ssid) {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getConnectionInfo() != null) {
            return trimDoubleQuote(wifiManager.getConnectionInfo().getSSID()).equalsIgnoreCase(ssid);
        }
        return false;
    }

    /**
     * 初始化配网方式
     */

    private void initData() {
        // The preference manager is created only once and then reused, including by doNetConifg
        // and the SSID picker.
        if (mSharparam == null) {
            mSharparam = new XSharedParamManager(getActivity());
        }
        mNetConfigMode = mSharparam.getNetConigMode();
        // initNetConfig runs before configUtils exists, so nothing it calls may touch configUtils.
        initNetConfig();
        configUtils = new NetConfigUtils(getActivity(), mNetConfigMode, mHandler);
    }

    /**
     * 初始 配网界面
     */
    private void initNetConfig() {
        mCurBindProgress = INIT_STATUS;
        switch (mNetConfigMode) {

            case 0:
                tvConfigTips.setText(R.string.direct_config_tips);
                btnBind.setText(R.string.conn_hotspot);
                break;
            case 1:

                String title = getActivity().getString(R.string.soundmode);
                String tips = getActivity().getString(R.string.please_put_the_phone_close_to_the_box_then_click_ok);
                showTipDailog(title, tips);
                break;
            case 2:
                btnBind.setText(R.string.one_key_bind);
                tvConfigTips.setText(R.string.smartlink_config_tips);
                break;
        }
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        if (mNetConfigMode != 0) {
            refreshWifiStatus();
            // Warns when Wi‑Fi is off or the reported SSID is "0x", but the form is still filled
            // from whatever refreshWifiStatus read.
            if (!wifiManager.isWifiEnabled() || wifiManager.getConnectionInfo().getSSID().equals("0x")) {
                ToastSNS.show(getActivity(), getActivity().getString(R.string.wifi_is_not_available));
            }
        } else {
            pbWaitWifi.setVisibility(View.GONE);
            rlWaitBind.setVisibility(View.GONE);
            rlWifiUnconn.setVisibility(View.GONE);
            llBind.setVisibility(View.VISIBLE);
            etWifiSSID.setText(R.string.select_wifi);
        }
    }

    /**
     * 检查wifi以及配网进度
     */
    private void refreshWifiStatus() {
        Log.d(TAG, "refreswifiStatus");
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_REFRESH_WIFI_STATUS);
        }


        if (mCurBindProgress == INIT_STATUS) {
            pbWaitWifi.setVisibility(View.GONE);
            rlWaitBind.setVisibility(View.GONE);
            rlWifiUnconn.setVisibility(View.GONE);
            llBind.setVisibility(View.VISIBLE);
        }
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        info = wifiManager.getConnectionInfo();

        mWifiSSID = info.getSSID();
        // A leading quote means getSSID wrapped the name, so both ends are dropped: a quoted Home
        // becomes Home.
        if (mWifiSSID.charAt(0) == '"') {
            mWifiSSID = mWifiSSID.substring(1, mWifiSSID.length() - 1);
        }
        etWifiSSID.setText(mWifiSSID);
        mWifiPass = mSharparam.getWifiPassBySSID(mWifiSSID);
        etWifiPwd.setText(mWifiPass);
        Log.d(TAG, "show View");
    }

    /**
     * Only in mode 0 does confirming also open the system Wi‑Fi settings, so the user can join the
     * speaker's hotspot by hand.
     */
    private void showTipDailog(String title, String tips) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(tips);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mNetConfigMode == 0) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    getActivity().startActivity(intent);

                }

            }
        });
        builder.create().show();
    }

    /**
     * 展示wifi配置的dialog
     */
    private void showWifiConfigDialog() {
        final Dialog mWifiConfigDialg = new Dialog(getActivity(), R.style.draw_dialog);
        mWifiConfigDialg.setContentView(R.layout.dialog_wifi_config);
        dtvSSID = (TextView) mWifiConfigDialg.findViewById(R.id.tv_ssid);
        detPwd = (EditText) mWifiConfigDialg.findViewById(R.id.et_pwd);
        Button btnConfirm = (Button) mWifiConfigDialg.findViewById(R.id.btn_confirm);
        Button btnCancel = (Button) mWifiConfigDialg.findViewById(R.id.btn_concel);
        dtvSSID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSsidChooseDialog();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();

                    mBoxSSID = dtvSSID.getText().toString().trim();
                    mBoxPWD = detPwd.getText().toString().trim();
                    mBoxSSID = trimDoubleQuote(mBoxSSID);
                    msg.what = MESSAGE_DO_WIFI_CONN;
                    msg.arg1 = 1;
                    mHandler.sendMessage(msg);
                }
                mWifiConfigDialg.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWifiConfigDialg.dismiss();
            }
        });
        mCurEdit = 0;
        mWifiConfigDialg.show();


    }

    /**
     * 展示选择wifi的dialog
     */
    public void showSsidChooseDialog() {
        mSsidList = new ArrayList<String>();
        getSsidList(mSsidList);
        if (mSsidList.size() > 0) {
            final Dialog wifiSelectDialog = new Dialog(getActivity(), R.style.draw_dialog);
            wifiSelectDialog.setContentView(R.layout.dialog_single_selector);
            TextView title = (TextView) wifiSelectDialog.findViewById(R.id.tv_title);
            ListView lvSsid = (ListView) wifiSelectDialog.findViewById(R.id.lv_list);
            ImageView ivClose = (ImageView) wifiSelectDialog.findViewById(R.id.iv_close);
            if (mCurEdit == 1) {
                title.setText(R.string.wifi_Hotdot_SSID);
            } else {
                title.setText(R.string.Speaker_Hotdot_SSID);
            }

            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wifiSelectDialog.dismiss();
                }
            });
            lvSsid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // mSsidList is replaced on every open, and the adapter and click listener read
                    // the field, so the positions match the list shown.
                    if (mCurEdit == 1) {
                        mWifiSSID = mSsidList.get(position);
                        etWifiSSID.setText(mWifiSSID);
                        etWifiPwd.setText(mSharparam.getWifiPassBySSID(mWifiSSID));
                    } else {
                        mBoxSSID = mSsidList.get(position);

                        if (dtvSSID != null) {
                            dtvSSID.setText(mBoxSSID);
                            detPwd.setText(mSharparam.getWifiPassBySSID(mBoxSSID));
                        }

                    }
                    wifiSelectDialog.dismiss();
                }
            });
            lvSsid.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = View.inflate(getActivity(), R.layout.simple_textview, null);
                    TextView tvName = (TextView) view.findViewById(R.id.tv_name);
                    tvName.setText(mSsidList.get(position));
                    return view;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public Object getItem(int position) {
                    return mSsidList.get(position);
                }

                @Override
                public int getCount() {
                    return mSsidList.size();
                }
            });
            wifiSelectDialog.show();

        } else {
            ToastSNS.show(getActivity(),R.string.wifi_scan_failed);
        }

    }

    /**
     * 获取所搜索到wifi名称列表
     *
     * @param ssidList
     */
    private void getSsidList(List<String> ssidList) {
        List<String> list = new ArrayList<String>();
        WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        manager.startScan();
        mWifiList = manager.getScanResults();
        for (ScanResult result : mWifiList) {
            if (result.SSID.isEmpty()) {
                list.add(trimDoubleQuote(result.BSSID));
            } else {
                list.add(trimDoubleQuote(result.SSID));
            }
            Log.d(TAG, "ssid :" + result.SSID + "capabilities" + result.capabilities);
        }
        ssidList.addAll(list);
    }

    /**
     * Removes exactly one pair of surrounding quotes, only when both ends have one: a quoted Home
     * becomes Home, while a name with only a leading quote is left unchanged.
     */
    private String trimDoubleQuote(String ssid) {
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * 释放资源
     */
    private void release() {
        Thread realseThread = new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "relsea time 1" + System.currentTimeMillis());
                if (configUtils != null) {
                    configUtils.release();
                    configUtils = null;
                }
                Log.d(TAG, "relsea time 2" + System.currentTimeMillis());
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler = null;
                }

            }
        });
        realseThread.run();
    }

    /**
     * Every state change is handled here, on the thread that created the handler.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_DEVICE_PAIR_TIMEOUT:
                    // Used both by the 10 s bind timeout and by the 6 s delay after a device is
                    // not found on the local network; either way the screen is left.
                    getMainActivity().onBackPressed();
                    break;
                case TIMER_COUNT_DONW:
                    // arg1 is a count in seconds, shown as mm:ss. For example, 75 gives minute 1
                    // and second 15, shown as "01:15"; 600 gives "10:00", since minutes of 10 or
                    // more are not padded.
                    mTimeRemain = msg.arg1;
                    int minute = mTimeRemain / 60;
                    int second = mTimeRemain % 60;
                    String time = "";
                    if (minute < 10) {
                        time = "0" + minute;
                    } else {
                        time = time + minute;
                    }
                    time = time + ":";
                    if (second < 10) {
                        time = time + "0" + second;
                    } else {
                        time = time + second;
                    }
                    tvTimer.setText(time);
                    break;
                case MESSAGE_DEVICE_PAIR_SUCCESS:

                    mCurBindProgress = BIND_SUCCESS;
                    showBindProgress();

                    break;
                case MESSAGE_CONNECTION_MESSAGE:
                    Log.d(TAG, "handler mesg >>>>>>");
                    // arg1 holds the sender's did cast to int by onFplayDeviceMsg.
                    handConnectionMessage((String) msg.obj, msg.arg1);
                    removeMessages(MESSAGE_CONNECTION_MESSAGE);
                    // The device has answered, so the queued bind retry is dropped.
                    removeMessages(MESSAGE_RESTART_BIND_DEVICE);
                    break;
                case MESSAGE_DEVICE_PAIR_FAILED:
                    mCurBindProgress = BIND_FAILD;
                    String failMsg = (String) msg.obj;
                    // In the "not authorized" case the state is set to BIND_FAILD but the screen
                    // is not redrawn; the user is sent to log in again instead.
                    if (failMsg != null && failMsg.equals("not authorized")) {
                        ToastSNS.show(getActivity(), getActivity().getResources().getString(R.string.user_not_authorized));
                        startLogin();
                        return;
                    }
                    showBindProgress();
                    break;
                case MESSAGE_UPDATE_WIFI_INFO:
                    // Modes other than 0 refill the form from the current network; mode 0 only
                    // updates the current-Wi‑Fi label.
                    if(mNetConfigMode!=0){
                        Log.d(TAG, "refresh wifi line 475");
                        refreshWifiStatus();
                    }else {
                        String name = WifiConnUtils.getCurrentWifiName(getActivity());
                        tvBindWifi.setText(getString(R.string.current_wifi) + name);
                    }

                    break;
                case MESSAGE_DEVICE_UPDATE_TIP_INFO:
                    // Swaps the input form for the waiting panel with the wave animation and the
                    // current network's name.
                    llBind.setVisibility(View.GONE);
                    rlBindSuccess.setVisibility(View.GONE);
                    rlWaitBind.setVisibility(View.VISIBLE);
                    Log.d(TAG, "wave show line 450");
                    rlWave.setVisibility(View.VISIBLE);
                    String curWifi = WifiConnUtils.getCurrentWifiName(getActivity());
                    tvMsg.setText(R.string.cancel);
                    tvBindWifi.setText(getString(R.string.current_wifi) + curWifi);
                    ivSearch.start();
                    String tips = (String) msg.obj;
                    break;
                case MESSAGE_SHOW_WAIT_DIALOG:
                    showWifiConnectingDialog();
                    break;
                case MESSAGE_HIDE_WAIT_DIALOG:
                    if (waitConnDialog != null) {
                        waitConnDialog.dismiss();
                    }
                    break;
                case MESSAGE_WIFI_CONN_TIMEOUT:
                    // hideWifiConnectionDialog judges the connection. In mode 0 an extra timeout
                    // toast shows if the phone never reached the Wi‑Fi page.
                    hideWifiConnectionDialog();
                    if (mNetConfigMode == 0) {
                        if (!hasNetConnected) {
                            ToastSNS.show(getActivity(), getString(R.string.direct_wifi_timeout));
                        }
                    }
                    break;
                case MSG_UPDATE_DEVICE:
                    // A null device keeps any earlier mCurDevice; configUtils is released because
                    // network configuration is finished once a device has reported in.
                    if (msg.obj != null) {
                        mCurDevice = (FplayDevice) msg.obj;
                        LogUtils.d(BindFragment.class, "UPDATE_DEVICE IS :" + mCurDevice.getDid());
                    } else {
                        LogUtils.d(BindFragment.class, "UPDATE_DEVICE IS NULL");
                    }
                    if (configUtils != null) {
                        configUtils.release();
                        configUtils = null;
                    }
                    if (isDeviceOnline()) {
                        Log.d(TAG, "devid:" + mCurDevice.getDevid());
                        // hasBind decides whether the confirm panel is shown or the already-bound
                        // result.
                        if (hasBind(mCurDevice.getDevid())) {
                            mCurBindProgress = ALREADY_BIND;
                        } else {
                            mCurBindProgress = START_BINDING;
                        }
                        showBindProgress();
                    }
                    break;
                case MESSAGE_RESTART_BIND_DEVICE:
                    if (mCurDevice != null) {
                        LogUtils.i(BindFragment.class, "restart bind");
                        // Sends the bind request again to mDevice, the device tryAddMyDevice asked
                        // first.
                        mDevice.cmdRequestBind();
                    }
                    break;
                case MESSAGE_DO_WIFI_CONN:

                    if (mNetConfigMode == 0) {
                        wificonnecting = true;
                    }
                    String ssid, pwd;
                    // arg1 0 comes from the bind button and reads the main form; arg1 1 comes from
                    // the config dialog and uses the stored box credentials. The password is saved
                    // before any connection attempt.
                    if (msg.arg1 == 0) {
                        mWifiSSID = etWifiSSID.getText().toString().trim();
                        mWifiPass = etWifiPwd.getText().toString().trim();
                        mWifiSSID = trimDoubleQuote(mWifiSSID);
                        ssid = mWifiSSID;
                        pwd = mWifiPass;
                    } else {
                        ssid = mBoxSSID;
                        pwd = mBoxPWD;
                    }
                    mSharparam.saveWifiStatus(ssid, pwd);
                    // If the phone is already on that network, only a toast shows and no
                    // connection or timeout starts.
                    if (!isGivenWifiConned(ssid)) {
                        targetSSID = ssid;
                        showWifiConndDialog(ssid, pwd);
                    } else {
                        ToastSNS.show(getActivity(), R.string.network_connected);
                    }
                    break;
                case MESSAGE_NOTIF_WIFI_CHANGE:
                    // Acts only during a mode 0 attempt and only before the Wi‑Fi page is shown,
                    // so repeated change notices switch the page once.
                    if (mNetConfigMode == 0 && wificonnecting) {
                        if (!hasNetConnected && isGivenWifiConned(targetSSID)) {
                            changeToWifiPage();
                        }
                    }
                    break;
                case MESSAGE_CHECK_DIRECT:
                    // When configUtils reports the credentials were not sent directly, the
                    // device's near connection is removed from the manager and configuration runs
                    // again after 3 s with the stored mWifiSSID and mWifiPass.
                    if (!configUtils.isDirectSend) {
                        ToastSNS.show(getActivity(), "发送失败,正在尝试重发...");

                        FplayDevice device = configUtils.getDirecDevice();
                        if (device != null) {
                            FplayDeviceMng.getInstance().OnFplayConnRemoved(device.getFnconnection(), device.getDid(), device.getUid(),
                                    device.getDevid(), device.getName(), ConnectionType.CONNECTION_TYPE_NEAR);
                        }
                        mHandler.sendEmptyMessageDelayed(MESSAGE_DO_NET_CONFIG, 3000);
                    }
                    break;
                case MESSAGE_DO_NET_CONFIG:
                    configUtils.doNetConfig(mWifiSSID, mWifiPass);
                    break;
            }
        }
    }

    /**
     * Hands the device's message to the handler so parsing and the UI updates that follow run
     * there. The long did is cast to int to fit arg1, and the message is dropped after release.
     */
    @Override
    public void onFplayDeviceMsg(String msg, long fromdid) {
        LogUtils.i(BindFragment.class, "onFplayDeviceMsg   " + msg);
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MESSAGE_CONNECTION_MESSAGE;
            message.obj = msg;
            message.arg1 = (int) fromdid;
            mHandler.sendMessage(message);
        } else {
            Log.d(TAG, "handler is null");
        }
    }

    /**
     * Dispatches every click in the form and result panels by view id.
     */
    class OnNormalClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ibtn_back:
                    getContext().onBackPressed();
                    break;
                case R.id.et_wifi_ssid:
                    Log.d(TAG, "button ssid clicked");
                    // In mode 2 the SSID field does not open the picker.
                    if (mNetConfigMode == 2) {
                        return;
                    }
                    mCurEdit = 1;
                    showSsidChooseDialog();
                    break;
                case R.id.ibtn_show_pwd:
                    // The flag flips on each tap: true applies the masking transformation and
                    // false the plain-text one. Either way the cursor is put back at the end of
                    // the text.
                    isPwdShowing = !isPwdShowing;
                    if (isPwdShowing) {

                        etWifiPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        etWifiPwd.setSelection(etWifiPwd.getText().length());
                    } else {
                        etWifiPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        etWifiPwd.setSelection(etWifiPwd.getText().length());
                    }
                    break;
                case R.id.btn_oneKeyBind:
                    // In mode 0, before the phone is on the hotspot, the tap only connects: if the
                    // chosen SSID is already the current network the Wi‑Fi page opens, otherwise
                    // MESSAGE_DO_WIFI_CONN is queued with arg1 0.
                    if (mNetConfigMode == 0 && !hasNetConnected) {

                        mWifiSSID = etWifiSSID.getText().toString();
                        if (!TextUtils.isEmpty(mWifiSSID)) {
                            if (isGivenWifiConned(mWifiSSID)) {
                                targetSSID = mWifiSSID;
                                changeToWifiPage();
                                ToastSNS.show(getActivity(), R.string.network_connected);
                            } else {
                                Message msg = mHandler.obtainMessage();
                                msg.what = MESSAGE_DO_WIFI_CONN;
                                msg.arg1 = 0;
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            ToastSNS.show(getActivity(),"未选择热点");
                        }
                        return;
                    }
                    // In mode 0 on the Wi‑Fi page, if the phone has since left targetSSID, the
                    // user is warned and sent back to the hotspot page rather than sending
                    // credentials.
                    if (mNetConfigMode == 0 && !isGivenWifiConned(targetSSID)) {
                        showTipDailog(getString(R.string.wornings), getString(R.string.connect_hotspot_failed));
                        changeToHotsportPage();
                        return;
                    }
                    // Modes other than 0, and mode 0 once on the hotspot, reach this point: the
                    // keyboard is hidden and the credentials go to NetConfigUtils.
                    mCurBindProgress = NET_CONFIG;
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etWifiPwd.getWindowToken(), 0);
                    doNetConifg();
                    break;
                case R.id.tv_refresh:
                    mTimeOutCount = 0;
                    tvWifiStatus.setText(R.string.refreshing);
                    pbWaitWifi.setVisibility(View.VISIBLE);
                    mHandler.removeMessages(MESSAGE_REFRESH_WIFI_STATUS);
                    refreshWifiStatus();
                    break;
                case R.id.iv_cancle:
                    // Cancel is ignored while a bind request is in progress, so the wait for the
                    // device's reply is not cut short.
                    if (mCurBindProgress != BINDING) {
                        getContext().onBackPressed();
                    }
                    break;
                case R.id.btn_bind_confirm:
                    // The null check matters because the BINDING case of showBindProgress reads
                    // mCurDevice's name without checking it.
                    if (mCurDevice != null) {
                        LogUtils.i(BindFragment.class, "mCurDevice.getDevid() == " + mCurDevice.getDevid());
                        tryAddMyDevice(mCurDevice.getDevid());
                    }
                    break;
            }
        }
    }
}
