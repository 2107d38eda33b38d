/*
 * A worker thread that holds one TCP link to a nearby device and exchanges JSON text framed as
 * "#length#body". startRun adds the device manager as a connection listener and asks every
 * connection listener to accept this link; the thread starts only if all of them agree. run
 * connects, sends a device-info query, then reads frames until a stop, a peer close or a socket
 * error. Each frame either updates this link's identity, stops it, or goes to the message
 * listeners, while outgoing JSON leaves through SendData and sendMessage in the same framing.
 * mRunStat and mKeepAlive are shared between caller threads and the reader thread. On exit the
 * thread closes the socket and tells the connection listeners the link is gone.
 */
package com.ixbelia.fplay.conn.near;

import com.ixbelia.fplay.command.MESSAGE;
import android.util.Log;

import com.ixbelia.fplay.command.Request;
import com.ixbelia.fplay.command.Sender;
import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.conn.OnFplayConnLisnter;
import com.ixbelia.fplay.conn.OnFplayMsgLisnter;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.soundbox.utils.ErrHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IHTNearConn extends Thread implements Sender {

    private static final String FTAG = "IHTNearConn ";
    /**
     * Receive every parsed frame that is not a device-id or disconnect reply.
     */
    private List<OnFplayMsgLisnter> mMsgListeners = new ArrayList<OnFplayMsgLisnter>();
    /**
     * Called in order by addClient, where a single refusal keeps the thread from starting, and by
     * removeClient on teardown.
     */
    private List<OnFplayConnLisnter> mConnListeners = new ArrayList<OnFplayConnLisnter>();
    private final String TAG = "FplayDeviceMng";
    private FplayDeviceMng FplayMng = null;
    /**
     * Cleared by stopRun, by send socket errors and by read errors; the reader loop checks it on
     * each pass and exits once it is false.
     */
    private boolean mRunStat = false;
    /**
     * Outer loop condition of run; only releaseConn clears it and startRun sets it again.
     */
    private boolean mKeepAlive;
    private boolean mIsWifiChange;
    private String mSrvIp;
    private int mSrvPort;
    private Socket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private long did;
    private long uid;
    private String devid;
    private String dname;
    private Request selfRequest = new Request();
    private String sip;
    private long gid;
    private long mTimeStamp;
    /**
     * Set when run begins; isNetConnOk uses it as a 20-second grace window.
     */
    private long mSetupTime;
    private int mTimeoutCount;
    private long ignoreItime;
    private boolean isIgnoreTimeout;
    private int timeoutCount;
    private int TimeOut;

    /**
     * selfRequest gets this connection as its sender, and uncaught exceptions on this thread go to
     * ErrHandler.
     */
    public IHTNearConn(FplayDeviceMng deviceMng) {
        this.FplayMng = deviceMng;
        selfRequest.setSender(this);
        setUncaughtExceptionHandler(new ErrHandler());
    }

    /**
     * Duplicates are skipped, so the same listener is not added twice.
     */
    public void registerMsgListener(OnFplayMsgLisnter l) {
        if (!mMsgListeners.contains(l))
            mMsgListeners.add(l);
    }

    public void removeMsgListener(OnFplayMsgLisnter l) {
        if (mMsgListeners.contains(l))
            mMsgListeners.remove(l);
    }

    public void registerConnListener(OnFplayConnLisnter l) {
        if (!mConnListeners.contains(l))
            mConnListeners.add(l);
    }

    public void removeConnListener(OnFplayConnLisnter l) {
        if (mConnListeners.contains(l))
            mConnListeners.remove(l);
    }


    public long getDid() {
        return did;
    }

    /**
     * Also passes the id to selfRequest, keeping its device id in step with this connection.
     */
    public void setDid(long did) {
        this.did = did;
        if (selfRequest != null)
            selfRequest.setDid(did);
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public void setDname(String name) {
        this.dname = name;
    }

    public void setServerIp(String ip) {
        mSrvIp = ip;
    }

    public void setServerPort(int port) {
        mSrvPort = port;
    }

    public void setDevid(String mac) {
        this.devid = mac;
    }

    public String getDname() {
        return dname;
    }

    public String getServerIp() {
        return mSrvIp;
    }

    public int getServerPort() {
        return mSrvPort;
    }

    public String getDevid() {
        return devid;
    }

    /**
     * Resets all state flags, then starts the thread only if addClient succeeds. If it does start,
     * a second call on the same object makes Thread.start throw IllegalThreadStateException.
     */
    public void startRun() {
        mRunStat = true;
        mKeepAlive = true;
        mIsWifiChange = false;
        mTimeoutCount = 0;
        ignoreItime = -1;
        isIgnoreTimeout = false;
        timeoutCount = 0;
        TimeOut = 1200;
        registerConnListener(FplayMng);
        boolean added = addClient();
        if (added)
            start();
        else
            Log.d(TAG, FTAG + "Add device list error , so can not create connection");
    }

    /**
     * Clears the run flag, interrupts the thread and closes the socket so a blocked read fails,
     * then reports the removal.
     */
    public void stopRun() {
        mRunStat = false;
        interrupt();
        Log.d(TAG, FTAG + "Stop Run Near channel thread is interrrupted");
        disconnectServer();
        removeClient();
        // Blocks the caller, polling once a second, until FplayDeviceMng no longer returns a near
        // connection for this devid; the loop has no other exit.
        while (true) {
            try {
                sleep(1000);
                IHTNearConn nearConn = (IHTNearConn) FplayDeviceMng.getInstance().getConnection(getDevid(), ConnectionType.CONNECTION_TYPE_NEAR);
                if (nearConn == null) {
                    Log.d(TAG, FTAG + "connection already removed!");
                } else {
                    Log.d(TAG, FTAG + "wait for connection remove!");
                    continue;
                }
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If connectToServer fails, the streams stay null, so the read loop is skipped and the thread
     * goes straight to cleanup.
     */
    public void run() {
        byte[] ctrlInfo = null;
        String spackagelen = null;
        int ibyte = 0, packagelen = 0;

        mSetupTime = System.currentTimeMillis();
        Log.e(TAG, "运行run");
        connectToServer();
        if (mInputStream != null) {
            // 512 KiB, i.e. 524288 bytes, which is also the largest body length accepted.
            ctrlInfo = new byte[512 * 1024];

            selfRequest.cmdQueryDeviceInfo();
            Log.d(TAG, FTAG + "Request query Device Info ...");
            // Each read blocks for at most the 8-second socket timeout, after which the loop
            // checks its flags again.
            while (mKeepAlive) {
                try {
                    if (!mRunStat) {
                        Log.d(TAG, FTAG + "Not running ----> call exit");
                        break;
                    }
                    // A result of 0 or -1 (end of stream) marks the peer as gone; the continue
                    // lets the mRunStat check above end the loop.
                    if (mInputStream.read(ctrlInfo, 0, 1) <= 0) {
                        Log.d(TAG, FTAG + "Socket error ----> call exit");
                        mRunStat = false;
                        continue;
                    }
                    timeoutCount = 0;
                    System.out.println(new String(ctrlInfo, 0, 1));
                    // Any byte that is not '#' here is dropped, one at a time, until a frame start
                    // appears.
                    if (ctrlInfo[0] == '#') {/* packet header: #length#body */
                        // Reads the decimal length, up to 10 bytes, stopping at the closing '#'.
                        // For "#12#", ibyte ends at 2 and spackagelen is "12".
                        for (ibyte = 0; ibyte < 10; ibyte++) {
                            if (mInputStream.read(ctrlInfo, ibyte, 1) <= 0) {
                                Log.d(TAG, FTAG + "Socket error ----> call exit");
                                mRunStat = false;
                                break;
                            }
                            if (ctrlInfo[ibyte] == '#')
                                break;
                        }
                        if (mRunStat) {
                            spackagelen = new String(ctrlInfo, 0, ibyte);
                            System.out.println(spackagelen);
                            // Non-numeric text, or 10 bytes with no '#', makes valueOf throw
                            // NumberFormatException; the catch below handles it and scanning
                            // resumes at the next byte.
                            packagelen = Integer.valueOf(spackagelen);
                            // When the length is rejected, the body stays in the stream and is
                            // scanned as unframed bytes.
                            if (packagelen < 0 || packagelen > ctrlInfo.length) {
                                Log.d(TAG, FTAG + "Invalid package length:" + packagelen);
                                continue;
                            }
                            // read may return fewer bytes than asked for, so this loops until
                            // packagelen bytes fill ctrlInfo from offset 0, overwriting the length
                            // digits.
                            for (ibyte = 0; ibyte < packagelen; ) {
                                int readLength = mInputStream.read(ctrlInfo, ibyte, packagelen - ibyte);
                                if (readLength > 0) {
                                    ibyte += readLength;
                                } else {
                                    Log.d(TAG, FTAG + "Socket error ----> call exit");
                                    mRunStat = false;
                                    break;
                                }
                            }
                            if (mRunStat)
                                notifyMessage(ctrlInfo, packagelen);
                        }
                    }
                } catch (SocketException se) {
                    Log.d(TAG, FTAG + "SocketException error:" + se.getMessage());
                    break;
                } catch (SocketTimeoutException te) {
                    te.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on every loop exit, including a failed connect, so the socket is closed and the
        // removal is reported.
        Log.d(TAG, FTAG + "Near channel exit run function....[" + mRunStat + ']');
        disconnectServer();
        removeClient();
    }

    private void removeClient() {
        Log.d(TAG, FTAG + "Near channel remove client");
        // Once startRun has run, the device manager is among the listeners told.
        for (OnFplayConnLisnter l : mConnListeners) {
            l.OnFplayConnRemoved(this, did, uid, devid, dname, ConnectionType.CONNECTION_TYPE_NEAR);
        }
    }

    /**
     * Stops at the first listener that refuses. Listeners after it are not called, and those
     * before it are not told of the refusal.
     */
    private boolean addClient() {
        for (OnFplayConnLisnter l : mConnListeners) {
            boolean result = l.OnFplayConnCreated(this, getDid(), getUid(), getDevid(), getDname(), ConnectionType.CONNECTION_TYPE_NEAR);
            if (!result) {
                Log.d(TAG, FTAG + "Add create near conn failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Drops any earlier socket first. The connect has no timeout of its own, and a null or
     * unreachable address is caught here, leaving the streams null.
     */
    private void connectToServer() {
        try {
            disconnectServer();
            Log.d(TAG, FTAG + "Near channel open ....");
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(this.mSrvIp.trim(), mSrvPort));
            // The 8-second read timeout bounds how long each read in run blocks.
            socket.setSoTimeout(8000);
            Log.e("xwk_text", "Socket ip" + mSrvIp.trim() + "Socket port " + mSrvPort);
            mSocket = socket;
            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the input stream, then the output stream, then the socket, nulling each one; a failed
     * close is logged and skipped, so later steps still run.
     */
    private boolean disconnectServer() {
        Log.d(TAG, FTAG + "Near channel disconnectServer ....");
        try {
            boolean result = true;
            if (mInputStream != null) {
                try {
                    Log.d(TAG, FTAG + "mInputStream close :" + getId());
                    mInputStream.close();
                } catch (Exception e) {
                    Log.d(TAG, FTAG + "mInputStream close Exception:" + e.getMessage());
                }
                mInputStream = null;
            }
            if (mOutputStream != null) {
                try {
                    Log.d(TAG, FTAG + "mOutputStream close :" + getId());
                    mOutputStream.close();
                } catch (Exception e) {
                    Log.d(TAG, FTAG + "mOutputStream close Exception:" + e.getMessage());
                }
                mOutputStream = null;
            }
            if (mSocket != null) {
                try {
                    Log.d(TAG, FTAG + "mSocket close :" + getId());
                    mSocket.close();
                } catch (Exception e) {
                    Log.d(TAG, FTAG + "Socket close Exception:" + e.getMessage());
                }
                mSocket = null;
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called only from run, on the reader thread. The body is decoded with the platform default
     * charset.
     */
    private void notifyMessage(byte[] message, int length) {
        byte[] btTemp = new byte[length];
        System.arraycopy(message, 0, btTemp, 0, length);
        String msg = new String(btTemp);
        Log.d(TAG, FTAG + "handleMessage[" + this.mSrvIp + "] : " + msg);
        try {
            JSONObject jsonObj = new JSONObject(msg);
            int action = jsonObj.getInt("action");
            // A device-id reply is handled here and never forwarded to the message listeners.
            if (action == MESSAGE.ACTION_RESPONSE_DEVICEID) {
                String devid = jsonObj.getString("devid");
                String mac = this.getDevid();
                int did = jsonObj.getInt("did");
                int uid = jsonObj.getInt("uid");
                String name = jsonObj.getString("name");
                // Identity fields change only when the reported devid differs from the current
                // one.
                if (devid != null && !devid.equals(mac)) {
                    this.setDid(did);
                    this.setUid(uid);
                    this.setDevid(devid);
                    this.setName(name);
                }
                return;
            } else if (action == MESSAGE.ACTION_RESPONSE_DISCONNECT) {
                stopRun();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Only frames with other actions reach here, tagged with this connection's current uid and
        // did.
        for (OnFplayMsgLisnter l : mMsgListeners) {
            Log.d(TAG, "遍历监听:" + l.toString());
            l.OnFplayConnMsg(this.uid, this.did, ConnectionType.CONNECTION_TYPE_NEAR, msg);
        }
    }


    /**
     * synchronized, so frames from concurrent senders do not interleave on the stream. Returns
     * true only once the write has completed without an exception.
     */
    public synchronized boolean sendMessage(String msg) {
        boolean result;
        String sendMsgTemp, jsonData;
        int dataLength;

        result = false;
        if ((mSocket != null) && (mSocket.isOutputShutdown())) {
            Log.d(TAG, FTAG + "Exception ----> output socket is shutdown");
        }
        if (mOutputStream == null) {
            Log.d(TAG, FTAG + "Exception ----> output socket is null");
        } else {
            try {
                jsonData = msg;
                dataLength = jsonData.getBytes().length;
                // The prefix counts bytes, not characters: for msg "{}" the result is "#2#{}".
                sendMsgTemp = "#" + dataLength + "#" + jsonData;
                Log.d(TAG, "sendMessage----> jsonData data: " + sendMsgTemp);
                // Both getBytes calls use the default charset, so the prefix matches the number of
                // bytes written.
                mOutputStream.write(sendMsgTemp.getBytes());
                result = true;
            } catch (SocketException se) {
                Log.d(TAG, "Sendmessage SocketException:" + se.getMessage());
                mRunStat = false;
            } catch (SocketTimeoutException e) {
                Log.d(TAG, "Sendmessage SocketTimeoutException:" + e.getMessage());
            } catch (IOException ie) {
                Log.d(TAG, "Sendmessage IOException:" + ie.getMessage());
            } catch (Exception e) {
                Log.d(TAG, "Sendmessage Exception:" + e.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean SendData(JSONObject jsonObj, long deviceId) {
        boolean result;
        result = false;
        Log.d(TAG, FTAG + "Near channel to send data:" + jsonObj.toString());
        if (deviceId < 0) {
            Log.d(TAG, FTAG + "deviceId error :" + deviceId);
        } else {
            result = sendMessage(jsonObj.toString());
        }
        return result;
    }

    /**
     * False without a socket. A socket with a null output or a shut-down stream still counts as
     * fine for 20000 ms after run started, and as failed after that.
     */
    public Boolean isNetConnOk() {
        Boolean result = false;

        if (mSocket == null)
            result = false;
        else {
            if ((mOutputStream == null) || mSocket.isInputShutdown() || mSocket.isOutputShutdown()) {
                long mCurTime = System.currentTimeMillis();
                if ((mCurTime - mSetupTime) > 20000) {
                    result = false;
                } else
                    result = true;
            } else
                result = true;
        }
        return result;
    }

    /**
     * Clearing mKeepAlive ends the read loop after its current pass. Closing the socket makes a
     * blocked read fail at once.
     */
    public void releaseConn() {
        mKeepAlive = false;
        disconnectServer();
        removeClient();
    }

    public void setWifiStateChange(boolean isChange) {
        Log.d(TAG, "wifi state changed");
        mIsWifiChange = isChange;
    }

    public void setTimeStamp(long stamp) {
        mTimeStamp = stamp;
    }

    public void setGid(long gid) {
        this.gid = gid;
    }

    public long getGid() {
        return gid;
    }

    public String getSip() {
        return sip;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Type 0 probes by reading and clears mIsWifiChange; any other type probes by sending urgent
     * data. Both return true when the link is judged closed.
     */
    public Boolean isServerClose(Socket socket, int type) {
        if (type == 0) {
            // Up to three reads. A positive byte on the first try breaks with mTimeoutCount 2, so
            // the result is false. Three reads without one leave mTimeoutCount at -1, so the
            // result is true.
            for (mTimeoutCount = 3; mTimeoutCount-- > 0; ) {
                // if the connection is lost, we will received an exception.
                try {
                    Log.d(TAG, "read Timeout count " + mTimeoutCount);
                    if (socket.getInputStream().read() > 0)
                        break;
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "check connection SocketTimeoutException" + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(TAG, "isServerClose detected IOException" + e.getMessage());
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "Timeout break ......");
            mIsWifiChange = false;
            if (mTimeoutCount > 0)
                return false;
            else
                return true;
        } else {
            // Sends one urgent byte. An exception means the link is closed; success means it is
            // still open.
            try {
                Log.d(TAG, "sendUrgentDate......");
                socket.sendUrgentData(0);
                return false;
            } catch (Exception se) {
                Log.d(TAG, "sendUrgentDate Exception " + se.getMessage());
                return true;
            }
        }
    }
}
