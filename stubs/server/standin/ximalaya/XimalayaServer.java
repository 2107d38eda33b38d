// Stand-in for the Ximalaya open API (ApiUtils.XMLY_API_PREFIX): talking-book categories, tags, albums and their tracks, live radios, search, over HTTP on 127.0.0.1.
package standin.ximalaya;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.backend.BackendServer.ids;
import static standin.backend.BackendServer.load;
import static standin.backend.BackendServer.m;
import static standin.backend.BackendServer.number;
import static standin.backend.BackendServer.png;
import static standin.backend.BackendServer.query;
import static standin.backend.BackendServer.send;
import static standin.backend.BackendServer.server;
import static standin.backend.BackendServer.shutDown;
import static standin.backend.BackendServer.silence;

/**
 * Answers the routes ApiUtils' Xmly* builders call, under the path of XMLY_API_PREFIX, from ximalaya.json. The
 * signature ("sig") is not checked. Pages are 1-based with "count" per page (default 20), as the real API pages.
 * Media: /media/track/{id}.mp3 (silent, the track's length), /media/radio/{id}.mp3 (a silent stream), /img/*.png.
 */
public class XimalayaServer {
    public static final String PREFIX = "/openapi-gateway-app";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long UPDATED = 1500000000000L;
    private static final int RADIO_SECONDS = 300;

    static class Data {
        List<Category> categories;
        List<Province> provinces;
        List<Tag> tags;
        List<Album> albums;
        List<Radio> radios;
    }

    static class Category {
        long id;
        String category_name;
    }

    static class Province {
        long province_code;
        String province_name;
    }

    static class Tag {
        long id, category_id;
        String tag_name;
    }

    static class Album {
        long id, category_id, play_count;
        List<String> tags;
        String album_title, album_intro, announcer;
        int tracks, seconds;
    }

    static class Radio {
        long id, province_code, play_count;
        int radio_type;
        String radio_name, radio_desc, program_name;
    }

    interface Route {
        Object run(Map<String, String> q) throws Exception;
    }

    private final HttpServer http;
    private final String root;
    private final Data data;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final Map<Integer, byte[]> mp3 = new HashMap<Integer, byte[]>();
    private final byte[] png;

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static XimalayaServer start(int port) throws IOException {
        return new XimalayaServer(port);
    }

    private XimalayaServer(int port) throws IOException {
        data = load("standin/ximalaya/ximalaya.json", Data.class);
        png = png(0xCC6633);
        http = server(port, "ximalaya-standin");
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        routes();
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for ApiUtils.XMLY_API_PREFIX: http://127.0.0.1:port/openapi-gateway-app. */
    public String baseUrl() {
        return root + PREFIX;
    }

    /** Radio ids in the data, in file order (read-only). */
    public List<Long> radioIds() {
        List<Long> ids = new ArrayList<Long>();
        for (Radio r : data.radios) {
            ids.add(r.id);
        }
        return ids;
    }

    public void stop() {
        shutDown(http);
    }

    public static void main(String[] args) throws Exception {
        XimalayaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] body;
        try {
            Object out = null;
            if (path.startsWith(PREFIX + "/")) {
                // Only the paths put in routes() are answered, so any other route of the open API
                // falls through to the 404 answer below, where the real service would serve it.
                Route r = routes.get(path.substring(PREFIX.length()));
                // Besides sig, no common parameter such as app_key is read, so requests need no
                // registered app key here, unlike the real open API.
                out = r == null ? null : r.run(query(ex.getRequestURI().getRawQuery()));
            }
            byte[] media = out == null ? file(path) : null;
            if (media != null) {
                body = media;
                type = path.endsWith(".png") ? "image/png" : "audio/mpeg";
            } else {
                if (out == null) {
                    status = 404;
                    out = error(404, "no such resource: " + path);
                } else if (out instanceof Failure) {
                    status = 400;
                    out = ((Failure) out).body;
                }
                body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = GSON.toJson(error(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, status, type, body);
    }

    /** An error answer (HTTP 400) in the open API's error shape. */
    static final class Failure {
        final Object body;

        Failure(int no, String desc) {
            body = error(no, desc);
        }
    }

    private static Map<String, Object> error(int no, String desc) {
        return m("error_no", no, "error_code", String.valueOf(no), "error_desc", desc);
    }

    private byte[] file(String path) {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return png;
        }
        if (path.startsWith("/media/track/") && path.endsWith(".mp3")) {
            long id = number(path.substring(13, path.length() - 4));
            Album a = albumOfTrack(id);
            return a == null ? null : audio(a.seconds);
        }
        if (path.startsWith("/media/radio/") && path.endsWith(".mp3")) {
            return radio(number(path.substring(13, path.length() - 4))) == null ? null : audio(RADIO_SECONDS);
        }
        return null;
    }

    private synchronized byte[] audio(int seconds) {
        byte[] b = mp3.get(seconds);
        if (b == null) {
            b = silence(seconds);
            mp3.put(seconds, b);
        }
        return b;
    }

    // ---- data ----

    private Album album(long id) {
        for (Album a : data.albums) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** Track ids are album id * 1000 + episode number (1-based). */
    private Album albumOfTrack(long id) {
        Album a = album(id / 1000);
        return a != null && id % 1000 >= 1 && id % 1000 <= a.tracks ? a : null;
    }

    private Radio radio(long id) {
        for (Radio r : data.radios) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    private String img(String name) {
        return root + "/img/" + name + ".png";
    }

    private Map<String, Object> albumJson(Album a) {
        return m("id", a.id, "kind", "album", "album_title", a.album_title, "album_tags", String.join(",", a.tags),
                "album_intro", a.album_intro, "cover_url_small", img("album" + a.id), "cover_url_middle", img("album" + a.id),
                "cover_url_large", img("album" + a.id), "announcer", m("id", a.announcer.hashCode() & 0xffff,
                        "nickname", a.announcer, "avatar_url", img("announcer")),
                "play_count", a.play_count, "include_track_count", a.tracks, "category_id", a.category_id,
                "can_download", true, "updated_at", UPDATED, "created_at", UPDATED);
    }

    private Map<String, Object> trackJson(Album a, int n) {
        long id = a.id * 1000 + n;
        String url = root + "/media/track/" + id + ".mp3";
        int size = audio(a.seconds).length;
        Map<String, Object> album = m("id", a.id, "album_title", a.album_title, "cover_url_small", img("album" + a.id),
                "cover_url_middle", img("album" + a.id), "cover_url_large", img("album" + a.id));
        return m("id", id, "kind", "track", "track_title", a.album_title + " 第" + n + "集", "track_tags", String.join(",", a.tags),
                "track_intro", a.album_intro, "cover_url_small", img("album" + a.id), "cover_url_middle", img("album" + a.id),
                "cover_url_large", img("album" + a.id), "announcer", albumJson(a).get("announcer"), "duration", a.seconds,
                "play_count", a.play_count / a.tracks, "favorite_count", n * 10, "comment_count", n, "download_count", n * 5,
                "order_num", n - 1, "source", 1, "play_url_32", url, "play_size_32", size, "play_url_64", url, "play_size_64", size,
                "play_url_24_m4a", "", "play_size_24_m4a", "", "play_url_64_m4a", "", "play_size_64_m4a", "",
                "download_url", url, "download_size", size, "can_download", true, "subordinated_album", album,
                "updated_at", UPDATED + n, "created_at", UPDATED + n);
    }

    private Map<String, Object> radioJson(Radio r) {
        String url = root + "/media/radio/" + r.id + ".mp3";
        return m("id", r.id, "kind", "radio", "radio_name", r.radio_name, "radio_desc", r.radio_desc,
                "program_name", r.program_name, "schedule_id", r.id * 100 + 1, "support_bitrates", new int[]{24, 64},
                "rate24_aac_url", url, "rate24_ts_url", "", "rate64_aac_url", url, "rate64_ts_url", "",
                "radio_play_count", r.play_count, "cover_url_small", img("radio" + r.id), "cover_url_large", img("radio" + r.id),
                "updated_at", UPDATED);
    }

    /** One page of all ("page" from 1, "count" per page) with the paging keys, under key. */
    private static Map<String, Object> page(List<?> all, Map<String, String> q, String key) {
        int count = (int) Math.max(1, q.containsKey("count") ? number(q.get("count")) : 20);
        int page = (int) Math.max(1, number(q.containsKey("page") ? q.get("page") : "1"));
        int from = Math.min(all.size(), (page - 1) * count);
        return m("total_page", (all.size() + count - 1) / count, "total_count", all.size(), "current_page", page,
                key, all.subList(from, Math.min(all.size(), from + count)));
    }

    private static boolean matches(String text, String q) {
        return q != null && !q.trim().isEmpty()
                && text.toLowerCase(Locale.ROOT).contains(q.trim().toLowerCase(Locale.ROOT));
    }

    // ---- routes (paths after PREFIX) ----

    private void routes() {
        routes.put("/customized/categories", q -> data.categories);
        routes.put("/tags/list", q -> {
            long cat = number(String.valueOf(q.get("category_id")));
            List<Object> out = new ArrayList<Object>();
            for (Tag t : data.tags) {
                if (t.category_id == cat) {
                    out.add(m("id", t.id, "kind", "tag", "tag_name", t.tag_name, "cover_url_small", img("tag" + t.id),
                            "cover_url_middle", img("tag" + t.id), "cover_url_large", img("tag" + t.id)));
                }
            }
            return out;
        });
        routes.put("/albums/hot", q -> {
            long cat = number(String.valueOf(q.get("category_id")));
            String tag = q.get("tag_name") == null ? "" : q.get("tag_name").trim();
            List<Album> found = new ArrayList<Album>();
            for (Album a : data.albums) {
                if (a.category_id == cat && (tag.isEmpty() || a.tags.contains(tag))) {
                    found.add(a);
                }
            }
            Collections.sort(found, (x, y) -> Long.compare(y.play_count, x.play_count));
            List<Object> out = new ArrayList<Object>();
            for (Album a : found) {
                out.add(albumJson(a));
            }
            Map<String, Object> res = page(out, q, "albums");
            res.put("category_id", cat);
            res.put("tag_name", tag);
            return res;
        });
        routes.put("/albums/browse", q -> {
            Album a = album(number(String.valueOf(q.get("album_id"))));
            if (a == null) {
                return new Failure(604, "album not found: " + q.get("album_id"));
            }
            List<Object> tracks = new ArrayList<Object>();
            for (int n = 1; n <= a.tracks; n++) {
                tracks.add(trackJson(a, n));
            }
            if ("desc".equals(q.get("sort"))) {
                Collections.reverse(tracks);
            }
            Map<String, Object> res = m("album_id", a.id, "album_title", a.album_title, "album_intro", a.album_intro,
                    "category_id", a.category_id, "cover_url_small", img("album" + a.id), "cover_url_middle", img("album" + a.id),
                    "cover_url_large", img("album" + a.id), "can_download", true);
            res.putAll(page(tracks, q, "tracks"));
            return res;
        });
        routes.put("/tracks/get_batch", q -> {
            List<Object> out = new ArrayList<Object>();
            for (long id : ids(q.get("ids"))) {
                Album a = albumOfTrack(id);
                if (a != null) {
                    out.add(trackJson(a, (int) (id % 1000)));
                }
            }
            return m("tracks", out);
        });
        routes.put("/search/tracks", q -> {
            List<Object> out = new ArrayList<Object>();
            for (Album a : data.albums) {
                for (int n = 1; n <= a.tracks; n++) {
                    Map<String, Object> t = trackJson(a, n);
                    if (matches((String) t.get("track_title"), q.get("q"))) {
                        out.add(t);
                    }
                }
            }
            return page(out, q, "tracks");
        });
        routes.put("/search/radios", q -> {
            List<Object> out = new ArrayList<Object>();
            for (Radio r : data.radios) {
                if (matches(r.radio_name, q.get("q"))) {
                    out.add(radioJson(r));
                }
            }
            return page(out, q, "radios");
        });
        routes.put("/live/radios", q -> {
            int type = (int) number(String.valueOf(q.get("radio_type")));
            if (type < 1 || type > 3 || (type == 2 && number(String.valueOf(q.get("province_code"))) < 0)) {
                return new Failure(206, "radio_type must be 1, 2 (with province_code) or 3");
            }
            long province = number(String.valueOf(q.get("province_code")));
            List<Object> out = new ArrayList<Object>();
            for (Radio r : data.radios) {
                if (r.radio_type == type && (type != 2 || r.province_code == province)) {
                    out.add(radioJson(r));
                }
            }
            return page(out, q, "radios");
        });
        routes.put("/ranks/radios", q -> {
            List<Radio> sorted = new ArrayList<Radio>(data.radios);
            Collections.sort(sorted, (x, y) -> Long.compare(y.play_count, x.play_count));
            int n = (int) Math.max(0, q.containsKey("radio_count") ? number(q.get("radio_count")) : 20);
            List<Object> out = new ArrayList<Object>();
            for (Radio r : sorted.subList(0, Math.min(n, sorted.size()))) {
                out.add(radioJson(r));
            }
            return m("radios", out);
        });
        routes.put("/live/get_radios_by_ids", q -> {
            List<Object> out = new ArrayList<Object>();
            for (long id : ids(q.get("ids"))) {
                if (radio(id) != null) {
                    out.add(radioJson(radio(id)));
                }
            }
            return m("radios", out);
        });
        routes.put("/live/provinces", q -> {
            List<Object> out = new ArrayList<Object>();
            for (Province p : data.provinces) {
                out.add(m("id", p.province_code / 10000, "kind", "province", "province_code", p.province_code,
                        "province_name", p.province_name));
            }
            return out;
        });
    }
}
