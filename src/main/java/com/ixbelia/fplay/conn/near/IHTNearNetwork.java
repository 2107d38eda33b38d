/*
 * A background thread owns one UDP socket. It opens the socket lazily, reopens it after errors and
 * closes it on exit, and passes every datagram it receives to onAnnounce. onAnnounce parses the
 * fields, tells the stamp listeners when a watched IP reports a new stamp, and keeps the
 * IHTNearConn for the device in FplayDeviceMng in step with what it hears. startRun supplies the
 * manager and must come before anything is received; stopRun ends the loop from any thread.
 */
package com.ixbelia.fplay.conn.near;

import android.content.Context;
import android.util.Log;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.conn.ConnectionType;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.fplay.device.onTimeStampChange;
import com.ixbelia.soundbox.utils.ErrHandler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LAN discovery. Each speaker sends a UDP datagram every second or so to ConnectionConfig.UDP_PORT:
 * hitinga$devid$did$uid$tcpPort$gid$sip$timestamp$name (name last, so it may hold '$'; the sender's
 * address is the speaker's IP). A new speaker gets an IHTNearConn; a known one gets its group values
 * refreshed, or a new conn when its address, port, did, uid or time stamp changed.
 */
public class IHTNearNetwork extends Thread {
    private static final String TAG = "FplayDeviceMng";
    private static final String FTAG = "IHTNearNetwork ";
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while onAnnounce
     * iterates.
     */
    private final List<onTimeStampChange> mStampListeners = new CopyOnWriteArrayList<onTimeStampChange>();
    /**
     * Filled by putCompareStamp on callers' threads and read and removed on the receive thread,
     * hence a concurrent map.
     */
    private final Map<String, Long> mCompareStamps = new ConcurrentHashMap<String, Long>();
    private FplayDeviceMng mDeviceMng;
    /**
     * Volatile because stopRun closes and clears it from another thread while run may be blocked
     * in receive.
     */
    private volatile DatagramSocket mSocket;
    private volatile boolean mRunStat;

    public IHTNearNetwork(Context context) {
        // Any exception that escapes run goes to ErrHandler.
        setUncaughtExceptionHandler(new ErrHandler());
    }

    public void startRun(FplayDeviceMng deviceMng) {
        mDeviceMng = deviceMng;
        // Set before start so the loop's first check already sees true.
        mRunStat = true;
        start();
    }

    /**
     * Stops listening. The connections already made stay; FplayDeviceMng.release stops them.
     */
    public void stopRun() {
        mRunStat = false;
        // Closing the socket makes a blocked receive throw at once. The IOException path then
        // sleeps, and this interrupt cuts that sleep short, so the loop reaches its mRunStat check
        // without waiting.
        interrupt();
        closeSocket();
    }

    public void setOnTimeStampChangeListener(onTimeStampChange l) {
        // The check keeps a listener from being added twice, so it is never told twice per change.
        if (!mStampListeners.contains(l))
            mStampListeners.add(l);
    }

    public void removeOnTimeStampChangeListener(onTimeStampChange l) {
        mStampListeners.remove(l);
    }

    /**
     * The listeners hear once when the speaker at ip next announces a stamp other than this one.
     */
    public void putCompareStamp(String ip, long stamp) {
        mCompareStamps.put(ip, stamp);
    }

    @Override
    public void run() {
        // One buffer is reused for every datagram; its text is decoded before the next receive,
        // and a datagram longer than 1024 bytes is cut short.
        byte[] buf = new byte[1024];
        while (mRunStat) {
            // A fresh packet each pass, because receive shrinks the packet's length to the last
            // datagram's size.
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                // A null socket means first pass or after an error, so the port is bound again
                // here.
                if (mSocket == null) {
                    DatagramSocket socket = new DatagramSocket(ConnectionConfig.UDP_PORT);
                    // Wakes the loop every second, so stopRun is seen even without announcements.
                    socket.setSoTimeout(1000);
                    mSocket = socket;
                }
                mSocket.receive(packet);
            } catch (SocketTimeoutException e) {
                // A timeout is the normal idle case; it only lets the loop check mRunStat again.
                continue;
            } catch (IOException e) {
                Log.d(TAG, FTAG + "Discovery socket error:" + e.getMessage());
                // Closing and clearing the socket makes the next pass bind a new one.
                closeSocket();
                try {
                    // Waits a second before rebinding, so a lasting error such as a port in use
                    // does not spin the loop.
                    sleep(1000);
                } catch (InterruptedException ie) {
                }
                continue;
            }
            try {
                // Only the received length is decoded. Any parse or cast failure is caught below,
                // so one bad datagram is logged and skipped without ending the thread.
                onAnnounce(packet.getAddress().getHostAddress(), new String(buf, 0, packet.getLength(), "UTF-8"));
            } catch (Exception e) {
                Log.d(TAG, FTAG + "Bad announcement:" + e.getMessage());
            }
        }
        closeSocket();
        Log.d(TAG, FTAG + "Discovery exited");
    }

    private void closeSocket() {
        DatagramSocket socket = mSocket;
        // The field is cleared before the close, so the loop's next pass rebinds instead of using
        // a closed socket.
        mSocket = null;
        if (socket != null)
            socket.close();
    }

    private void onAnnounce(String ip, String text) {
        // The split is limited to 9 parts, so every '$' after the eighth stays in the name. For
        // example "START$A1$5$7$$$$42$Hall$2", with START being START_CODE, gives port TCP_PORT,
        // gid 0, an empty sip, stamp 42 and name "Hall$2". Fewer than 9 parts, or a different
        // first field, drops the datagram.
        String[] f = text.split("\\$", 9);
        if (f.length < 9 || !ConnectionConfig.START_CODE.equals(f[0]))
            return;
        String devid = f[1];
        // did, uid and stamp must be numbers; otherwise parsing throws and run drops the whole
        // announcement.
        long did = Long.parseLong(f[2]);
        long uid = Long.parseLong(f[3]);
        int port = f[4].length() > 0 ? Integer.parseInt(f[4]) : ConnectionConfig.TCP_PORT;
        long gid = f[5].length() > 0 ? Long.parseLong(f[5]) : 0;
        String sip = f[6];
        long stamp = Long.parseLong(f[7]);
        String name = f[8];

        Long compare = mCompareStamps.get(ip);
        // The entry is removed before the listeners are told, so they hear at most once per
        // putCompareStamp. An IP with no entry, or with an equal stamp, tells no one.
        if (compare != null && compare != stamp) {
            mCompareStamps.remove(ip);
            for (onTimeStampChange l : mStampListeners)
                l.onStampChange();
        }

        // The existing near connection for this devid, if the manager has one.
        IHTNearConn conn = (IHTNearConn) mDeviceMng.getConnection(devid, ConnectionType.CONNECTION_TYPE_NEAR);
        if (conn != null) {
            // The same address, port, stamp, did and uid mean the same session, so only the values
            // that may change between announcements are copied and the connection is kept.
            if (ip.equals(conn.getServerIp()) && port == conn.getServerPort() && stamp == conn.getTimeStamp()
                    && did == conn.getDid() && uid == conn.getUid()) {
                conn.setGid(gid);
                conn.setSip(sip);
                conn.setDname(name);
                return;
            }
            Log.d(TAG, FTAG + "Speaker " + devid + " changed, reconnect to " + ip + ":" + port);
            // The old connection is released before its replacement is built, so the two never run
            // side by side.
            conn.releaseConn();
        }
        conn = new IHTNearConn(mDeviceMng);
        conn.setServerIp(ip);
        conn.setServerPort(port);
        conn.setDevid(devid);
        conn.setDid(did);
        conn.setUid(uid);
        conn.setDname(name);
        conn.setGid(gid);
        conn.setSip(sip);
        conn.setTimeStamp(stamp);
        // Started only after every field above is set, since the connection reads them when it
        // runs.
        conn.startRun();
    }
}
