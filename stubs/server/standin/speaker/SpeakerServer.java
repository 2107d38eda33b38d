// Stand-in for a smart speaker: LAN announcements (UDP), the command link (TCP "#<byte length>#<JSON>"), an optional cloud-relay link, and the speaker's state.
package standin.speaker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One speaker on 127.0.0.1 (127.0.0.2 once it leaves {@link #hotspotMode}). Every second it announces
 * {@code hitinga$devid$did$uid$tcpPort$gid$sip$timestamp$name} to 127.0.0.1:{@link #discoveryPort} (what the app's
 * IHTNearNetwork listens for), accepts the app's TCP link on a free port and answers the actions of the app's
 * Request. Replies go to the asker; a change is pushed (104, 202) to every link. Through {@link #connectRelay} it
 * also takes commands from the cloud relay as "DID:did", answering "from"/"to" swapped.
 */
public class SpeakerServer {
    /** The UDP port announcements go to: the app's ConnectionConfig.UDP_PORT. */
    public static volatile int discoveryPort = 19210;
    /** A second UDP port the same announcements go to: the phone's SmartLink sender (OmniCfgSender.probePort); 0: none. */
    public static volatile int smartLinkPort = 19212;
    private static final int PAGE = 20;

    private final String devid;
    private final long did;
    private volatile long uid; // its owner: what the back-end has it bound to
    private final String name;
    private final String backend;
    private volatile ServerSocket server;
    private volatile DatagramSocket udp;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "speaker-clock"));
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private volatile boolean lan = true;
    private volatile boolean hotspot;
    private volatile WebSocketClient relay;

    // state, guarded by this
    private long stamp = System.currentTimeMillis();
    private final List<JsonObject> playlist = new ArrayList<>();
    private final List<JsonObject> sdcard = new ArrayList<>();
    private final List<JsonObject> clocks = new ArrayList<>();
    private final List<JsonObject> timers = new ArrayList<>(); // alltime (s), on, end (ms)
    private final Map<Integer, JsonObject> received = new HashMap<>();
    private JsonObject light;
    private String status;
    private int idx, rdx, volume, playmode, channel, langid, seqid;
    private int posBase;
    private long posSince;
    private long gid;
    private String sip = "", soundchannel, wifiPassword, ssid = "", firmwareUrl = "";
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream(); // the microphone, while it has no network

    private SpeakerServer(String devid, long did, long uid, String name, String backend) throws IOException {
        this.devid = devid;
        this.did = did;
        this.uid = uid;
        this.name = name;
        this.backend = backend == null ? null : backend.replaceAll("/+$", "");
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        for (int i = 1; i <= 3; i++)
            sdcard.add(song(did * 1000 + i, "SD song " + i, "file:///mnt/sdcard/music/sd" + i + ".mp3", 120 + i * 30));
        reset();
    }

    /** Starts a speaker that is not bound (uid 0); its did is the devid's last 7 hex digits (5C0000000001 -> 1). */
    public static SpeakerServer start(String devid, String name, String backendBaseUrlOrNull) {
        String hex = devid.replaceAll("[^0-9A-Fa-f]", "");
        long did = hex.isEmpty() ? devid.hashCode() & 0x7fffffff : Long.parseLong(hex.substring(Math.max(0, hex.length() - 7)), 16);
        return start(devid, did, 0, name, backendBaseUrlOrNull);
    }

    public static SpeakerServer start(String devid, long did, long uid, String name, String backendBaseUrlOrNull) {
        try {
            final SpeakerServer s = new SpeakerServer(devid, did, uid, name, backendBaseUrlOrNull);
            daemon(s::accept, "speaker-accept-" + devid).start();
            s.clock.scheduleAtFixedRate(s::announce, 0, 1000, TimeUnit.MILLISECONDS);
            s.clock.scheduleAtFixedRate(s::tick, 500, 500, TimeUnit.MILLISECONDS);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Joins the cloud relay at url (ws://...) as "DID:did". */
    public void connectRelay(String url) {
        try {
            WebSocketClient c = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake h) {
                    send("{\"action\":3000,\"from\":\"DID:" + did + "\"}");
                }

                @Override
                public void onMessage(String text) {
                    JsonObject m = parse(text);
                    if (m != null && m.has("from"))
                        onCommand(peer(m.get("from").getAsString()), m);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    links.removeIf(l -> l instanceof RelayPeer);
                }

                @Override
                public void onError(Exception e) {
                }
            };
            relay = c;
            if (!c.connectBlocking())
                throw new IOException("relay " + url + " refused");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hotspot mode (no network yet, the phone joins its access point): a network given by 901 then moves it off it. */
    public void hotspotMode() {
        hotspot = true;
    }

    /** false: stop announcing on the LAN (the app then reaches this speaker only through the relay). */
    public void setLan(boolean onLan) {
        lan = onLan;
    }

    public void stop() {
        lan = false;
        clock.shutdownNow();
        close(server);
        udp.close();
        for (Link l : links)
            if (l instanceof TcpLink)
                close(((TcpLink) l).socket);
        if (relay != null)
            relay.close();
    }

    // ---- read-only state for tests
    public String devid() { return devid; }
    public long did() { return did; }
    public long uid() { return uid; }
    public String name() { return name; }
    public int tcpPort() { return server.getLocalPort(); }
    public synchronized String status() { return status; }
    public synchronized int position() { return pos(); }
    public synchronized int volume() { return volume; }
    public synchronized int playmode() { return playmode; }
    public synchronized int index() { return idx; }
    public synchronized int channel() { return channel; }
    public synchronized List<JsonObject> playlist() { return copy(playlist); }
    public synchronized List<JsonObject> sdcard() { return copy(sdcard); }
    public synchronized List<JsonObject> clocks() { return copy(clocks); }
    public synchronized List<JsonObject> timers() { return copy(timerList()); }
    public synchronized JsonObject light() { return light.deepCopy(); }
    public synchronized int langid() { return langid; }
    public synchronized String wifiPassword() { return wifiPassword; }
    public synchronized String soundChannel() { return soundchannel; }
    public synchronized long gid() { return gid; }
    public synchronized String sip() { return sip; }
    public synchronized String ssid() { return ssid; }
    public synchronized String firmwareUrl() { return firmwareUrl; }
    /** The last message received with this action, or null. */
    public synchronized JsonObject received(int action) {
        JsonObject m = received.get(action);
        return m == null ? null : m.deepCopy();
    }

    // ---- protocol

    private void onCommand(Link from, JsonObject m) {
        try {
            handle(from, m);
        } catch (RuntimeException e) {
            // a malformed command changes nothing
        }
    }

    private synchronized void handle(Link from, JsonObject m) {
        int action = m.get("action").getAsInt();
        received.put(action, m);
        switch (action) {
            case 0: // play these songs
                playlist.clear();
                addSongs(m);
                if (!playlist.isEmpty())
                    play(0);
                sendPlaylist(null);
                push(status104());
                break;
            case 1:
                if (idx < 0 && !playlist.isEmpty())
                    play(0);
                else if (idx >= 0)
                    setStatus("playing");
                push(status104());
                break;
            case 2:
                if ("playing".equals(status))
                    setStatus("paused");
                push(status104());
                break;
            case 3:
                setStatus("stop");
                posBase = 0;
                push(status104());
                break;
            case 4:
            case 5:
                if (!playlist.isEmpty())
                    play(playmode == 2 ? random.nextInt(playlist.size())
                            : (idx + (action == 4 ? 1 : playlist.size() - 1)) % playlist.size());
                push(status104());
                break;
            case 6:
                volume = Math.max(0, Math.min(100, num(m, "volume", volume)));
                push(status104());
                break;
            case 7:
                int d = duration(), to = Math.max(0, num(m, "position", 0));
                if (idx >= 0)
                    setPosition(d > 0 ? Math.min(d, to) : to);
                push(status104());
                break;
            case 8:
                playmode = Math.max(0, Math.min(2, num(m, "playmode", playmode)));
                push(status104());
                break;
            case 9:
                int i = num(m, "idx", -1);
                if (i >= 0 && i < playlist.size())
                    play(i);
                push(status104());
                break;
            case 10:
                channel = num(m, "channel", channel);
                push(status104());
                break;
            case 12:
                langid = num(m, "langid", langid);
                break;
            case 13:
                from.send(obj("action", 14, "langid", langid));
                break;
            case 15:
                if ("standby".equals(status))
                    setStatus(idx >= 0 ? "paused" : "stop");
                push(status104());
                break;
            case 101:
                from.send(obj("action", 102, "position", pos(), "duration", duration(), "idx", idx,
                        "total", playlist.size(), "volume", volume));
                break;
            case 103:
                from.send(status104());
                break;
            case 201:
                sendPlaylist(from);
                break;
            case 203:
                addSongs(m);
                sendPlaylist(null);
                break;
            case 205:
                for (String n : str(m, "rmidxs", "").split(",")) {
                    if (n.trim().isEmpty())
                        continue;
                    int r = Integer.parseInt(n.trim());
                    if (r == -1) {
                        playlist.clear();
                    } else if (r >= 0 && r < playlist.size()) {
                        playlist.remove(r);
                        if (r < idx)
                            idx--;
                        else if (r == idx)
                            setPosition(0);
                    }
                }
                if (idx >= playlist.size())
                    idx = playlist.size() - 1;
                if (idx < 0)
                    setStatus("stop");
                sendPlaylist(null);
                push(status104());
                break;
            case 301: // download to the SD card
                for (JsonElement e : arr(m, "songs"))
                    if (findById(sdcard, e.getAsJsonObject().get("id")) < 0)
                        sdcard.add(e.getAsJsonObject());
                from.send(obj("action", 302, "ret", 0));
                break;
            case 303:
                from.send(obj("action", 304, "total", sdcard.size(), "songs", toArray(sdcard)));
                break;
            case 401:
                int off = Math.max(0, num(m, "offset", 0));
                // each page's seqid is one more than the page before
                from.send(obj("action", 402, "total", sdcard.size(), "offset", off, "seqid", ++seqid,
                        "songs", toArray(sdcard.subList(Math.min(off, sdcard.size()), Math.min(off + PAGE, sdcard.size())))));
                break;
            case 403:
                int at = findById(sdcard, m.get("id"));
                if (at >= 0)
                    sdcard.remove(at);
                from.send(obj("action", 404, "ret", at >= 0 ? 0 : 1));
                break;
            case 601:
                firmwareUrl = str(m, "url", "");
                if (from instanceof TcpLink)
                    upgrade(from, ((TcpLink) from).socket.getInetAddress(), firmwareUrl);
                break;
            case 603:
            case 609:
                JsonObject c = copyWithout(m, "action", "from", "to", "clockIndex");
                int ci = action == 603 ? clocks.size() : num(m, "clockIndex", -1);
                boolean ok = ci >= 0 && ci <= clocks.size() && (action == 603 || ci < clocks.size());
                if (ok && action == 603)
                    clocks.add(c);
                else if (ok)
                    clocks.set(ci, c);
                from.send(obj("action", 604, "ret", ok ? 0 : 1, "msg", ok ? "ok" : "no such alarm"));
                break;
            case 605:
                from.send(obj("action", 606, "clocks", toArray(clocks)));
                break;
            case 607:
                removeIndexes(clocks, m.get("clockIndex"));
                break;
            case 611:
                timers.add(obj("alltime", num(m, "time", 0), "on", num(m, "on", 0),
                        "end", System.currentTimeMillis() + num(m, "time", 0) * 1000L));
                break;
            case 613:
                from.send(obj("action", 614, "times", toArray(timerList())));
                break;
            case 615:
                removeIndexes(timers, m.get("timeIndex"));
                break;
            case 614: // light mode (same number as the timer reply)
            case 621:
            case 623:
            case 624:
            case 627:
                for (Map.Entry<String, JsonElement> e : copyWithout(m, "action", "from", "to").entrySet())
                    light.add(e.getKey(), e.getValue());
                break;
            case 625:
                JsonObject r626 = light.deepCopy();
                r626.addProperty("action", 626);
                from.send(r626);
                break;
            case 619:
                reset();
                sendPlaylist(null);
                push(status104());
                break;
            case 701:
                String pw = str(m, "password", "");
                boolean valid = pw.length() >= 8 && pw.length() <= 63;
                if (valid)
                    wifiPassword = pw;
                from.send(obj("action", 702, "ret", valid ? 0 : 1));
                break;
            case 703:
                soundchannel = str(m, "soundchannel", soundchannel);
                break;
            case 704:
                from.send(obj("action", 705, "soundchannel", soundchannel));
                break;
            case 801:
                from.send(obj("action", 802, "devid", devid, "did", did, "uid", uid, "name", name));
                break;
            case 803:
                if (backend != null)
                    daemon(() -> bindToken(from), "speaker-bindtoken").start();
                break;
            case 861:
                gid = num(m, "gid", 0);
                sip = str(m, "sip", "");
                break;
            case 862:
                gid = 0;
                sip = "";
                break;
            case 901:
                ssid = str(m, "ssid", "");
                from.send(obj("action", 903, "ssid", ssid));
                // joins that network: a new time stamp in the announcements tells the app so
                stamp = Math.max(System.currentTimeMillis(), stamp + 1);
                if (hotspot)
                    leaveHotspot();
                break;
            case 610: // re-reads its config from the cloud: its owner, which its announcements carry
                if (backend != null)
                    daemon(() -> readOwner(0), "speaker-owner").start();
                break;
            default: // 11 (channels from the cloud), 630, 3000: nothing to keep
                break;
        }
    }

    /** As a real speaker leaving its hotspot takes the router's address: its link and announcements move to 127.0.0.2. */
    private void leaveHotspot() {
        hotspot = false;
        try {
            InetAddress joined = InetAddress.getByName("127.0.0.2");
            ServerSocket oldServer = server;
            DatagramSocket oldUdp = udp;
            server = new ServerSocket(0, 50, joined);
            udp = new DatagramSocket(new InetSocketAddress(joined, 0));
            close(oldServer);
            oldUdp.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void reset() {
        playlist.clear();
        clocks.clear();
        timers.clear();
        status = "stop";
        idx = -1;
        rdx = 0;
        volume = 30;
        playmode = 1;
        channel = -1;
        langid = 0;
        posBase = 0;
        soundchannel = "LR";
        wifiPassword = "12345678";
        light = obj("On", 0, "R", 255, "G", 255, "B", 255, "FK", 47, "BK", 47, "type", 0, "time", 0, "rgbs", new JsonArray());
    }

    private JsonObject status104() {
        JsonObject s = idx >= 0 ? playlist.get(idx) : new JsonObject();
        // Battery and wifi are fixed at 100 and 80 in this stub whatever state it is in, unlike a
        // real speaker, which reports its own charge and signal.
        return obj("action", 104, "status", status, "mute", false, "volume", volume, "playmode", playmode,
                "song", str(s, "name", ""), "songid", num(s, "id", 0), "singer", str(s, "singer", ""),
                "total", playlist.size(), "idx", idx, "rdx", rdx, "position", pos(), "duration", duration(),
                "channel", channel, "battery", 100, "wifi", 80);
    }

    /** 202 in pages of PAGE songs, to one link or (null) to all. */
    private void sendPlaylist(Link to) {
        for (int off = 0; off == 0 || off < playlist.size(); off += PAGE) {
            JsonObject page = playlist202(off);
            if (to == null)
                push(page);
            else
                to.send(page);
        }
    }

    private JsonObject playlist202(int off) {
        return obj("action", 202, "idx", idx, "rdx", rdx, "offset", off, "total", playlist.size(),
                "songs", toArray(playlist.subList(Math.min(off, playlist.size()), Math.min(off + PAGE, playlist.size()))));
    }

    private List<JsonObject> timerList() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : timers) {
            int on = t.get("on").getAsInt();
            out.add(obj("alltime", t.get("alltime").getAsInt(), "On", on, "on", on,
                    "lefttime", Math.max(0, (int) ((t.get("end").getAsLong() - System.currentTimeMillis()) / 1000))));
        }
        return out;
    }

    private void addSongs(JsonObject m) {
        for (JsonElement e : arr(m, "songs"))
            if (e.isJsonObject())
                playlist.add(e.getAsJsonObject());
    }

    private void play(int i) {
        idx = i;
        rdx = 0;
        setPosition(0);
        status = "playing";
    }

    private void setPosition(int p) {
        posBase = p;
        posSince = System.currentTimeMillis();
    }

    /** Freezes the position at the moment of the change. */
    private void setStatus(String st) {
        posBase = pos();
        posSince = System.currentTimeMillis();
        status = st;
    }

    private int pos() {
        int p = posBase;
        if ("playing".equals(status))
            p += (int) ((System.currentTimeMillis() - posSince) / 1000);
        int d = duration();
        return d > 0 ? Math.min(p, d) : p;
    }

    private int duration() {
        if (idx < 0 || idx >= playlist.size())
            return 0;
        JsonArray reses = arr(playlist.get(idx), "reses");
        return rdx < reses.size() ? num(reses.get(rdx).getAsJsonObject(), "duration", 0) : 0;
    }

    /** Song ends (by play mode) and sleep/wake timers. */
    private synchronized void tick() {
        boolean changed = false;
        int d = duration();
        if ("playing".equals(status) && d > 0 && pos() >= d) {
            play(playmode == 0 ? idx : playmode == 2 ? random.nextInt(playlist.size()) : (idx + 1) % playlist.size());
            changed = true;
        }
        for (int i = timers.size() - 1; i >= 0; i--) {
            JsonObject t = timers.get(i);
            if (t.get("end").getAsLong() <= System.currentTimeMillis()) {
                timers.remove(i);
                if (t.get("on").getAsInt() == 1)
                    setStatus(idx >= 0 ? "playing" : "stop");
                else
                    setStatus("standby");
                changed = true;
            }
        }
        if (changed)
            push(status104());
    }

    private void announce() {
        if (!lan)
            return;
        String text;
        DatagramSocket udp;
        synchronized (this) {
            text = "hitinga$" + devid + "$" + did + "$" + uid + "$" + server.getLocalPort() + "$" + gid + "$" + sip + "$"
                    + stamp + "$" + name;
            udp = this.udp;
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        try {
            // Announcements go only to the loopback address on this machine, not out over the LAN
            // as a real speaker's do, so only listeners on the same host hear them.
            udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), discoveryPort));
            if (smartLinkPort > 0)
                udp.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), smartLinkPort));
        } catch (IOException e) {
            // the next second tries again
        }
    }

    private void bindToken(Link to) {
        try {
            JsonObject o = askBackend("/device/bindtoken");
            if (num(o, "ret", -1) == 0) {
                to.send(obj("action", 804, "token", str(o, "token", "")));
                readOwner(600); // the cloud tells it when the app has bound it with the token
            }
        } catch (Exception e) {
            // no token: the app gives up after its own timeout
        }
    }

    /** Its owner as the back-end has it, read again each 100 ms up to tries more times while it stays the same; a new one is announced at once. */
    private void readOwner(int tries) {
        long was = uid;
        try {
            for (int i = 0; i <= tries && uid == was; i++) {
                if (i > 0)
                    Thread.sleep(100);
                JsonObject o = askBackend("/device/owner");
                if (num(o, "ret", -1) == 0)
                    uid = o.get("uid").getAsLong();
            }
        } catch (Exception e) {
            // keeps the owner it had
        }
        if (uid != was)
            announce();
    }

    private JsonObject askBackend(String route) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend + route + "?devid="
                + URLEncoder.encode(devid, "UTF-8")).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The speaker's microphone: 16 kHz mono 16-bit PCM as the phone plays it. A sound-wave clip of "ssid@password"
     * (src/main/jni/hello-jni.c: a 4600 Hz start tone, 200 ms; then each byte and a check byte as two tones of
     * 1000 + 200 * nibble Hz, 25 ms apart) heard whole, its check byte right, makes a speaker with no network join it.
     */
    public synchronized void hear(byte[] pcm) {
        if (!ssid.isEmpty())
            return;
        heard.write(pcm, 0, pcm.length);
        byte[] b = heard.toByteArray();
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        for (int p = 1; p + 3200 < s.length; p++) {
            if (s[p - 1] != 0 || s[p] == 0 || Math.abs(hz(s, p + 400, 320) - 4600) > 100)
                continue; // not where a start tone begins
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int sum = 0;
            for (int q = p + 3200; ; q += 800) {
                if (q + 800 > s.length)
                    return; // the rest of the clip is still to come
                int hi = nibble(s, q), lo = nibble(s, q + 400);
                if (hi < 0 || lo < 0)
                    break;
                text.write(hi << 4 | lo);
            }
            byte[] t = text.toByteArray();
            for (int i = 0; i < t.length - 1; i++)
                sum += t[i] & 0xff;
            String heardText = t.length > 1 ? new String(t, 0, t.length - 1, StandardCharsets.UTF_8) : "";
            if ((sum & 0xff) == (t.length > 0 ? t[t.length - 1] & 0xff : -1) && heardText.indexOf('@') > 0) {
                ssid = heardText.substring(0, heardText.indexOf('@'));
                stamp = Math.max(System.currentTimeMillis(), stamp + 1); // joins it, as on 901
                heard.reset();
                return;
            }
        }
    }

    /** The symbol (0..15) of the 20 ms tone at sample q, or -1 for silence or another tone. */
    private static int nibble(short[] s, int q) {
        double f = hz(s, q + 40, 240);
        long n = Math.round((f - 1000) / 200);
        return n >= 0 && n <= 15 && Math.abs(f - 1000 - 200 * n) < 90 ? (int) n : -1;
    }

    /** Hz from the zero crossings of n samples from sample at. */
    private static double hz(short[] s, int at, int n) {
        int crossings = 0;
        for (int i = at + 1; i < at + n && i < s.length; i++)
            if ((s[i] >= 0) != (s[i - 1] >= 0))
                crossings++;
        return crossings * 16000.0 / (2.0 * n);
    }

    /** 602 names a UDP port; progress "hitinga$devid$did$type$value%" follows there: 1 download %, 2 update %, 3 download failed, 6 done. */
    private void upgrade(Link to, InetAddress phone, String url) {
        int port;
        try (DatagramSocket probe = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            port = probe.getLocalPort();
        } catch (IOException e) {
            return;
        }
        to.send(obj("action", 602, "port", port));
        daemon(() -> {
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
                Thread.sleep(500);
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    long size = c.getContentLengthLong(), got = 0;
                    byte[] buf = new byte[8192];
                    try (InputStream in = c.getInputStream()) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            got += n;
                            if (size > 0)
                                progress(s, phone, port, 1, (int) (got * 100 / size));
                        }
                    }
                    progress(s, phone, port, 1, 100);
                } catch (IOException e) {
                    progress(s, phone, port, 3, 0);
                    return;
                }
                // The downloaded bytes are thrown away and the update stage is just five timed
                // steps of 25%, so nothing is installed here, unlike the speaker being imitated,
                // whose type 2 progress follows an actual firmware install.
                for (int p = 0; p <= 100; p += 25) {
                    progress(s, phone, port, 2, p);
                    Thread.sleep(100);
                }
                progress(s, phone, port, 6, 100);
            } catch (Exception e) {
                // the phone stopped listening
            }
        }, "speaker-upgrade").start();
    }

    private void progress(DatagramSocket s, InetAddress phone, int port, int type, int value) throws IOException {
        byte[] b = ("hitinga$" + devid + "$" + did + "$" + type + "$" + value + "%").getBytes(StandardCharsets.UTF_8);
        s.send(new DatagramPacket(b, b.length, phone, port));
    }

    private void push(JsonObject o) {
        for (Link l : links)
            l.send(o);
    }

    // ---- links

    private abstract static class Link {
        abstract void send(JsonObject o);
    }

    private class TcpLink extends Link implements Runnable {
        final Socket socket;
        final OutputStream out;

        TcpLink(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        @Override
        synchronized void send(JsonObject o) {
            byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
            try {
                out.write(("#" + body.length + "#").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        /** Frames "#<byte length>#<body>"; bytes before a '#' and bad lengths are skipped. */
        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                for (int c = in.read(); c >= 0; c = in.read()) {
                    if (c != '#')
                        continue;
                    StringBuilder len = new StringBuilder();
                    while ((c = in.read()) >= 0 && c != '#' && len.length() <= 10)
                        len.append((char) c);
                    if (c != '#' || !len.toString().matches("\\d{1,10}") || Long.parseLong(len.toString()) > 512 * 1024)
                        continue;
                    byte[] body = new byte[Integer.parseInt(len.toString())];
                    in.readFully(body);
                    JsonObject m = parse(new String(body, StandardCharsets.UTF_8));
                    if (m != null)
                        onCommand(this, m);
                }
            } catch (IOException e) {
                // link closed
            } finally {
                links.remove(this);
                close(socket);
            }
        }
    }

    /** A relay user ("UID:n"); what goes to it carries from/to. */
    private class RelayPeer extends Link {
        final String user;

        RelayPeer(String user) {
            this.user = user;
        }

        @Override
        void send(JsonObject o) {
            JsonObject c = o.deepCopy();
            c.addProperty("from", "DID:" + did);
            c.addProperty("to", user);
            try {
                relay.send(c.toString());
            } catch (Exception e) {
                links.remove(this);
            }
        }
    }

    private synchronized Link peer(String user) {
        for (Link l : links)
            if (l instanceof RelayPeer && ((RelayPeer) l).user.equals(user))
                return l;
        Link l = new RelayPeer(user);
        links.add(l);
        return l;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                TcpLink l = new TcpLink(server.accept());
                links.add(l);
                daemon(l, "speaker-link-" + devid).start();
            } catch (IOException e) {
                // closed by stop(), or a failed accept
            }
        }
    }

    // ---- JSON helpers

    private static JsonObject parse(String text) {
        try {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            return o.has("action") && o.get("action").getAsJsonPrimitive().isNumber() ? o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** {key, value, key, value...}; values are numbers, booleans, strings or JSON. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement)
                o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number)
                o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean)
                o.addProperty((String) kv[i], (Boolean) v);
            else
                o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static JsonObject song(long id, String name, String url, int duration) {
        JsonArray reses = new JsonArray();
        reses.add(obj("url", url, "duration", duration));
        return obj("id", id, "name", name, "singer", "", "reses", reses);
    }

    private static int num(JsonObject o, String key, int def) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : def;
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list)
            a.add(o);
        return a;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list)
            out.add(o.deepCopy());
        return out;
    }

    private static JsonObject copyWithout(JsonObject m, String... keys) {
        JsonObject c = m.deepCopy();
        for (String k : keys)
            c.remove(k);
        return c;
    }

    private static int findById(List<JsonObject> list, JsonElement id) {
        for (int i = 0; id != null && i < list.size(); i++)
            if (list.get(i).has("id") && list.get(i).get("id").getAsString().equals(id.getAsString()))
                return i;
        return -1;
    }

    /** Indexes as a JSON array, or as a string holding one ("[0]"); removed from the highest down. */
    private static void removeIndexes(List<JsonObject> list, JsonElement indexes) {
        if (indexes == null)
            return;
        JsonArray a = indexes.isJsonArray() ? indexes.getAsJsonArray() : JsonParser.parseString(indexes.getAsString()).getAsJsonArray();
        List<Integer> all = new ArrayList<>();
        for (JsonElement e : a)
            all.add(e.getAsInt());
        all.sort((x, y) -> y - x);
        for (int i : all)
            if (i >= 0 && i < list.size())
                list.remove(i);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /**
     * Args: [--discovery udpPort] [--backend baseUrl] [--relay wsUrl] devid:did:uid:name ...
     * Without speakers it starts the seed ones: Kitchen and Bedroom (alice's, uid 1) and Study (unbound).
     */
    public static void main(String[] args) throws Exception {
        String backend = null, relayUrl = null;
        List<String> specs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--discovery".equals(args[i]))
                discoveryPort = Integer.parseInt(args[++i]);
            else if ("--backend".equals(args[i]))
                backend = args[++i];
            else if ("--relay".equals(args[i]))
                relayUrl = args[++i];
            else
                specs.add(args[i]);
        }
        if (specs.isEmpty()) {
            specs.add("5C0000000001:1:1:Kitchen");
            specs.add("5C0000000002:2:1:Bedroom");
            specs.add("5C0000000003:3:0:Study");
        }
        for (String spec : specs) {
            String[] p = spec.split(":", 4);
            SpeakerServer s = start(p[0], Long.parseLong(p[1]), Long.parseLong(p[2]), p[3], backend);
            if (relayUrl != null)
                s.connectRelay(relayUrl);
            System.out.println("speaker " + p[3] + " " + p[0] + " did " + p[1] + " uid " + p[2] + ": tcp 127.0.0.1:"
                    + s.tcpPort() + ", announcing to udp 127.0.0.1:" + discoveryPort);
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
