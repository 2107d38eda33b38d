// Stand-in for the app's back-end server's radio proxy (ApiUtils.HITINGA_API_TEXT: iHeart and TuneIn stations) and for the iHeart catalog search, with the stations in radio.json.
package standin.backend;


import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.backend.BackendServer.m;
import static standin.backend.BackendServer.ok;

/**
 * Routes on the back-end stand-in: /IheartCountry/query, /querycountry, /queryurl, /StationDesc/query, /queryurl
 * (pages: "offset" is the page number from 1, "max" stations a page, as the app's screens count them),
 * /api/v1/catalog/searchAll (iHeart's search, for ApiUtils.IHEART_API_PREFIX), the stations' streams
 * /radio/{std}.mp3 and /spotify/play?uri=&duration=(ms), the play URL SpotifyUtils.formUrl makes. Streams are silent MP3.
 */
class RadioProxyRoutes {
    private static final int STREAM_SECONDS = 300;

    static class Data {
        Iheart iheart;
        Tunein tunein;
    }

    static class Iheart {
        List<Country> countries;
        List<Station> stations;
    }

    static class Tunein {
        List<Station> stations;
    }

    static class Country {
        String country;
        List<Map<String, Object>> geners;
    }

    static class Station {
        long std;
        int typeid;
        String title, subtitle, description, language, country;
        List<Integer> geners;
    }

    private final String base;
    private final Data data;
    private final Map<Integer, byte[]> audio = new HashMap<Integer, byte[]>();

    RadioProxyRoutes(String base) throws IOException {
        this.base = base;
        data = BackendServer.load("standin/backend/radio.json", Data.class);
    }

    private byte[] silent(int seconds) {
        byte[] b = audio.get(seconds);
        if (b == null) {
            b = BackendServer.silence(seconds);
            audio.put(seconds, b);
        }
        return b;
    }

    private Map<String, Object> iheartJson(Station s) {
        return m("std", s.std, "title", s.title, "subtitle", s.subtitle, "image", base + "/img/station" + s.std + ".png",
                "orgurl", base + "/radio/" + s.std + ".mp3");
    }

    private Map<String, Object> tuneinJson(Station s) {
        return m("std", s.std, "language", s.language, "title", s.title, "img", base + "/img/station" + s.std + ".png",
                "description", s.description, "orgurl", base + "/radio/" + s.std + ".mp3");
    }

    /** Page "offset" (from 1) of "max" entries. */
    private static <T> List<T> page(List<T> all, BackendServer.Call c) {
        int max = (int) Math.max(1, c.l("max", 20));
        int from = (int) Math.min(all.size(), (Math.max(1, c.l("offset", 1)) - 1) * max);
        return all.subList(from, Math.min(all.size(), from + max));
    }

    private static List<Station> byIds(List<Station> stations, String csv) {
        List<Station> out = new ArrayList<Station>();
        for (String id : csv.split(",")) {
            for (Station s : stations) {
                if (String.valueOf(s.std).equals(id.trim())) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    void addTo(Map<String, BackendServer.Route> routes) {
        routes.put("/IheartCountry/querycountry", c -> {
            List<Object> out = new ArrayList<Object>();
            for (Country k : data.iheart.countries) {
                out.add(m("country", k.country, "geners", k.geners));
            }
            return ok("res", out);
        });
        routes.put("/IheartCountry/query", c -> {
            long genre = c.l("generstype", 0);
            List<Station> found = new ArrayList<Station>();
            for (Station s : data.iheart.stations) {
                if (s.country.equalsIgnoreCase(c.s("country").trim()) && (genre <= 0 || s.geners.contains((int) genre))) {
                    found.add(s);
                }
            }
            List<Object> out = new ArrayList<Object>();
            for (Station s : page(found, c)) {
                out.add(iheartJson(s));
            }
            return ok("total", found.size(), "res", out);
        });
        routes.put("/IheartCountry/queryurl", c -> {
            List<Object> out = new ArrayList<Object>();
            for (Station s : byIds(data.iheart.stations, c.s("std"))) {
                out.add(iheartJson(s));
            }
            return ok("res", out);
        });
        routes.put("/StationDesc/query", c -> {
            List<Station> found = new ArrayList<Station>();
            for (Station s : data.tunein.stations) {
                if (s.typeid == c.l("typeid", -1)) {
                    found.add(s);
                }
            }
            List<Object> out = new ArrayList<Object>();
            for (Station s : page(found, c)) {
                out.add(tuneinJson(s));
            }
            return ok("total", found.size(), "res", out);
        });
        routes.put("/StationDesc/queryurl", c -> {
            List<Object> out = new ArrayList<Object>();
            for (Station s : byIds(data.tunein.stations, c.s("std"))) {
                out.add(tuneinJson(s));
            }
            return ok("res", out);
        });
        routes.put("/api/v1/catalog/searchAll", c -> {
            String k = c.s("keywords").trim().toLowerCase(Locale.ROOT);
            List<Object> out = new ArrayList<Object>();
            for (Station s : data.iheart.stations) {
                if (!k.isEmpty() && (s.title + " " + s.subtitle).toLowerCase(Locale.ROOT).contains(k)) {
                    out.add(m("id", s.std, "name", s.title, "description", s.subtitle,
                            "logo", base + "/img/station" + s.std + ".png"));
                }
            }
            return m("stations", out);
        });
        List<Station> all = new ArrayList<Station>(data.iheart.stations);
        all.addAll(data.tunein.stations);
        for (Station s : all) {
            routes.put("/radio/" + s.std + ".mp3", c -> new BackendServer.Raw("audio/mpeg", silent(STREAM_SECONDS)));
        }
        routes.put("/spotify/play", c -> c.s("uri").isEmpty() ? null
                : new BackendServer.Raw("audio/mpeg", silent((int) Math.min(600, Math.max(1, c.l("duration", 0) / 1000)))));
    }
}
