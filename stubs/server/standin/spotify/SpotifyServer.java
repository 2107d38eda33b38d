// Stand-in for the Spotify Web API (com.ixbelia.spotify.api.SpotifyBaseQuery.SPOTIFY_API_PREFIX): browse categories, playlists, albums, artists and one user's library, over HTTP on 127.0.0.1.
package standin.spotify;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static standin.backend.BackendServer.load;
import static standin.backend.BackendServer.m;
import static standin.backend.BackendServer.png;
import static standin.backend.BackendServer.query;
import static standin.backend.BackendServer.send;
import static standin.backend.BackendServer.server;
import static standin.backend.BackendServer.shutDown;

/**
 * The routes the app's Spotify queries call, under /v1, from spotify.json, for one user whose bearer token is
 * token() (any other token: 401), and the accounts service's /authorize, which gives that token to the app's sign-in. The user's saved tracks and albums, followed artists and playlists, and tracks
 * added to the user's own playlists are kept in memory. Covers are a tiny PNG at /img/{id}.png.
 */
public class SpotifyServer {
    public static final String PREFIX = "/v1";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    static class Data {
        Map<String, String> user;
        List<Map<String, String>> categories, artists;
        List<Album> albums;
        List<Playlist> playlists;
    }

    static class Album {
        String id, name, artist;
        List<Map<String, Object>> tracks;
    }

    static class Playlist {
        String id, name, owner, description;
        List<String> categories, tracks;
    }

    /** An answer with an HTTP status other than 200 (null body: none). */
    static final class Status {
        final int code;
        final Object body;

        Status(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private final HttpServer http;
    private final String root;
    private final Data data;
    private final String token;
    private final byte[] png;
    private final Set<String> savedTracks = new LinkedHashSet<String>(), savedAlbums = new LinkedHashSet<String>(),
            followedArtists = new LinkedHashSet<String>(), followedPlaylists = new LinkedHashSet<String>();

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static SpotifyServer start(int port) throws IOException {
        return new SpotifyServer(port);
    }

    private SpotifyServer(int port) throws IOException {
        data = load("standin/spotify/spotify.json", Data.class);
        byte[] t = new byte[16];
        new SecureRandom().nextBytes(t);
        StringBuilder b = new StringBuilder("BQ");
        for (byte x : t) {
            b.append(String.format("%02x", x & 0xff));
        }
        // The token is made once per start and never expires, although the authorize redirect
        // advertises expires_in 3600; the Spotify accounts service issues a token per sign-in, and
        // it lapses after an hour.
        token = b.toString();
        png = png(0x1DB954);
        http = server(port, "spotify-standin");
        root = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for SpotifyBaseQuery.SPOTIFY_API_PREFIX: http://127.0.0.1:port/v1. */
    public String baseUrl() {
        return root + PREFIX;
    }

    /** Where the app's sign-in asks for the token (https://accounts.spotify.com): http://127.0.0.1:port. */
    public String accountsUrl() {
        return root;
    }

    /** The user's access token (new at each start). */
    public String token() {
        return token;
    }

    /** The user's Spotify id. */
    public String userId() {
        return data.user.get("id");
    }

    public synchronized Set<String> savedTracks() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(savedTracks));
    }

    public synchronized Set<String> savedAlbums() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(savedAlbums));
    }

    public synchronized Set<String> followedArtists() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(followedArtists));
    }

    public synchronized Set<String> followedPlaylists() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(followedPlaylists));
    }

    /** The track ids of a playlist now, or null. */
    public synchronized List<String> playlistTracks(String id) {
        Playlist p = playlist(id);
        return p == null ? null : Collections.unmodifiableList(new ArrayList<String>(p.tracks));
    }

    public void stop() {
        shutDown(http);
    }

    public static void main(String[] args) throws Exception {
        SpotifyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println(s.baseUrl() + " token " + s.token());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod().toUpperCase();
        Object out;
        try {
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", png);
                return;
            }
            if (path.equals("/authorize")) {
                authorize(ex, query(ex.getRequestURI().getRawQuery()));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!path.startsWith(PREFIX + "/")) {
                out = error(404, "Service not found");
            } else if (auth == null || !auth.equals("Bearer " + token)) {
                out = error(401, auth == null ? "No token provided" : "Invalid access token");
            } else {
                synchronized (this) {
                    out = route(method, path.substring(PREFIX.length() + 1).split("/"), query(ex.getRequestURI().getRawQuery()));
                }
                if (out == null) {
                    out = error(404, "Service not found");
                }
            }
        } catch (Exception e) {
            out = error(500, String.valueOf(e));
        }
        int code = out instanceof Status ? ((Status) out).code : 200;
        Object body = out instanceof Status ? ((Status) out).body : out;
        send(ex, code, "application/json; charset=utf-8", body == null ? null : GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Status error(int code, String message) {
        return new Status(code, m("error", m("status", code, "message", message)));
    }

    // ---- objects ----

    private Map<String, Object> artist(String id) {
        for (Map<String, String> a : data.artists) {
            if (a.get("id").equals(id)) {
                return m("id", id, "name", a.get("name"), "type", "artist", "uri", "spotify:artist:" + id,
                        "href", baseUrl() + "/artists/" + id);
            }
        }
        return null;
    }

    private List<Object> images(String id) {
        return Collections.<Object>singletonList(m("url", root + "/img/" + id + ".png", "height", 300, "width", 300));
    }

    private Album album(String id) {
        for (Album a : data.albums) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private Album albumOfTrack(String trackId) {
        for (Album a : data.albums) {
            for (Map<String, Object> t : a.tracks) {
                if (t.get("id").equals(trackId)) {
                    return a;
                }
            }
        }
        return null;
    }

    private Playlist playlist(String id) {
        for (Playlist p : data.playlists) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    private Map<String, Object> albumJson(Album a) {
        return m("id", a.id, "name", a.name, "type", "album", "album_type", "album", "uri", "spotify:album:" + a.id,
                "href", baseUrl() + "/albums/" + a.id, "images", images(a.id), "artists", Collections.singletonList(artist(a.artist)),
                "total_tracks", a.tracks.size());
    }

    /** A track: simplified (no album) or full. */
    private Map<String, Object> trackJson(String id, boolean full) {
        Album a = albumOfTrack(id);
        for (int i = 0; i < a.tracks.size(); i++) {
            Map<String, Object> t = a.tracks.get(i);
            if (t.get("id").equals(id)) {
                // Track, album and playlist objects here carry only a subset of the Spotify Web
                // API's fields; there is, for example, no popularity, external_urls or
                // release_date.
                Map<String, Object> j = m("id", id, "name", t.get("name"), "type", "track", "uri", "spotify:track:" + id,
                        "href", baseUrl() + "/tracks/" + id, "duration_ms", ((Number) t.get("duration_ms")).intValue(),
                        "track_number", i + 1, "artists", Collections.singletonList(artist(a.artist)));
                if (full) {
                    j.put("album", albumJson(a));
                }
                return j;
            }
        }
        return null;
    }

    private Map<String, Object> playlistJson(Playlist p) {
        String owner = p.owner.equals(userId()) ? data.user.get("display_name") : "Spotify";
        return m("id", p.id, "name", p.name, "description", p.description, "type", "playlist", "uri", "spotify:playlist:" + p.id,
                "href", baseUrl() + "/playlists/" + p.id, "images", images(p.id), "public", true, "collaborative", false,
                "owner", m("id", p.owner, "display_name", owner, "type", "user", "uri", "spotify:user:" + p.owner),
                "tracks", m("href", baseUrl() + "/playlists/" + p.id + "/tracks", "total", p.tracks.size()));
    }

    /** A paging object of all, by "limit" (1..max, default 20) and "offset"; null for a bad limit or offset. */
    private static Map<String, Object> pager(List<?> all, Map<String, String> q, int max, String href) {
        int limit, offset;
        try {
            limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 20;
            offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        } catch (NumberFormatException e) {
            return null;
        }
        if (limit < 1 || limit > max || offset < 0) {
            return null;
        }
        int from = Math.min(all.size(), offset), to = Math.min(all.size(), offset + limit);
        return m("href", href + "?offset=" + offset + "&limit=" + limit, "items", new ArrayList<Object>(all.subList(from, to)),
                "limit", limit, "offset", offset, "total", all.size(),
                "next", to < all.size() ? href + "?offset=" + to + "&limit=" + limit : null,
                "previous", offset > 0 ? href + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null);
    }

    private static Object paged(Map<String, Object> pager) {
        return pager == null ? error(400, "Invalid limit or offset") : pager;
    }

    /** The ids of an "ids" parameter, each known to exists(); null when one is not. */
    private static List<String> ids(Map<String, String> q, java.util.function.Predicate<String> exists) {
        String csv = q.get("ids");
        if (csv == null || csv.trim().isEmpty()) {
            return null;
        }
        List<String> ids = new ArrayList<String>();
        // No cap is put on how many ids one request names, unlike the Spotify library endpoints,
        // which reject more than 50.
        for (String id : csv.split(",")) {
            if (!exists.test(id.trim())) {
                return null;
            }
            ids.add(id.trim());
        }
        return ids;
    }

    /** GET .../contains, PUT (add) or DELETE (remove) the "ids" in set. */
    private static Object library(String method, boolean contains, List<String> ids, Set<String> set, int putCode) {
        if (ids == null) {
            return error(400, "Invalid id");
        }
        if (contains && method.equals("GET")) {
            List<Boolean> out = new ArrayList<Boolean>();
            for (String id : ids) {
                out.add(set.contains(id));
            }
            return out;
        }
        if (!contains && method.equals("PUT")) {
            set.addAll(ids);
            return new Status(putCode, null);
        }
        if (!contains && method.equals("DELETE")) {
            set.removeAll(ids);
            return new Status(putCode, null);
        }
        return error(405, "Method not allowed");
    }

    /**
     * The accounts service's authorize page, for its user who has signed in and approves: the implicit grant
     * (response_type token) redirects to redirect_uri with the user's token in the fragment; anything else is 400.
     */
    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirect = q.get("redirect_uri");
        if (q.get("client_id") == null || !"token".equals(q.get("response_type")) || redirect == null) {
            send(ex, 400, "text/plain", "INVALID_CLIENT".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The redirect happens at once, with no sign-in or consent page, and any client_id and
        // redirect_uri are accepted; a state parameter is not echoed back in the fragment as the
        // Spotify accounts service does.
        ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&token_type=Bearer&expires_in=3600");
        send(ex, 302, "text/plain", null);
    }

    // ---- routes ----

    private Object route(String method, String[] p, Map<String, String> q) {
        String api = baseUrl() + "/";
        boolean get = method.equals("GET");
        if (p[0].equals("me")) {
            if (p.length == 1) {
                return !get ? null : m("id", userId(), "display_name", data.user.get("display_name"), "country", data.user.get("country"),
                        "type", "user", "uri", "spotify:user:" + userId());
            }
            boolean contains = p.length == 3 && p[2].equals("contains");
            if (p.length > 3 || (p.length == 3 && !contains)) {
                return null;
            }
            switch (p[1]) {
                case "tracks":
                    if (p.length == 2 && get) {
                        List<Object> items = new ArrayList<Object>();
                        for (String id : savedTracks) {
                            // added_at is one fixed timestamp for every item, here and for saved
                            // albums and playlist tracks, not the time the item was saved or added
                            // as in the Spotify Web API.
                            items.add(m("added_at", "2020-01-01T00:00:00Z", "track", trackJson(id, true)));
                        }
                        return paged(pager(items, q, 50, api + "me/tracks"));
                    }
                    return library(method, contains, ids(q, id -> albumOfTrack(id) != null), savedTracks, 200);
                case "albums":
                    if (p.length == 2 && get) {
                        List<Object> items = new ArrayList<Object>();
                        for (String id : savedAlbums) {
                            items.add(m("added_at", "2020-01-01T00:00:00Z", "album", albumJson(album(id))));
                        }
                        return paged(pager(items, q, 50, api + "me/albums"));
                    }
                    return library(method, contains, ids(q, id -> album(id) != null), savedAlbums, 200);
                case "following":
                    if (!"artist".equals(q.get("type"))) {
                        return error(400, "type must be artist");
                    }
                    if (p.length == 2 && get) {
                        List<Object> items = new ArrayList<Object>();
                        for (String id : followedArtists) {
                            items.add(artist(id));
                        }
                        // Followed artists come back all at once: limit and after are ignored,
                        // limit is always 20, and next and the after cursor are always null,
                        // whereas the Spotify endpoint pages through them by cursor.
                        return m("artists", m("items", items, "next", null, "total", items.size(),
                                "cursors", m("after", null), "limit", 20, "href", api + "me/following?type=artist"));
                    }
                    return library(method, contains, ids(q, id -> artist(id) != null), followedArtists, 204);
                case "playlists":
                    if (p.length == 2 && get) {
                        List<Object> items = new ArrayList<Object>();
                        for (Playlist pl : data.playlists) {
                            if (pl.owner.equals(userId()) || followedPlaylists.contains(pl.id)) {
                                items.add(playlistJson(pl));
                            }
                        }
                        return paged(pager(items, q, 50, api + "me/playlists"));
                    }
                    return null;
                default:
                    return null;
            }
        }
        if (p[0].equals("browse") && p.length >= 2 && p[1].equals("categories") && get) {
            if (p.length == 2) {
                List<Object> items = new ArrayList<Object>();
                for (Map<String, String> c : data.categories) {
                    items.add(m("id", c.get("id"), "name", c.get("name"), "href", api + "browse/categories/" + c.get("id"),
                            "icons", images("category_" + c.get("id"))));
                }
                Map<String, Object> page = pager(items, q, 50, api + "browse/categories");
                return page == null ? error(400, "Invalid limit or offset") : m("categories", page);
            }
            if (p.length == 4 && p[3].equals("playlists")) {
                String name = null;
                for (Map<String, String> c : data.categories) {
                    if (c.get("id").equals(p[2])) {
                        name = c.get("name");
                    }
                }
                if (name == null) {
                    return error(404, "Specified id doesn't exist");
                }
                List<Object> items = new ArrayList<Object>();
                for (Playlist pl : data.playlists) {
                    if (pl.categories.contains(p[2])) {
                        items.add(playlistJson(pl));
                    }
                }
                Map<String, Object> page = pager(items, q, 50, api + "browse/categories/" + p[2] + "/playlists");
                return page == null ? error(400, "Invalid limit or offset") : m("message", name, "playlists", page);
            }
            return null;
        }
        if (p.length < 3) {
            return null;
        }
        if (p[0].equals("playlists")) {
            Playlist pl = playlist(p[1]);
            if (pl == null) {
                return error(404, "Not found.");
            }
            if (p[2].equals("tracks") && p.length == 3 && get) {
                List<Object> items = new ArrayList<Object>();
                for (String id : pl.tracks) {
                    items.add(m("added_at", "2020-01-01T00:00:00Z", "track", trackJson(id, true)));
                }
                return paged(pager(items, q, 100, api + "playlists/" + pl.id + "/tracks"));
            }
            if (p[2].equals("tracks") && p.length == 3 && method.equals("POST")) {
                if (!pl.owner.equals(userId())) {
                    return error(403, "You cannot add tracks to a playlist you don't own.");
                }
                List<String> add = new ArrayList<String>();
                // Only a uris query parameter is read; the Spotify endpoint also takes uris in a
                // JSON body and caps a request at 100 of them, neither of which happens here.
                for (String uri : (q.get("uris") == null ? "" : q.get("uris")).split(",")) {
                    String id = uri.trim().startsWith("spotify:track:") ? uri.trim().substring(14) : null;
                    if (id == null || albumOfTrack(id) == null) {
                        return error(400, "Invalid track uri: " + uri);
                    }
                    add.add(id);
                }
                pl.tracks.addAll(add);
                return new Status(201, m("snapshot_id", pl.id + "-" + pl.tracks.size()));
            }
            if (p[2].equals("followers") && p.length == 3 && (method.equals("PUT") || method.equals("DELETE"))) {
                return library(method, false, Arrays.asList(pl.id), followedPlaylists, 200);
            }
            if (p[2].equals("followers") && p.length == 4 && p[3].equals("contains") && get) {
                List<Boolean> out = new ArrayList<Boolean>();
                for (String user : (q.get("ids") == null ? userId() : q.get("ids")).split(",")) {
                    out.add(user.trim().equals(userId()) && followedPlaylists.contains(pl.id));
                }
                return out;
            }
            return null;
        }
        if (p[0].equals("albums") && p[2].equals("tracks") && p.length == 3 && get) {
            Album a = album(p[1]);
            if (a == null) {
                return error(404, "Not found.");
            }
            List<Object> items = new ArrayList<Object>();
            for (Map<String, Object> t : a.tracks) {
                items.add(trackJson((String) t.get("id"), false));
            }
            return paged(pager(items, q, 50, api + "albums/" + a.id + "/tracks"));
        }
        if (p[0].equals("artists") && p[2].equals("top-tracks") && p.length == 3 && get) {
            if (artist(p[1]) == null) {
                return error(404, "Not found.");
            }
            List<Object> tracks = new ArrayList<Object>();
            // Top tracks are simply the first ten tracks of the artist's albums in file order, and
            // any market parameter is ignored; the Spotify Web API ranks them by popularity.
            for (Album a : data.albums) {
                for (Map<String, Object> t : a.tracks) {
                    if (a.artist.equals(p[1]) && tracks.size() < 10) {
                        tracks.add(trackJson((String) t.get("id"), true));
                    }
                }
            }
            return m("tracks", tracks);
        }
        return null;
    }
}
