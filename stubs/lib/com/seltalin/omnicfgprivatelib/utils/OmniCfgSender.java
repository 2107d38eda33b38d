// Stand-in for the OmniConfig SmartLink library's com.seltalin.omnicfgprivatelib.utils.OmniCfgSender: instead of a
// radio, it hands the network to the speakers it hears on this machine over their command link.
package com.seltalin.omnicfgprivatelib.utils;

import android.app.Activity;
import android.util.Log;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One-key configuration. While its thread runs it hears speakers announce themselves
 * ("hitinga$devid$did$uid$tcpPort$gid$sip$timestamp$name") on 127.0.0.1:{@link #probePort}. After
 * oneKeyConfiguration(ssid, pass) it sends each speaker it hears {"action":901,"Mode":2,"ssid","password"} on the
 * speaker's TCP link ("#byte length#JSON") and waits for 903 (onSetWifiInfoSuccess). A speaker that then announces
 * a new time stamp has joined the network (onGetDeviceAddressSuccess(ip), onApplyWifiConfigSuccess); none within
 * Threshold.getTotalApplyTime() gives onApplyWifiConfigFailed.
 */
public class OmniCfgSender {
    private static final String TAG = "OmniCfgSender";
    private static final int CONNECT_TIMEOUT = 3000;

    /** The UDP port speakers announce themselves to for this sender (the stand-in speaker's smartLinkPort). */
    public static volatile int probePort = 19212;

    private final IWifiSenderCallback callback;
    private volatile DatagramSocket socket;
    private volatile Thread thread;

    // the configuration under way, guarded by this
    private String ssid;
    private String password;
    private long deadline;
    private final Map<String, Long> sentStamps = new HashMap<String, Long>(); // devid -> its time stamp when sent

    public OmniCfgSender(Activity activity, IWifiSenderCallback callback) {
        this.callback = callback;
        initJmDNS();
    }

    /** Starts hearing the speakers' announcements, unless already hearing them. */
    public synchronized void initJmDNS() {
        if (socket != null) {
            return;
        }
        try {
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), probePort));
            s.setSoTimeout(500);
            socket = s;
        } catch (SocketException e) {
            Log.e(TAG, "can't hear speakers on udp " + probePort + ": " + e);
        }
    }

    /** The phone is on another network: hear the speakers afresh. */
    public void changeJmDnsLocalHost() {
        unRegister(null);
        initJmDNS();
    }

    public synchronized void startThread() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(Thread.currentThread());
            }
        }, "omnicfg-sender");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopThread() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null) {
            t.interrupt();
        }
        unRegister(null);
    }

    public synchronized void oneKeyConfiguration(String ssid, String pass) {
        this.ssid = ssid;
        this.password = pass;
        deadline = System.currentTimeMillis() + Constants.Threshold.getTotalApplyTime();
        sentStamps.clear();
    }

    /** Ends the configuration under way, without a result. */
    public synchronized void stopProbing(boolean timeout) {
        deadline = 0;
        sentStamps.clear();
    }

    /** Forgets the network it was given. */
    public synchronized void clearNetworkId() {
        ssid = null;
        password = null;
    }

    /** Stops hearing the speakers. */
    public void unRegister(Activity activity) {
        DatagramSocket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        if (s != null) {
            s.close();
        }
    }

    private void loop(Thread self) {
        byte[] buf = new byte[512];
        while (thread == self) {
            DatagramSocket s = socket;
            try {
                if (s == null) {
                    Thread.sleep(500);
                } else {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    heard(p.getAddress().getHostAddress(), new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                }
            } catch (SocketTimeoutException e) {
                // nothing heard: check the time
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                // closed by unRegister
            }
            timeUp();
        }
    }

    private void heard(String ip, String text) {
        String[] f = text.split("\\$", -1);
        if (f.length < 9 || !"hitinga".equals(f[0])) {
            return;
        }
        String devid = f[1];
        int port;
        long stamp;
        String ssid, password;
        Long sent;
        try {
            port = Integer.parseInt(f[4]);
            stamp = Long.parseLong(f[7]);
        } catch (NumberFormatException e) {
            return;
        }
        synchronized (this) {
            if (deadline == 0 || this.ssid == null) {
                return;
            }
            ssid = this.ssid;
            password = this.password;
            sent = sentStamps.get(devid);
            if (sent != null && sent != stamp) {
                deadline = 0;
            }
        }
        if (sent == null) {
            for (int i = 0; i <= Constants.Threshold.getApplyRetryCount(); i++) {
                if (sendNetwork(ip, port, ssid, password)) {
                    synchronized (this) {
                        sentStamps.put(devid, stamp);
                    }
                    callback.onSetWifiInfoSuccess();
                    return;
                }
            }
        } else if (sent != stamp) {
            Log.d(TAG, devid + " joined " + ssid + " at " + ip);
            callback.onGetDeviceAddressSuccess(ip);
            callback.onApplyWifiConfigSuccess();
        }
    }

    private void timeUp() {
        synchronized (this) {
            if (deadline == 0 || System.currentTimeMillis() < deadline) {
                return;
            }
            deadline = 0;
        }
        callback.onApplyWifiConfigFailed();
    }

    /** 901 to the speaker at ip:port; true when it answers 903. */
    private boolean sendNetwork(String ip, int port, String ssid, String password) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
            s.setSoTimeout(Math.min(Constants.Threshold.getWaitDeviceResponse(), Constants.Threshold.getTotalApplyTime()));
            JSONObject cmd = new JSONObject().put("action", 901).put("Mode", 2).put("ssid", ssid).put("password", password);
            byte[] body = cmd.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("#" + body.length + "#").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            InputStream in = s.getInputStream();
            for (String frame; (frame = readFrame(in)) != null; ) {
                try {
                    if (new JSONObject(frame).optInt("action") == 903) {
                        return true;
                    }
                } catch (JSONException e) {
                    // not a command: skip it
                }
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "901 to " + ip + ":" + port + ": " + e);
        }
        return false;
    }

    /** The next "#length#body" frame's body, or null at the end of the stream. */
    private static String readFrame(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) != '#') {
            if (c < 0) {
                return null;
            }
        }
        int len = 0;
        while ((c = in.read()) != '#') {
            if (c < '0' || c > '9') {
                return c < 0 ? null : "";
            }
            len = len * 10 + (c - '0');
            if (len > 512 * 1024) {
                return "";
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream(len);
        while (body.size() < len && (c = in.read()) >= 0) {
            body.write(c);
        }
        return body.toString("UTF-8");
    }
}
