/*
 * Runs a background thread that keeps a WebSocket session open to the remote server for the
 * logged-in user and reports the user's remote devices as they appear and disappear. The thread
 * runs its own Looper, and the Handler created in run() drives all periodic work: polling the
 * user's device list, acting on the last server close code, sending pings and device-ID requests,
 * and expiring devices whose replies are overdue. Incoming JSON goes through notifyMessage. It
 * marks the sender as answered in sendMap and passes connection and message events to the
 * registered listeners. startRun must run first, because it creates sendMap and starts the thread
 * that builds the Handler. stopRun queues the exit message, which closes the socket and quits the
 * loop.
 */
package com.ixbelia.fplay.conn.remote;

import com.ixbelia.fplay.command.MESSAGE;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.conn.OnFplayConnLisnter;
import com.ixbelia.fplay.conn.OnFplayMsgLisnter;
import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.IHTAPIUserDeviceGet;
import com.ixbelia.headend.api.IHTAPIUserLogin;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.utils.ErrHandler;
import com.ixbelia.soundbox.utils.LocalLog;
import com.ixbelia.soundbox.utils.LogUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is touched from several threads: the looper thread, the WebSocket client's callback
 * thread, the EventBus async thread in doEvent, and the short-lived sender threads started by
 * sayHello.
 */
public class IHTRemoteNetwork extends Thread {
    protected static final String FTAG = "IHTRemoteNetwork ";
    private List<OnFplayConnLisnter> mConnListeners = new ArrayList<OnFplayConnLisnter>();
    private List<OnFplayMsgLisnter> mMsgListeners = new ArrayList<OnFplayMsgLisnter>();
    /**
     * Starting at -1 makes the first MESSAGE_KEEP_USER_ALIVE tick already exceed CHECK_PEROID, so
     * a user check runs about 5 s after start.
     */
    private long mLastCheckTime = -1; //上次检测session时间
    /**
     * Fifteen minutes in milliseconds (900000).
     */
    private final static int CHECK_PEROID = 15 * 60 * 1000;
    /**
     * Set true in onOpen and cleared by a remote onClose or by onError; sendMessage refuses to
     * send while it is false, even if a client object exists.
     */
    private boolean mOpened = false;
    private WebSocketClient mWSC = null;
    /**
     * Maps a device id to the time of the first unanswered send to it, or to -1 once the device
     * has replied. It is created in startRun, so sendMessage and notifyMessage need startRun to
     * have been called.
     */
    private Map<Long, Long> sendMap;    //心跳包维护数组

    private FplayDeviceMng deviceMng = null;

    private Context context = null;

    boolean bRun = true;

    private Handler mHandler = null;

    /**
     * Values for Message.what on mHandler; several of these cases reschedule themselves and so act
     * as repeating timers.
     */
    private final static int MESSAGE_CHANGE_RUNSTAT = 0x0100;
    private final static int MESSAGE_QUERY_USERMNG = 0x0101;
    private final static int MESSAGE_EXIT_REMOTE = 0x0102;
    private final static int MESSAGE_MAINTAIN_USER = 0x0103;
    private final static int MESSAGE_REFLASH_DEVICE = 0x0104;
    private final static int MESSAGE_USER_RELOGIN = 0x0105;
    private final static int MESSAGE_STARTUP_WS = 0x0106;
    private final static int MESSAGE_CHECK_CONNECTION = 0x2001;
    private final static int MESSAGE_DO_RELOGIN = 0x7777;
    private final static int MESSAGE_KEEP_USER_ALIVE = 0xdddd;
    private final static int MESSAGE_SAY_HELLO = 0xccccd;
    /**
     * The three codes below are broadcast through FplayDeviceMng.sendBroadcast rather than handled
     * by mHandler.
     */
    protected final static int MESSAGE_NETWORK_DISCONNECTED = 0x1000;
    public final static int MESSAGE_OTHER_USER_LOGIN = 0x1001;
    protected final static int MESSAGE_USER_LOGIN_FAILED = 0x1002;
    /**
     * True while a login request is in flight, so repeated MESSAGE_USER_RELOGIN messages do not
     * start a second request; the login callback clears it.
     */
    private boolean mLogin = false;

    /**
     * Set when the 15-minute period has elapsed and consumed by the next MESSAGE_KEEP_USER_ALIVE
     * tick, which then sends one user check.
     */
    private boolean mRefreshSession;

    /**
     * Integer event value that doEvent reacts to by reconnecting the socket.
     */
    public final static int MESSAGE_REFRESH_CONTENT = 0x1234;

    /**
     * Message that sends a ping frame every 5 s.
     */
    private final static int MESSAGE_PIN = 0xcccc;
    private static final String TAG = "FplayDeviceMng";

    /**
     * Consecutive failed logins; it is reset only by a successful login.
     */
    private int mLoginFailedCount = 0;

    public final static int MESSAGE_USER_RE_LOGIN = 0x8888;

    /**
     * Last close code reported by the server in a remote onClose, read every 3 s by
     * MESSAGE_CHANGE_RUNSTAT; 0 means nothing is pending.
     */
    private int mLastSocketError = 0;

    /**
     * Registers with EventBus so doEvent receives Integer events; stopRun is the matching
     * unregister.
     */
    public IHTRemoteNetwork(Context ctx) {
        context = ctx;
        EventBus.getDefault().register(this);
        setUncaughtExceptionHandler(new ErrHandler());
    }

    /**
     * Duplicate registrations are ignored, so each listener gets every event once.
     */
    public void registerConnListener(OnFplayConnLisnter l) {
        if (!mConnListeners.contains(l)) {
            mConnListeners.add(l);
        }
    }

    public void removeConnListener(OnFplayConnLisnter l) {
        if (mConnListeners.contains(l))
            mConnListeners.remove(l);
    }

    public void registerMsgListener(OnFplayMsgLisnter l) {
        if (!mMsgListeners.contains(l)) {
            mMsgListeners.add(l);
        }
    }

    public void removeMsgListener(OnFplayMsgLisnter l) {
        if (mMsgListeners.contains(l))
            mMsgListeners.remove(l);
    }

    /**
     * sendMap is created before start() because the first MESSAGE_CHECK_CONNECTION tick iterates
     * over it. Registering deviceMng as a connection listener is what delivers the created and
     * removed events to the device manager.
     */
    public void startRun(FplayDeviceMng fplayDeviceMng) {
        deviceMng = fplayDeviceMng;
        sendMap = new ConcurrentHashMap<>();
        registerConnListener(deviceMng);
        start();

    }

    /**
     * mHandler is assigned inside run(), so this needs the thread to have started its loop. The
     * exit message clears the queued periodic work, closes the socket and quits the Looper, which
     * ends run().
     */
    public void stopRun() {
        if (isConnecting()) {
            disconnect();
        }

        removeConnListener(deviceMng);
        deviceMng = null;
        EventBus.getDefault().unregister(this);
        mHandler.sendEmptyMessage(MESSAGE_EXIT_REMOTE);
    }

    /**
     * Logs in with the stored email and password, and only when both are present. On success, or
     * on one of the first two failures in a row, the callback queues MESSAGE_STARTUP_WS to open
     * the socket. Example: the first failure leaves the count at 1 and the second at 2, so both
     * retry; the third sets it to 3 and no socket start is queued.
     */
    private void startLogin() {

        if (!mLogin) {
            Log.d(TAG, "IHTRemoteNetwork -----11111---------->startlogin");
            String lastLoginEmail = IHTPreferencesUser.getInstance().getUserEmail();
            String lastLoginPassword = IHTPreferencesUser.getInstance().getUserPassword();

            if (lastLoginEmail != null && lastLoginPassword != null) {
                IHTAPIUserLogin userLogin = new IHTAPIUserLogin(context, null, lastLoginEmail, null, lastLoginPassword);
                userLogin.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                    @Override
                    public void onIHTCallBegin(IHTAPIBase searcher) {
                    }

                    @Override
                    public void onIHTCallEnd(IHTAPIBase searcher) {
                        final boolean isok = searcher.isSuccess();
                        if (isok) {
                            mHandler.sendEmptyMessage(MESSAGE_STARTUP_WS);
                            mLoginFailedCount = 0;
                        } else {
                            mLoginFailedCount++;
                            if (mLoginFailedCount < 3) {
                                mHandler.sendEmptyMessage(MESSAGE_STARTUP_WS);
                            }
                        }
                        Log.d(TAG, "IHTRemoteNetwork -----11111---------->" + searcher.getMsgString());
                        mLogin = false;
                    }
                });
                userLogin.startSearch(15000, 1);
                // mLogin is set after the request starts and cleared in onIHTCallEnd, which allows
                // one request at a time.
                mLogin = true;
            }

        }

    }

    /**
     * Looper.prepare() must come before the no-argument Handler constructor, which binds the
     * Handler to this thread's Looper; every handleMessage case below runs on this thread.
     */
    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Polled every 3 s. For -1 and 1006 the code is not cleared here, so the
                    // disconnected broadcast repeats on each tick until onOpen or resetMessage
                    // sets it to 0. For 1005 the broadcast is sent at most once, because the code
                    // is reset afterwards. Any other code is ignored.
                    case MESSAGE_CHANGE_RUNSTAT:
                        //1006-关闭没有握手的网络
                        //1000-网络正常关闭
                        LogUtils.i(MainActivity.class, "mLastSocketError == " + mLastSocketError);
                        LogUtils.i(MainActivity.class, "mLastSocketError  MainActivity.isCanLogout  == " + MainActivity.isCanLogout);
                        switch (mLastSocketError) {
                            case -1:
                            case 1006:
                                FplayDeviceMng.getInstance().sendBroadcast(IHTRemoteNetwork.MESSAGE_NETWORK_DISCONNECTED, "网络已经断开");
                                break;
                            case 1005:
                                boolean bActive = IHTUserMng.getInstance().isActiveUser();
                                if (!bActive) {

                                    LocalLog.out().print("1005 用户异地登录");
                                    FplayDeviceMng.getInstance().sendBroadcast(IHTRemoteNetwork.MESSAGE_OTHER_USER_LOGIN, "Find Remote Login Please ReLogin!!");

                                }

                                mLastSocketError = 0;
                                break;
                            default:

                                break;
                        }
                        this.sendEmptyMessageDelayed(MESSAGE_CHANGE_RUNSTAT, 3000);
                        break;
                    // Runs every 5 s. Each device whose onlinetime starts with "20" is announced
                    // to the listeners again on each pass. A null list makes the loop do nothing.
                    case MESSAGE_QUERY_USERMNG:
                        List<MusicUserDevice> mUserDeviceList = IHTUserMng.getInstance().getUserDevices();
                        for (int i = 0; mUserDeviceList != null && i < mUserDeviceList.size(); i++) {
                            MusicUserDevice headendDevice = mUserDeviceList.get(i);
                            Log.d("xwk_test", "IHTRemoteNetwork dev " + headendDevice.id + "Onlinetime is :" + headendDevice.onlinetime);

                            if (headendDevice.onlinetime.startsWith("20")) { //线上模式
                                for (OnFplayConnLisnter l : mConnListeners) {
                                    l.OnFplayConnCreated(
                                            IHTRemoteNetwork.this,
                                            headendDevice.id,
                                            IHTUserMng.getInstance().getUserId(),
                                            headendDevice.devid,
                                            headendDevice.dname,
                                            ConnectionType.CONNECTION_TYPE_REMOTE);
                                }
                            }
                        }

                        this.sendEmptyMessageDelayed(MESSAGE_QUERY_USERMNG, 5000);
                        break;
                    // Quitting the Looper drops any messages still queued, including the ping,
                    // hello, keep-alive and connection-check timers that are not removed by name
                    // here.
                    case MESSAGE_EXIT_REMOTE:
                        removeMessages(MESSAGE_CHANGE_RUNSTAT);
                        removeMessages(MESSAGE_QUERY_USERMNG);
                        removeMessages(MESSAGE_MAINTAIN_USER);
                        removeMessages(MESSAGE_EXIT_REMOTE);

                        Log.d(TAG, "IHTRemoteNetwork Remote Fplay running exiting:");
                        disconnect();
                        Looper.myLooper().quit();
                        break;
                    // Queued once, 5 minutes after start, and not rescheduled.
                    case MESSAGE_MAINTAIN_USER:
                        boolean bActive = IHTUserMng.getInstance().isActiveUser();
                        if (bActive)
                            new IHTAPIUserCheck(context).startSearch();
                        break;
                    case MESSAGE_REFLASH_DEVICE:
                        bActive = IHTUserMng.getInstance().isActiveUser();
                        if (bActive) {
                            new IHTAPIUserDeviceGet(context).startSearch();
                        }
                        break;
                    case MESSAGE_USER_RELOGIN:
                        Log.d(TAG, "IHTRemoteNetwork startlogin---------------->");
                        startLogin();
                        break;
                    // isConnecting() is false only when a network is up and no client is open or
                    // connecting. Otherwise this case re-queues itself every 2 s until a connect
                    // is possible.
                    case MESSAGE_STARTUP_WS:
                        if (!isConnecting()) {
                            connect();
                        } else {
                            this.sendEmptyMessageDelayed(MESSAGE_STARTUP_WS, 2000);
                        }
                        break;
                    // Every 1.5 s, any device with a pending send older than 5 s is reported
                    // removed and dropped from the map. Example: a send at t=0 with no reply is
                    // found past 5000 ms by the scan at t=6.0 s. Iterating a ConcurrentHashMap
                    // lets it.remove() run while the socket thread updates entries.
                    case MESSAGE_CHECK_CONNECTION:
                        Iterator<Map.Entry<Long, Long>> it = sendMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Long, Long> entry = it.next();
                            long lastSendTime = entry.getValue();
                            if (lastSendTime != -1 && (System.currentTimeMillis() - lastSendTime) > 5000 && mHandler != null) {
                                //如果5秒内没有新的心跳包，则刷新列表
                                mHandler.sendEmptyMessage(MESSAGE_REFLASH_DEVICE);
                                FplayDevice devcie = FplayDeviceMng.getInstance().GetDeviceByID(entry.getKey());
                                if (devcie != null) {
                                    for (OnFplayConnLisnter l : mConnListeners) {
                                        l.OnFplayConnRemoved(
                                                this,
                                                devcie.getDid(),
                                                devcie.getUid(),
                                                devcie.getDevid(),
                                                devcie.getName(),
                                                ConnectionType.CONNECTION_TYPE_REMOTE);
                                    }
                                }
                                // reported once; the next send to it starts a new wait
                                it.remove();
                            }
                        }
                        sendEmptyMessageDelayed(MESSAGE_CHECK_CONNECTION, 1500);
                        break;
                    // Queued by notifyMessage when the server reports ACTION_USER_RELOGIN.
                    case MESSAGE_DO_RELOGIN:
                        FplayDeviceMng.getInstance().sendBroadcast(IHTRemoteNetwork.MESSAGE_USER_RE_LOGIN, "Find Remote Login Please ReLogin!!");
                        break;
                    // The ping has no "to" field, so sendMessage cannot parse a device id and
                    // records it in sendMap under id 0.
                    case MESSAGE_PIN:
                        IHTRemoteNetwork.this.sendMessage("{\"action\":3000}");
                        mHandler.sendEmptyMessageDelayed(MESSAGE_PIN, 5000);
                        break;
                    // Ticks every 5 s but sends a user check at most once per CHECK_PEROID; the
                    // first tick always sends one.
                    case MESSAGE_KEEP_USER_ALIVE:
                        if ((System.currentTimeMillis() - mLastCheckTime) > CHECK_PEROID) {
                            mLastCheckTime = System.currentTimeMillis();
                            mRefreshSession = true;
                        }

                        if (context != null && mRefreshSession) {
                            mRefreshSession = false;
                            (new IHTAPIUserCheck(context)).startSearch();
                        }
                        mHandler.sendEmptyMessageDelayed(MESSAGE_KEEP_USER_ALIVE, 1000 * 5);
                        break;
                    // Every 3 s, asks devices that have no remote connection to identify
                    // themselves.
                    case MESSAGE_SAY_HELLO:
                        sayHello();
                        this.sendEmptyMessageDelayed(MESSAGE_SAY_HELLO, 1000 * 3);
                        break;
                }
            }
        };

        mHandler.removeMessages(MESSAGE_CHANGE_RUNSTAT);
        mHandler.removeMessages(MESSAGE_QUERY_USERMNG);
        mHandler.removeMessages(MESSAGE_MAINTAIN_USER);
        mHandler.removeMessages(MESSAGE_EXIT_REMOTE);
        // Timers start staggered: the connection check at once, the device query at 100 ms, the
        // close-code poll at 500 ms, the ping at 1 s, the hello at 2 s, the keep-alive at 5 s and
        // the user maintenance at 5 min. Nothing here opens the socket; in this class it opens
        // only from the login callback, the 1006 retry or doEvent.
        mHandler.sendEmptyMessageDelayed(MESSAGE_QUERY_USERMNG, 100);
        mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_RUNSTAT, 500);
        mHandler.sendEmptyMessageDelayed(MESSAGE_MAINTAIN_USER, 5 * 60 * 1000);

        mHandler.sendEmptyMessage(MESSAGE_CHECK_CONNECTION);
        mHandler.sendEmptyMessageDelayed(MESSAGE_PIN, 1000);
        mHandler.sendEmptyMessageDelayed(MESSAGE_KEEP_USER_ALIVE, 1000 * 5);
        mHandler.sendEmptyMessageDelayed(MESSAGE_SAY_HELLO, 1000 * 2);

        Log.d(TAG, "IHTRemoteNetwork Remote main running ....");
        // Blocks until MESSAGE_EXIT_REMOTE quits the Looper.
        Looper.loop();
        Log.d(TAG, "IHTRemoteNetwork Remote Fplay running exited:");
    }

    /**
     * Clears the pending close code so MESSAGE_CHANGE_RUNSTAT stops repeating its broadcast.
     */
    public void resetMessage() {
        mLastSocketError = 0;
    }

    /**
     * Returns true both when there is no active network and when the client is open or still
     * connecting. Callers read true as "do not connect now".
     */
    private boolean isConnecting() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        //没有连接
        if (ni == null || !ni.isConnectedOrConnecting()) {
            return true;
        } else {
            //正在连接
            if (mWSC != null && (mWSC.isOpen() || mWSC.isConnecting())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a new client only when a session ID is known, sending it as a JSESSIONID cookie.
     * Without one, it pushes the next close-code poll to 500 ms from now and returns. Any
     * exception, for example a malformed server URI, is logged and leaves mWSC unchanged.
     */
    private void connect() {

        try {
            Map<String, String> heads = new HashMap<String, String>();
            String jsessionid = IHTUserMng.getInstance().getJSessionID();
            LogUtils.i(IHTRemoteNetwork.class, "Session == " + (jsessionid == null ? "null" : "<hidden>"));
            // A session stored as the literal string "null" is treated the same as a missing one.
            if ((jsessionid != null) && !"null".equals(jsessionid)) {
                Log.d(TAG, "IHTRemoteNetwork jsessionid is not null");
                heads.put("Cookie", "JSESSIONID=" + jsessionid + ";");
                URI uri = new URI(ConnectionConfig.WS_SERVER);
                Log.d(TAG, "IHTRemoteNetwork WebSocketClient.connect : " + uri);
                // Uses the RFC 6455 draft handshake with the cookie header and a 5000 ms connect
                // timeout.
                WebSocketClient wsc = new WebSocketClient(uri, new Draft_17(), heads, 5000) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        Log.d(TAG, "IHTRemoteNetwork WebSocketClient.onOpen : " + handshake);
                        mLastSocketError = 0;
                        mOpened = true;
                        EventBus.getDefault().post("onLine");

                    }

                    @Override
                    public void onMessage(String msg) {
                        Log.d(TAG, "IHTRemoteNetwork WebSocketClient.onMessage : " + msg);
                        notifyMessage(msg);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.d(TAG, "IHTRemoteNetwork WebSocketClient.onClose : " + code + ", " + reason + ", " + remote);
                        LocalLog.out().print(">>>WebSocketClosed: Reason :" + reason + "Code :" + code + "remote :" + remote);
                        if (remote) {
                            mLastSocketError = code;
                            // This string event is posted for every remote close code, not only
                            // for 1000.
                            EventBus.getDefault().post("code == 1000");
                            if (code == 1005) {
                                Log.d(TAG, "IHTRemoteNetwork error----> 1005");
                                LogUtils.i(IHTRemoteNetwork.class, "IHTRemoteNetwork mLastSocketError   error----> 1005");

                                if (mWSC != null) {
                                    mWSC.close();
                                }
                                mWSC = null;
                            } else if (code == 1006) {
                                Log.d(TAG, "IHTRemoteNetwork error----> 1006");
                                if (mWSC != null) {
                                    mWSC.close();
                                }
                                mWSC = null;
                                // Replaces any pending start with one 2 s from now, so several
                                // closes give a single reconnect attempt.
                                mHandler.removeMessages(MESSAGE_STARTUP_WS);
                                mHandler.sendEmptyMessageDelayed(MESSAGE_STARTUP_WS, 2000);
                            } else if (code == -1) {
                                Log.d(TAG, "IHTRemoteNetwork error connected----> －1");
                                if (mWSC != null) {
                                    mWSC.close();
                                }
                                mWSC = null;
                            } else if (code == 1000) {
                                if (mHandler != null) {
                                    // The active-user check and the reset of mLastSocketError run
                                    // on the looper thread, in the same queue as the
                                    // MESSAGE_CHANGE_RUNSTAT poll. Until this runs, the poll sees
                                    // 1000 and ignores it.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean bActive = IHTUserMng.getInstance().isActiveUser();
                                            if (!bActive) {
                                                FplayDeviceMng.getInstance().sendBroadcast(IHTRemoteNetwork.MESSAGE_OTHER_USER_LOGIN, "Find Remote Login Please ReLogin!!");
                                            }

                                            mLastSocketError = 0;
                                        }
                                    });
                                }
                                EventBus.getDefault().post("code == 1000");
                                Log.d(TAG, "IHTRemoteNetwork error----> 1000");
                                if (mWSC != null) {
                                    mWSC.close();
                                }
                                mWSC = null;
                            }
                            mOpened = false;

                        }
                    }


                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "WebSocketClient.onError : " + e.toString());
                        mOpened = false;
                        LocalLog.out().print(">>>WebSockeError: Reason :" + e.getMessage());
                    }
                };

                try {
                    // Blocks the calling thread, which is the looper thread or the EventBus async
                    // thread, until the handshake succeeds or fails. An interrupt is swallowed.
                    wsc.connectBlocking();
                } catch (InterruptedException e1) {
                }

                // Assigned only after connectBlocking returns, even when the handshake failed, so
                // isOpen and sendMessage see the new client only from this point on.
                mWSC = wsc;
            } else {
                Log.d(TAG, "IHTRemoteNetwork jsessionid is :" + jsessionid);
                mHandler.removeMessages(MESSAGE_CHANGE_RUNSTAT);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_RUNSTAT, 500);
            }


        } catch (Exception e1) {
            Log.e(TAG, ">>>>>>>>>web socket 错误啦");
            e1.printStackTrace();
        }
    }


    /**
     * Closing locally does not clear mOpened or mLastSocketError, because onClose acts only on
     * remote closes.
     */
    private void disconnect() {
        if (mWSC != null) {
            mWSC.close();
            mWSC = null;
        }
    }

    /**
     * Collects the user's devices that deviceMng has no remote connection for and sends each one
     * an ACTION_REQUEST_DEVICEID request. A null device list, a closed socket or an empty result
     * sends nothing. The sends run on a new thread. Each send also starts that device's wait in
     * sendMap, so a device that does not reply within 5 s is reported removed by
     * MESSAGE_CHECK_CONNECTION.
     */
    private void sayHello() {
        final List<Long> queryDid = new ArrayList<>();
        List<MusicUserDevice> list = IHTUserMng.getInstance().getUserDevices();
        if (list == null)
            return;
        if (!isOpen())
            return;
        for (int i = 0; i < list.size(); i++) {
            MusicUserDevice dev = list.get(i);
            if (!deviceMng.hasRemoteConnection(dev.id)) {
                queryDid.add(Long.valueOf(dev.id));
            }
        }
        if (queryDid.size() == 0)
            return;
        Thread thread = new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < queryDid.size(); i++) {
                    try {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("action", MESSAGE.ACTION_REQUEST_DEVICEID);
                        // The "UID:" and "DID:" prefixes are both four characters, which is what
                        // substring(4) strips in notifyMessage and sendMessage.
                        jsonObj.put("from", "UID:" + IHTUserMng.getInstance().getUserId());
                        jsonObj.put("to", "DID:" + queryDid.get(i));
                        String cmdstr = jsonObj.toString();
                        Log.e("xwk_test", "send cmd :" + cmdstr);
                        sendMessage(cmdstr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Runs on the WebSocket callback thread. It expects "action", "to" and "from"; "devid" and
     * "name" are optional and become "" when absent. Example: from "DID:17" and to "UID:5" give
     * did 17 and uid 5. Any parse failure drops the message, and no listener sees it.
     */
    private void notifyMessage(String msg) {
        int did, uid;
        try {
            JSONObject jsonObj = new JSONObject(msg);
            int action = jsonObj.getInt("action");

            String to = jsonObj.getString("to");

            String from = jsonObj.getString("from");
            String devid = jsonObj.optString("devid");
            String dname = jsonObj.optString("name");
            to = to.substring(4);
            did = Integer.parseInt(from.substring(4));
            uid = Integer.parseInt(to);
            //收到设备消息，标记心跳包已回应
            if (sendMap.containsKey((long) did)) {
                sendMap.put((long) did, (long) -1);
            }

            //该消息不是当前用户消息，过滤掉
            if (uid != IHTUserMng.getInstance().getUserId()) {
                return;
            }

            // Device ID and name from the user manager take precedence over those carried in the
            // message.
            String tmpDevid = IHTUserMng.getInstance().getUserDeviceDevidById(did);
            if (tmpDevid != null) {
                devid = tmpDevid;
            }
            String tmpName = IHTUserMng.getInstance().getUserDeviceNameById(did);
            if (tmpName != null) {
                dname = tmpName;
            }
            //0x322：设备上线消息
            if (action == MESSAGE.ACTION_RESPONSE_DEVICEID) {
                mHandler.sendEmptyMessage(MESSAGE_REFLASH_DEVICE);
                Log.d(TAG, "IHTRemoteNetwork Remote client online --> uid:" + uid + " did:" + did);
                for (OnFplayConnLisnter l : mConnListeners) {
                    l.OnFplayConnCreated(
                            this,
                            did,
                            uid,
                            devid,
                            dname,
                            ConnectionType.CONNECTION_TYPE_REMOTE);
                }
                return;
            }
            //0x325：设备下线消息
            else if (action == MESSAGE.ACTION_REQUEST_DISCONNECT) {
                mHandler.sendEmptyMessage(MESSAGE_REFLASH_DEVICE);
                Log.d(TAG, "IHTRemoteNetwork Remote client offline --> uid:" + uid + " did:" + did);
                for (OnFplayConnLisnter l : mConnListeners) {
                    l.OnFplayConnRemoved(
                            this,
                            did,
                            uid,
                            devid,
                            dname,
                            ConnectionType.CONNECTION_TYPE_REMOTE);
                }
                return;
            }
            //0x326:该机台已经处于离线状态
            else if (action == MESSAGE.ACTION_RESPONSE_DISCONNECT) {
                mHandler.sendEmptyMessage(MESSAGE_REFLASH_DEVICE);
                Log.d(TAG, "IHTRemoteNetwork Action 807 Remote client offline --> uid:" + uid + " did:" + did);
                for (OnFplayConnLisnter l : mConnListeners) {
                    l.OnFplayConnRemoved(
                            this,
                            did,
                            uid,
                            devid,
                            dname,
                            ConnectionType.CONNECTION_TYPE_REMOTE);
                }
                return;
            }
            //0x327：用户异地登录
            else if (action == MESSAGE.ACTION_USER_RELOGIN) {
                mHandler.sendEmptyMessage(MESSAGE_DO_RELOGIN);
                Log.d("zzzz", "USER RELOGIN!!!");
            }
        } catch (Exception e) {
            return;
        }

        for (OnFplayMsgLisnter l : mMsgListeners) {
            l.OnFplayConnMsg(uid, did, ConnectionType.CONNECTION_TYPE_REMOTE, msg);
        }
    }

    /**
     * Checks the client's own state, while sendMessage checks the mOpened flag set by the
     * callbacks.
     */
    public boolean isOpen() {
        return mWSC != null && mWSC.isOpen();
    }

    /**
     * Needs a client and mOpened. The target device id is taken from the "to" field after its
     * four-character prefix. When that field is missing or the data is not JSON, the send is
     * recorded under id 0.
     */
    public boolean sendMessage(String data) {
        if (mWSC == null || !mOpened) {
            if (mWSC == null) {
                Log.e(TAG, "web socket is null");
            } else {
                Log.e(TAG, "mOpened false");
            }
            return false;
        }

        Log.i(TAG, "sendData: " + data);
        long did = 0;
        try {
            JSONObject jsonObject = new JSONObject(data);
            did = Long.valueOf(jsonObject.getString("to").substring(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mWSC.send(data);
            // Example: a send at t=0 stores 0, and a second send at t=3000 leaves 0 in place
            // because the entry is not -1. Without a reply, the device expires on the first check
            // after t=5000.
            if (sendMap.containsKey(did)) {
                // An answered device (-1) starts a new wait; one still waiting keeps its first time.
                if (sendMap.get(did) == -1) {
                    sendMap.put(did, System.currentTimeMillis());
                }
            } else {
                sendMap.put(did, System.currentTimeMillis());
            }
        } catch (Exception e) {
            Log.e(TAG, "socket error ");
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Delivered on an EventBus background thread. synchronized makes concurrent refresh events
     * reconnect one at a time. Integer values other than MESSAGE_REFRESH_CONTENT are ignored.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void doEvent(Integer msg) {
        switch (msg) {

            case MESSAGE_REFRESH_CONTENT:
                LogUtils.i(IHTRemoteNetwork.class, "doEvent");
                // Closing first makes the new client replace the old one. connect() then blocks
                // this event thread until the handshake finishes.
                disconnect();
                connect();
                break;
        }
    }
}
