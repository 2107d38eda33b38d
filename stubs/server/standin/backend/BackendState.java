// Stand-in for the app's back-end server: its in-memory state (accounts, sessions, speakers, favourites, history,
// song menus, friends, the password-reset outbox and feedback notes). Tests read it through the public methods.
package standin.backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendState {
    public static class User {
        public long id;
        public String username, password, mail = "", phone = "", nickname = "", birthday = "", headimg = "/img/head.png",
                brief = "";
        public int sex;
        /** Stable per user: login hands out the same JSESSIONID again; logout only marks it logged out. */
        public String sessionId;
        public boolean loggedIn;
    }

    public static class Device {
        public long did;
        public String devid, dname, bindtime = "", onlinetime = "", lasttime = "";
        /** 0 = not bound to any account. */
        public long owner;
        public final Map<String, Object> configs = new LinkedHashMap<String, Object>();
    }

    /** A favourite or a history entry. */
    public static class Entry {
        public int id, type;
        public long mid;
        public String title = "", img = "", time;
    }

    public static class SongMenu {
        public int id;
        public String name, desc = "", imgurl = "", tag = "", time;
        public boolean share;
        public List<Long> musics = new ArrayList<Long>();
    }

    public static class FriendRequest {
        public long from, to;
        public String time, msg;
    }

    /** What the password-reset mail would carry. */
    public static class Mail {
        public String to, username, password, text;
    }

    public static class Note {
        public String username, name, message, mail, phone, time;
    }

    final List<User> users = new ArrayList<User>();
    final Map<String, User> openIds = new HashMap<String, User>();
    final List<Device> devices = new ArrayList<Device>();
    final Map<Long, List<Entry>> favourites = new HashMap<Long, List<Entry>>();
    final Map<Long, List<Entry>> history = new HashMap<Long, List<Entry>>();
    final Map<Long, List<SongMenu>> menus = new HashMap<Long, List<SongMenu>>();
    /** user id -> friend id -> since */
    final Map<Long, Map<Long, String>> friends = new HashMap<Long, Map<Long, String>>();
    final List<FriendRequest> requests = new ArrayList<FriendRequest>();
    final List<Mail> outbox = new ArrayList<Mail>();
    final List<Note> notes = new ArrayList<Note>();
    final Map<String, String> bindTokens = new HashMap<String, String>();
    int appVersion = 2;
    String firmware = "1.0.0";
    int nextEntry = 1, nextMenu = 1;
    private final SecureRandom random = new SecureRandom();

    BackendState(Catalogue cat) {
        User alice = newUser("alice", "alice123", "alice@example.com", "13800000001", "Alice");
        alice.birthday = "1990-05-07 12:00:00";
        alice.sex = 2;
        alice.brief = "Music lover";
        newUser("bob", "bob123", "bob@example.com", "13800000002", "Bob");
        newDevice("5C0000000001", "Kitchen").owner = alice.id;
        newDevice("5C0000000002", "Bedroom").owner = alice.id;
        newDevice("5C0000000003", "Study");
        for (Device d : devices) {
            if (d.owner != 0) {
                d.bindtime = "2018-03-01 10:00:00";
            }
        }
        // the app never adds history itself (the speakers do), so alice starts with some
        for (long id : new long[]{135, 127, 101}) {
            Entry e = new Entry();
            e.id = nextEntry++;
            e.type = 1;
            e.mid = id;
            e.title = cat.song(id).name;
            e.img = cat.img(cat.song(id).poster);
            e.time = "2018-03-02 08:00:0" + e.id;
            list(history, alice.id).add(0, e);
        }
        SongMenu m = new SongMenu();
        m.id = nextMenu++;
        m.name = "Weekend mix";
        m.tag = "Pop,Happy";
        m.time = "2018-03-02 09:00:00";
        m.musics.add(101L);
        m.musics.add(127L);
        m.musics.add(130L);
        list(menus, alice.id).add(m);
    }

    // ---- read access for tests (lists are copies) ----

    public synchronized List<User> users() {
        return copy(users);
    }

    public synchronized User user(String username) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /** The logged-in user holding this JSESSIONID, or null. */
    public synchronized User userBySession(String sessionId) {
        for (User u : users) {
            if (u.loggedIn && u.sessionId.equals(sessionId)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<Device> devices() {
        return copy(devices);
    }

    public synchronized Device device(String devid) {
        for (Device d : devices) {
            if (d.devid.equalsIgnoreCase(devid)) {
                return d;
            }
        }
        return null;
    }

    public synchronized List<Entry> favourites(String username) {
        return copy(list(favourites, user(username).id));
    }

    public synchronized List<Entry> history(String username) {
        return copy(list(history, user(username).id));
    }

    public synchronized List<SongMenu> songMenus(String username) {
        return copy(list(menus, user(username).id));
    }

    /** Usernames of the user's friends. */
    public synchronized List<String> friends(String username) {
        List<String> out = new ArrayList<String>();
        for (Long id : friendMap(user(username).id).keySet()) {
            out.add(byId(id).username);
        }
        return out;
    }

    public synchronized List<FriendRequest> friendRequests() {
        return copy(requests);
    }

    public synchronized List<Mail> outbox() {
        return copy(outbox);
    }

    public synchronized List<Note> notes() {
        return copy(notes);
    }

    // ---- what a speaker or a test may set ----

    /** The token a speaker hands the app for binding (GET /device/bindtoken does the same); an unknown devid is a new speaker. */
    public synchronized String issueBindToken(String devid, String dname) {
        Device d = device(devid);
        if (d == null) {
            d = newDevice(devid, dname == null || dname.isEmpty() ? "Speaker " + devid.substring(Math.max(0, devid.length() - 4)) : dname);
        }
        String token = String.valueOf(10000000 + random.nextInt(90000000));
        bindTokens.put(token, d.devid);
        return token;
    }

    /** The app version code /UpgradeApp/check offers (0 = none). */
    public synchronized void setAppVersion(int versionCode) {
        appVersion = versionCode;
    }

    public synchronized void setFirmwareVersion(String version) {
        firmware = version;
    }

    /** The app treats a speaker as reachable through the relay only when this starts with "20". */
    public synchronized void setOnlineTime(String devid, String time) {
        device(devid).onlinetime = time;
    }

    // ---- for the routes (called under the lock) ----

    User newUser(String username, String password, String mail, String phone, String nickname) {
        User u = new User();
        u.id = users.size() + 1;
        u.username = username;
        u.password = password;
        u.mail = mail;
        u.phone = phone;
        u.nickname = nickname;
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02X", x));
        }
        u.sessionId = sid.toString();
        users.add(u);
        return u;
    }

    private Device newDevice(String devid, String dname) {
        Device d = new Device();
        d.did = devices.size() + 1;
        d.devid = devid;
        d.dname = dname;
        d.configs.put("dname", dname);
        d.configs.put("soundquality", "stereo");
        d.configs.put("onbootplay", 1);
        d.configs.put("relation", "独立"); // "independent", as DeviceBean's sample: no group
        d.configs.put("songlist", "");
        d.configs.put("devicemode", "");
        d.configs.put("volume", "30");
        d.configs.put("hversion", "1.0");
        d.configs.put("sversion", "0.9.0");
        d.configs.put("channel", "");
        devices.add(d);
        return d;
    }

    User byId(long id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    /** The user every given (non-empty) identifier matches, or null when none is given or they disagree. */
    User byLogin(String username, String mail, String phone) {
        if (username.isEmpty() && mail.isEmpty() && phone.isEmpty()) {
            return null;
        }
        for (User u : users) {
            if ((username.isEmpty() || u.username.equalsIgnoreCase(username))
                    && (mail.isEmpty() || u.mail.equalsIgnoreCase(mail))
                    && (phone.isEmpty() || u.phone.equals(phone))) {
                return u;
            }
        }
        return null;
    }

    Device byDid(long did) {
        for (Device d : devices) {
            if (d.did == did) {
                return d;
            }
        }
        return null;
    }

    Map<Long, String> friendMap(long uid) {
        Map<Long, String> m = friends.get(uid);
        if (m == null) {
            m = new LinkedHashMap<Long, String>();
            friends.put(uid, m);
        }
        return m;
    }

    String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static <T> List<T> list(Map<Long, List<T>> m, long uid) {
        List<T> l = m.get(uid);
        if (l == null) {
            l = new ArrayList<T>();
            m.put(uid, l);
        }
        return l;
    }

    private static <T> List<T> copy(List<T> l) {
        return Collections.unmodifiableList(new ArrayList<T>(l));
    }
}
