// Stand-in for the app's back-end server ("headend"): accounts, speakers, favourites, history, song menus, friends,
// feedback, upgrade checks and the music catalogue over HTTP on 127.0.0.1 (the routes of ApiUtils' HITINGA prefix).
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.backend.BackendState.Device;
import standin.backend.BackendState.Entry;
import standin.backend.BackendState.FriendRequest;
import standin.backend.BackendState.Mail;
import standin.backend.BackendState.Note;
import standin.backend.BackendState.SongMenu;
import standin.backend.BackendState.User;
import standin.backend.Catalogue.Singer;
import standin.backend.Catalogue.Song;
import standin.backend.Catalogue.SongList;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    /** The speaker menu entries, named as SongBoxMainFragment matches them. */
    static final String[] FUNCTIONS = {"Attribute", "SDcard", "Upgrade", "TIMER", "CLOCK", "Unbind",
            "Restire factory settings", "Light", "Channel"};
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    interface Route {
        Object run(Call c) throws Exception;
    }

    interface UserRoute {
        Object run(Call c, User u) throws Exception;
    }

    /** One request: its query parameters, the user of its JSESSIONID and the cookie to set. */
    static final class Call {
        final Map<String, String> q;
        User user;
        String setCookie;

        Call(Map<String, String> q) {
            this.q = q;
        }

        String s(String k) {
            String v = q.get(k);
            return v == null ? "" : v;
        }

        long l(String k, long def) {
            try {
                return Long.parseLong(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    /** A reply that is not JSON. */
    static final class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final String base;
    private final Catalogue cat;
    private final BackendState state;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<Integer, byte[]> mp3 = new HashMap<Integer, byte[]>();
    private final byte[] png, apk;

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    private BackendServer(int port) throws IOException {
        http = server(port, "backend-standin");
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        cat = Catalogue.load(base);
        state = new BackendState(cat);
        png = png(0x3366CC);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(b)) {
            // The update package is a zip holding one text file, not an installable Android
            // package like the one the real server serves.
            zip.putNextEntry(new ZipEntry("stand-in-update.txt"));
            zip.write("update package served by the stand-in back-end".getBytes(StandardCharsets.UTF_8));
        }
        apk = b.toByteArray();
        routes();
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return base;
    }

    /** Users, outbox, notes, favourites, history, song menus, friends, speakers. */
    public BackendState state() {
        return state;
    }

    public Catalogue catalogue() {
        return cat;
    }

    public void stop() {
        shutDown(http);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Call c = new Call(query(ex.getRequestURI().getRawQuery()));
        Object out;
        int status = 200;
        try {
            synchronized (state) {
                c.user = state.userBySession(session(ex.getRequestHeaders().get("Cookie")));
                Route r = routes.get(path);
                out = r != null ? r.run(c) : file(path);
            }
            if (out == null) {
                status = 404;
                out = err(404, "Not found: " + path);
            }
        } catch (Exception e) {
            status = 500;
            out = err(500, String.valueOf(e));
        }
        Raw raw = out instanceof Raw ? (Raw) out
                : new Raw("application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        if (c.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", c.setCookie);
        }
        send(ex, status, raw.type, raw.body);
    }

    // ---- the HTTP plumbing of the stand-in servers ----

    /** An HTTP server on 127.0.0.1 (port 0 takes a free one), not yet started, answering on 4 daemon threads named name. */
    public static HttpServer server(int port, String name) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        }));
        return http;
    }

    /** Stops a server of server(port, name) and its threads. */
    public static void shutDown(HttpServer http) {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    /** Answers code with body (none for a null body or a HEAD request) and closes the exchange. */
    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body == null || "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** An 8x8 PNG of one colour. */
    public static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            img.setRGB(i % 8, i / 8, rgb);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The JSON file at path below stubs/server (a resource of that name on the class path first) as a type. */
    public static <T> T load(String path, Class<T> type) throws IOException {
        InputStream in = BackendServer.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            in = new FileInputStream(new File("stubs/server/" + path));
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, type);
        }
    }

    private static String session(List<String> cookies) {
        if (cookies != null) {
            for (String h : cookies) {
                for (String part : h.split(";")) {
                    if (part.trim().startsWith("JSESSIONID=")) {
                        return part.trim().substring("JSESSIONID=".length());
                    }
                }
            }
        }
        return "";
    }

    /** Query parameters; a value may be URL-encoded or not (the app sends both). The first of a repeated key wins. */
    public static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int i = part.indexOf('=');
                String k = decode(i < 0 ? part : part.substring(0, i));
                if (!q.containsKey(k)) {
                    q.put(k, i < 0 ? "" : decode(part.substring(i + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (ch == '+') {
                b.write(' ');
            } else {
                byte[] u = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    public static Map<String, Object> m(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = m("ret", 0, "msg", "ok");
        m.putAll(m(kv));
        return m;
    }

    static Map<String, Object> err(int ret, String msg) {
        return m("ret", ret, "msg", msg);
    }

    private void on(String path, Route r) {
        routes.put(path, r);
    }

    /** A route that needs a logged-in user; without one it answers a plain error (never -101: see headend.md 0.1). */
    private void user(String path, UserRoute r) {
        routes.put(path, c -> c.user == null ? err(100, "Not logged in") : r.run(c, c.user));
    }

    // ---- files: posters, songs, the update package, firmware ----

    private Object file(String path) {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            // Every poster path gets the same one-colour PNG, whatever its name, where the real
            // server serves each poster's own image.
            return new Raw("image/png", png);
        }
        if (path.startsWith("/media/") && path.endsWith(".mp3")) {
            Song s = cat.song(number(path.substring(7, path.length() - 4)));
            if (s == null) {
                return null;
            }
            // Silent audio sized to the song's duration takes the place of the song's recording,
            // and songs of equal length share one cached array.
            byte[] b = mp3.get(s.duration);
            if (b == null) {
                b = silence(s.duration);
                mp3.put(s.duration, b);
            }
            return new Raw("audio/mpeg", b);
        }
        if (path.startsWith("/lrc/") && path.endsWith(".lrc")) {
            Song s = cat.song(number(path.substring(5, path.length() - 4)));
            return s == null ? null : new Raw("text/plain; charset=UTF-8", cat.lyrics(s).getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("/download/") && path.endsWith(".apk")) {
            return new Raw("application/vnd.android.package-archive", apk);
        }
        if (path.startsWith("/firmware/") && path.endsWith(".bin")) {
            // Firmware is a short text naming the path, not a firmware image.
            return new Raw("application/octet-stream", ("stand-in firmware " + path.substring(10)).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /** MPEG-2 Layer III, 22050 Hz mono, 8 kbit/s: 26-byte frames of 576 samples, all silent. */
    public static byte[] silence(int seconds) {
        byte[] b = new byte[mp3Size(seconds)];
        for (int o = 0; o < b.length; o += 26) {
            b[o] = (byte) 0xFF;
            b[o + 1] = (byte) 0xF3;
            b[o + 2] = (byte) 0x10;
            b[o + 3] = (byte) 0xC4;
        }
        return b;
    }

    static int mp3Size(int seconds) {
        return (int) Math.ceil(seconds * 22050 / 576.0) * 26;
    }

    /** A whole number, or -1. */
    public static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The whole numbers (from 0) of a comma list; none for null. */
    public static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<Long>();
        for (String p : csv == null ? new String[0] : csv.split(",")) {
            long id = number(p);
            if (id >= 0) {
                out.add(id);
            }
        }
        return out;
    }

    /** ps = page size (none: all), pn = page number from 0. */
    private static <T> List<T> page(List<T> all, Call c) {
        int ps = (int) c.l("ps", 0), pn = (int) c.l("pn", 0);
        if (ps <= 0) {
            return all;
        }
        int from = Math.min(all.size(), Math.max(0, pn) * ps);
        return all.subList(from, Math.min(all.size(), from + ps));
    }

    // ---- routes ----

    private void routes() throws IOException {
        accountRoutes();
        deviceRoutes();
        libraryRoutes();
        friendRoutes();
        catalogueRoutes();
        new RadioProxyRoutes(base).addTo(routes);
    }

    private Map<String, Object> login(Call c, User u) {
        u.loggedIn = true;
        c.setCookie = "JSESSIONID=" + u.sessionId + "; Path=/";
        return ok("msg", "Login success", "id", u.id, "name", u.username, "mail", u.mail, "nickname", u.nickname,
                "phone", u.phone, "birthday", u.birthday, "headimg", u.headimg, "brief", u.brief, "sex", u.sex);
    }

    /** QQ (kind "qq:") or WeChat ("wx:") sign-in: the openId's account, made on first use. */
    private Object social(Call c, String kind) {
        String openId = c.s("openId");
        if (openId.isEmpty() || c.s("accessToken").isEmpty()) {
            return err(1, "Missing openId or accessToken");
        }
        User u = state.openIds.get(kind + openId);
        if (u == null) {
            String nick = c.s("nickname");
            u = state.newUser(kind.replace(':', '_') + openId, "", "", "", nick.isEmpty() ? openId : nick);
            u.sex = (int) c.l("sex", 0);
            if (c.s("head").startsWith("http")) {
                u.headimg = c.s("head");
            }
            state.openIds.put(kind + openId, u);
        }
        return login(c, u);
    }

    private void accountRoutes() {
        on("/api/userlogin", c -> {
            User u = state.byLogin(c.s("username"), c.s("mail"), c.s("phone"));
            if (u == null) {
                return err(1, "Not found user");
            }
            if (u.password.isEmpty() || !u.password.equals(c.s("password"))) {
                return err(2, "Password error");
            }
            return login(c, u);
        });
        user("/api/userlogout", (c, u) -> {
            u.loggedIn = false;
            return ok();
        });
        on("/api/check", c -> c.user == null ? err(100, "Not logged in") : ok("sid", c.user.sessionId));
        on("/api/useregister", c -> {
            String name = c.s("username"), pw = c.s("password"), mail = c.s("mail"), phone = c.s("phone");
            if (name.trim().isEmpty() || pw.isEmpty()) {
                return err(4, "Username and password required");
            }
            if (state.user(name) != null) {
                return err(1, "User exists");
            }
            if (!mail.isEmpty() && state.byLogin("", mail, "") != null) {
                return err(2, "Mail exists");
            }
            if (!phone.isEmpty() && state.byLogin("", "", phone) != null) {
                return err(3, "Phone exists");
            }
            return ok("msg", "Register success", "id", state.newUser(name, pw, mail, phone, name).id);
        });
        on("/user/reset", c -> {
            User u = state.byLogin(c.s("username"), c.s("mail"), c.s("phone"));
            if (u == null) {
                return err(1, "Not found user");
            }
            if (u.mail.isEmpty()) {
                return err(2, "No mail address for this user");
            }
            Mail mail = new Mail();
            mail.to = u.mail;
            mail.username = u.username;
            mail.password = u.password = state.newPassword();
            mail.text = "Hello " + u.nickname + ", the new password of " + u.username + " is " + mail.password;
            // Nothing is mailed here, unlike the real reset: the message only joins state.outbox,
            // readable through state().
            state.outbox.add(mail);
            return ok("msg", "A new password was sent to " + u.mail);
        });
        // a nickname, mail or phone equal to the current one is refused: no "msg" for the nickname (the name
        // screen shows "enter a different name" then), "No moduser" for mail and phone; so is a malformed mail or phone
        user("/api/usermod", (c, u) -> {
            if (c.q.containsKey("nickname") && c.s("nickname").equals(u.nickname)) {
                return m("ret", 3);
            }
            for (String k : new String[]{"mail", "phone"}) {
                if (c.q.containsKey(k)) {
                    String v = c.s(k);
                    if (v.equals(k.equals("mail") ? u.mail : u.phone)) {
                        return err(1, "No moduser");
                    }
                    if (!v.matches(k.equals("mail") ? "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" : "\\+?\\d{7,15}")) {
                        return err(4, k + " format error");
                    }
                    User other = k.equals("mail") ? state.byLogin("", v, "") : state.byLogin("", "", v);
                    if (other != null) {
                        return err(2, k + " already used");
                    }
                }
            }
            if (c.q.containsKey("nickname")) {
                u.nickname = c.s("nickname");
            }
            if (c.q.containsKey("mail")) {
                u.mail = c.s("mail");
            }
            if (c.q.containsKey("phone")) {
                u.phone = c.s("phone");
            }
            if (c.q.containsKey("brief")) {
                u.brief = c.s("brief");
            }
            if (c.q.containsKey("birthday")) {
                u.birthday = c.s("birthday");
            }
            if (c.q.containsKey("sex")) {
                u.sex = (int) c.l("sex", u.sex);
            }
            return ok();
        });
        user("/api/userchpw", (c, u) -> {
            if (!u.password.equals(c.s("oldpassword"))) {
                return err(1, "Old password error");
            }
            if (c.s("newpassword").isEmpty()) {
                return err(2, "New password empty");
            }
            u.password = c.s("newpassword");
            return ok();
        });
        on("/api/relatelogin", c -> social(c, "qq:"));
        on("/api/weixinrelatelogin", c -> social(c, "wx:"));
        // QQ second step: ties the openId to an account given by username + password, registering it if new
        on("/api/regorlogintwo", c -> {
            String key = "qq:" + c.s("openId");
            if (c.s("openId").isEmpty() || c.s("accessToken").isEmpty()) {
                return err(1, "Missing openId or accessToken");
            }
            User u = state.openIds.get(key);
            if (u == null) {
                String name = c.s("username"), pw = c.s("password");
                if (name.trim().isEmpty() || pw.isEmpty()) {
                    return err(4, "Username and password required");
                }
                u = state.user(name);
                if (u == null) {
                    u = state.newUser(name, pw, c.s("mail"), "", c.s("nickname").isEmpty() ? name : c.s("nickname"));
                    if (c.s("head").startsWith("http")) {
                        u.headimg = c.s("head");
                    }
                } else if (!u.password.equals(pw)) {
                    return err(2, "Password error");
                }
                state.openIds.put(key, u);
            }
            return login(c, u);
        });
        on("/admin/addnote", c -> {
            if (c.s("message").trim().isEmpty()) {
                return err(1, "Empty message");
            }
            Note n = new Note();
            n.username = c.user == null ? "" : c.user.username;
            n.name = c.s("name");
            n.message = c.s("message");
            n.mail = c.s("mail");
            n.phone = c.s("phone");
            n.time = BackendState.now();
            state.notes.add(n);
            return ok();
        });
        on("/UpgradeApp/check", c -> {
            List<Object> lists = new ArrayList<Object>();
            if (state.appVersion > 0) {
                lists.add(m("ch", c.q.containsKey("channel") ? c.s("channel") : "10020001", "sw", state.appVersion,
                        "minsw", "1", "url", base + "/download/soundbox-" + state.appVersion + ".apk", "isforce", false,
                        "startdate", "2017-01-01", "enddate", "2099-12-31"));
            }
            return ok("lists", lists);
        });
    }

    private Map<String, Object> deviceJson(Device d, boolean friend) {
        return m("id", d.did, "dname", d.dname, "devid", d.devid, "onlinetime", d.onlinetime,
                "type", m("tid", 1, "tname", "Smart speaker", "clsname", "Speaker",
                        "clsimg", "api/assets/images/class/terminal002.png", "cname", "soundbox"),
                "configs", d.configs, "status", 0, "lasttime", d.lasttime, "bindtime", d.bindtime, "isfriend", friend ? 1 : 0);
    }

    /** The user's own speaker, or a friend's (shared), or null. */
    private Device visible(User u, long did) {
        Device d = state.byDid(did);
        return d != null && d.owner != 0 && (d.owner == u.id || state.friendMap(u.id).containsKey(d.owner)) ? d : null;
    }

    private void deviceRoutes() {
        on("/device/bindtoken", c -> {
            if (c.s("devid").trim().isEmpty()) {
                return err(1, "devid required");
            }
            return ok("token", state.issueBindToken(c.s("devid").trim(), c.s("dname")));
        });
        on("/device/owner", c -> {
            Device d = state.device(c.s("devid").trim());
            return d == null ? err(1, "Unknown device") : ok("uid", d.owner);
        });
        user("/api/userdeviceadd", (c, u) -> {
            String devid = state.bindTokens.get(c.s("token").trim());
            if (devid == null) {
                return err(1, "Invalid token");
            }
            Device d = state.device(devid);
            if (d.owner != 0 && d.owner != u.id) {
                return err(2, "Device bound to another user");
            }
            state.bindTokens.remove(c.s("token").trim());
            if (d.owner == 0) {
                d.owner = u.id;
                d.bindtime = BackendState.now();
            }
            return ok("username", u.username, "uid", u.id, "did", d.did, "devid", d.devid);
        });
        user("/api/userdeviceget", (c, u) -> {
            List<Object> out = new ArrayList<Object>();
            for (Device d : state.devices) {
                if (d.owner == u.id) {
                    out.add(deviceJson(d, false));
                }
            }
            for (Device d : state.devices) {
                if (d.owner != 0 && state.friendMap(u.id).containsKey(d.owner)) {
                    out.add(deviceJson(d, true));
                }
            }
            return ok("devices", out);
        });
        // configs=key:value, one pair a call (the value may hold more colons: songlist:2:1;1:101)
        user("/api/userdeviceconfig", (c, u) -> {
            Device d = visible(u, c.l("did", -1));
            if (d == null) {
                return err(1, "Not found device");
            }
            String cfg = c.s("configs");
            int i = cfg.indexOf(':');
            if (i <= 0) {
                return err(2, "Bad configs");
            }
            String k = cfg.substring(0, i), v = cfg.substring(i + 1);
            // a string value may come quoted (songlist:"2:1;10:32"); songlist -1 is no presets
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                v = v.substring(1, v.length() - 1);
            }
            if (k.equals("songlist") && v.equals("-1")) {
                v = "";
            }
            d.configs.put(k, k.equals("onbootplay") && number(v) >= 0 ? (Object) (int) number(v) : v);
            if (k.equals("dname")) {
                d.dname = v;
            }
            return ok();
        });
        user("/api/userdevicerm", (c, u) -> {
            Device d = state.byDid(c.l("did", -1));
            if (d == null || d.owner != u.id) {
                return err(1, "Not your device");
            }
            d.owner = 0;
            d.bindtime = "";
            return ok();
        });
        on("/api/deviceupgrade", c -> {
            Device d = state.device(c.s("devid"));
            if (d == null) {
                return err(1, "Not found device");
            }
            String sw = c.q.containsKey("sw") ? c.s("sw") : String.valueOf(d.configs.get("sversion"));
            String hw = c.q.containsKey("hw") ? c.s("hw") : String.valueOf(d.configs.get("hversion"));
            if (compareVersions(sw, state.firmware) >= 0) {
                return m("ret", 1, "msg", "No update", "hw", hw, "sw", sw, "tsw", sw);
            }
            return ok("msg", "New firmware", "url", base + "/firmware/" + state.firmware + ".bin", "isforce", false,
                    "hw", hw, "sw", sw, "tsw", state.firmware);
        });
        on("/SoftwareHardwareFunction/query", c -> {
            List<Object> lists = new ArrayList<Object>();
            for (int i = 0; i < FUNCTIONS.length; i++) {
                lists.add(m("id", i + 1, "name", FUNCTIONS[i]));
            }
            return ok("lists", lists);
        });
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Math.max(0, number(x[i])) : 0, q = i < y.length ? Math.max(0, number(y[i])) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private Map<String, Object> entryJson(Entry e, boolean favourite) {
        Map<String, Object> m = m("id", e.id, "type", e.type, "mid", e.mid, "title", e.title, "img", e.img, "time", e.time);
        if (favourite) {
            m.put("imgurl", e.img);
        }
        return m;
    }

    /** Adds to a favourites or history list (newest first); an entry already there is kept (favourites) or moved up (history). */
    private Object addEntry(List<Entry> list, Call c, boolean history) {
        int type = (int) c.l("type", -1);
        long mid = c.l("mid", -1);
        if (type < 0 || mid < 0) {
            return err(2, "Bad type or mid");
        }
        for (Entry e : list) {
            if (e.type == type && e.mid == mid) {
                if (!history) {
                    return ok("msg", "Already added", "id", e.id);
                }
                list.remove(e);
                e.time = BackendState.now();
                list.add(0, e);
                return ok("id", e.id);
            }
        }
        Entry e = new Entry();
        e.id = state.nextEntry++;
        e.type = type;
        e.mid = mid;
        e.title = c.s("title");
        e.img = c.s("imgurl");
        e.time = BackendState.now();
        list.add(0, e);
        return ok("id", e.id);
    }

    private static Object removeEntry(List<Entry> list, long id) {
        for (Iterator<Entry> it = list.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
                return ok();
            }
        }
        return err(1, "Not found");
    }

    private Object entries(List<Entry> list, boolean favourite) {
        List<Object> out = new ArrayList<Object>();
        for (Entry e : list) {
            out.add(entryJson(e, favourite));
        }
        return ok("cnt", out.size(), "lists", out);
    }

    private Map<String, Object> menuJson(SongMenu menu, User u) {
        List<Object> musics = new ArrayList<Object>();
        for (Long id : menu.musics) {
            Song s = cat.song(id);
            if (s != null) {
                musics.add(m("id", s.id, "name", s.name, "imgurl", cat.img(s.poster), "singer", cat.singer(s.singer).name));
            }
        }
        String img = menu.imgurl.isEmpty() && !musics.isEmpty() ? (String) ((Map<?, ?>) musics.get(0)).get("imgurl") : menu.imgurl;
        return m("id", menu.id, "name", menu.name, "imgurl", img, "desc", menu.desc, "tag", menu.tag, "time", menu.time,
                "author", u.nickname, "isshare", menu.share, "musics", musics);
    }

    private SongMenu menu(User u, long id) {
        for (SongMenu menu : BackendState.list(state.menus, u.id)) {
            if (menu.id == id) {
                return menu;
            }
        }
        return null;
    }

    /** Sets the fields the call carries. */
    private static void editMenu(SongMenu menu, Call c) {
        if (c.q.containsKey("name")) {
            menu.name = c.s("name");
        }
        if (c.q.containsKey("desc")) {
            menu.desc = c.s("desc");
        }
        if (c.q.containsKey("isshare")) {
            menu.share = c.s("isshare").equals("true");
        }
        if (c.q.containsKey("imgurl")) {
            menu.imgurl = c.s("imgurl");
        }
        if (c.q.containsKey("tag")) {
            menu.tag = c.s("tag");
        }
        if (c.q.containsKey("musics")) {
            menu.musics = ids(c.s("musics"));
        }
    }

    private void libraryRoutes() {
        user("/api/userfavoriteadd", (c, u) -> addEntry(BackendState.list(state.favourites, u.id), c, false));
        user("/api/userfavoriterm", (c, u) -> removeEntry(BackendState.list(state.favourites, u.id), c.l("id", -1)));
        user("/api/userfavoriteget", (c, u) -> entries(BackendState.list(state.favourites, u.id), true));
        user("/api/userhistoryadd", (c, u) -> addEntry(BackendState.list(state.history, u.id), c, true));
        user("/api/userhistoryrm", (c, u) -> removeEntry(BackendState.list(state.history, u.id), c.l("id", -1)));
        user("/api/userhistoryget", (c, u) -> entries(BackendState.list(state.history, u.id), false));
        user("/api/usersonglistget", (c, u) -> {
            List<Object> out = new ArrayList<Object>();
            for (SongMenu menu : BackendState.list(state.menus, u.id)) {
                out.add(menuJson(menu, u));
            }
            return ok("cnt", out.size(), "lists", out);
        });
        user("/api/usersonglistadd", (c, u) -> {
            if (c.s("name").trim().isEmpty()) {
                return err(2, "Name required");
            }
            SongMenu menu = new SongMenu();
            menu.id = state.nextMenu++;
            editMenu(menu, c);
            menu.time = BackendState.now();
            BackendState.list(state.menus, u.id).add(menu);
            return ok("id", menu.id);
        });
        user("/api/usersonglistrm", (c, u) -> {
            SongMenu menu = menu(u, c.l("id", -1));
            if (menu == null) {
                return err(1, "Not found");
            }
            BackendState.list(state.menus, u.id).remove(menu);
            return ok();
        });
        user("/api/usersonglistmod", (c, u) -> {
            SongMenu menu = menu(u, c.l("id", -1));
            if (menu == null) {
                return err(1, "Not found");
            }
            editMenu(menu, c);
            if (c.s("uptime").equals("1")) {
                menu.time = BackendState.now();
            }
            return ok();
        });
        // replaces the songs (the app sends the ids that remain after a delete)
        user("/api/usersongadd", (c, u) -> {
            SongMenu menu = menu(u, c.l("id", -1));
            if (menu == null) {
                return err(1, "Not found");
            }
            menu.musics = ids(c.s("musics"));
            return ok();
        });
    }

    private static Map<String, Object> friendJson(User f, String idKey, String time) {
        return m(idKey, f.id, "username", f.username, "nickname", f.nickname, "headimg", f.headimg, "time", time);
    }

    private FriendRequest request(User to, long from, String time) {
        for (FriendRequest r : state.requests) {
            if (r.to == to.id && r.from == from && (time.isEmpty() || r.time.equals(time))) {
                return r;
            }
        }
        return null;
    }

    private void friendRoutes() {
        on("/api/usersearch", c -> {
            String k = c.s("username").trim().toLowerCase();
            List<Object> out = new ArrayList<Object>();
            for (User u : state.users) {
                if (!k.isEmpty() && u != c.user && (u.username.toLowerCase().contains(k) || u.nickname.toLowerCase().contains(k))) {
                    out.add(friendJson(u, "sysid", ""));
                }
            }
            return ok("lists", out);
        });
        user("/api/addfriend", (c, u) -> {
            User to = state.byId(c.l("uid", -1));
            if (to == null || to == u) {
                return err(1, "Not found user");
            }
            if (state.friendMap(u.id).containsKey(to.id)) {
                return err(3, "Already friends");
            }
            FriendRequest r = new FriendRequest();
            r.from = u.id;
            r.to = to.id;
            r.time = BackendState.now();
            r.msg = c.s("msg");
            state.requests.add(r);
            return ok();
        });
        user("/api/queryfriendrequest", (c, u) -> {
            List<Object> out = new ArrayList<Object>();
            for (FriendRequest r : state.requests) {
                if (r.to == u.id) {
                    Map<String, Object> m = friendJson(state.byId(r.from), "fuserid", r.time);
                    m.put("msg", r.msg);
                    out.add(m);
                }
            }
            return ok("lists", out);
        });
        user("/api/queryallfriend", (c, u) -> {
            List<Object> out = new ArrayList<Object>();
            for (Map.Entry<Long, String> f : state.friendMap(u.id).entrySet()) {
                out.add(friendJson(state.byId(f.getKey()), "fuserid", f.getValue()));
            }
            return ok("lists", out);
        });
        // accepting makes both friends: each then sees the other's speakers ("isfriend":1)
        user("/api/agreefriendrequest", (c, u) -> {
            long from = c.l("uid", -1);
            if (state.friendMap(u.id).containsKey(from)) {
                state.requests.remove(request(u, from, c.s("time")));
                return err(3, "Already friends");
            }
            FriendRequest r = request(u, from, c.s("time"));
            if (r == null) {
                return err(1, "Not found request");
            }
            String now = BackendState.now();
            state.friendMap(u.id).put(from, now);
            state.friendMap(from).put(u.id, now);
            for (Iterator<FriendRequest> it = state.requests.iterator(); it.hasNext(); ) {
                FriendRequest x = it.next();
                if (x.from == from && x.to == u.id || x.from == u.id && x.to == from) {
                    it.remove();
                }
            }
            return ok();
        });
        user("/api/rejectfriendrequest", (c, u) -> {
            FriendRequest r = request(u, c.l("uid", -1), c.s("time"));
            if (r == null) {
                return err(1, "Not found request");
            }
            state.requests.remove(r);
            return ok();
        });
        user("/api/deletefriend", (c, u) -> {
            long f = c.l("uid", -1);
            if (state.friendMap(u.id).remove(f) == null) {
                return err(1, "Not a friend");
            }
            state.friendMap(f).remove(u.id);
            return ok();
        });
    }

    private void catalogueRoutes() {
        on("/get/song", c -> {
            if (c.q.containsKey("ids")) {
                List<Song> list = new ArrayList<Song>();
                for (Long id : ids(c.s("ids"))) {
                    if (cat.song(id) != null) {
                        list.add(cat.song(id));
                    }
                }
                return cat.songsJson(list);
            }
            Song s = cat.song(c.l("id", -1));
            return s == null ? err(1, "Not found song") : cat.songJson(s);
        });
        on("/get/gedan", c -> {
            SongList l = cat.songList(c.l("id", -1));
            if (l == null) {
                return err(1, "Not found song list");
            }
            Map<String, Object> m = cat.listJson(l);
            m.put("songs", cat.songsJson(page(cat.songsIn(l), c)));
            return m;
        });
        on("/get/songList", c -> {
            Singer s = cat.singer(c.l("sid", -1));
            if (s == null) {
                return err(1, "Not found singer");
            }
            return m("ret", 0, "singer", s.name, "headIcon", cat.img(s.img), "songs", cat.songsJson(page(cat.songsOf(s.id), c)));
        });
        on("/get/singerList", c -> {
            long area = c.l("area", 0), sex = c.l("sex", 0);
            String ch = c.s("char1st").trim();
            List<Object> out = new ArrayList<Object>();
            for (Singer s : cat.singers) {
                if ((area <= 0 || s.area == area) && (sex <= 0 || s.sex == sex) && (ch.isEmpty() || s.initial.equalsIgnoreCase(ch))) {
                    out.add(cat.singerJson(s));
                }
            }
            return m("ret", 0, "list", page(out, c));
        });
        on("/get/gedantag", c -> m("ret", 0, "tags", cat.tags));
        on("/get/gedanbytag", c -> {
            List<Object> out = new ArrayList<Object>();
            for (SongList l : cat.songlists) {
                for (String t : Arrays.asList(l.tag.split(","))) {
                    if (t.trim().equalsIgnoreCase(c.s("tag").trim())) {
                        out.add(cat.listJson(l));
                    }
                }
            }
            return m("ret", 0, "list", page(out, c));
        });
        on("/api/protal", c -> m("ret", 0, "rlist", cat.portal(c.s("gid"), (int) c.l("max", 0))));
        on("/api/search", c -> cat.search(c.s("name")));
        on("/api/hotwords", c -> m("ret", 0, "list", cat.hotwords((int) c.l("max", 20))));
    }
}
