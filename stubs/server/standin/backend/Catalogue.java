// Stand-in for the app's back-end server: its music catalogue (songs, singers, song lists, tags, portal sections,
// hot words), loaded from catalogue.json beside this file, and the JSON shapes the app reads for them.
package standin.backend;


import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static standin.backend.BackendServer.m;

public class Catalogue {
    public static class Singer {
        public long id;
        public String name, initial, img;
        /** area: 1 Chinese, 3 Western, 5 Japanese, 6 Korean; sex: 1 male, 2 female, 3 group */
        public int area, sex;
    }

    public static class Song {
        public long id, singer;
        public String name, compose, pubtime, poster;
        public int duration;
    }

    public static class SongList {
        public int id;
        public String title, tag, poster, publish;
        public List<Long> songs;
    }

    public static class Tag {
        public String tag;
        public int type;
    }

    public static class Section {
        public int id;
        public String title;
        /** "type:id", type 1 song, 2 song list, 3 singer */
        public List<String> items;
    }

    public List<Singer> singers;
    public List<Song> songs;
    public List<SongList> songlists;
    public List<Tag> tags;
    public Map<String, List<Section>> portal;
    public List<String> hotwords;
    private transient String base;
    /** search word -> count; the hot words are the most searched */
    private transient Map<String, Integer> searches;

    static Catalogue load(String base) throws IOException {
        Catalogue c = BackendServer.load("standin/backend/catalogue.json", Catalogue.class);
        c.base = base;
        c.searches = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < c.hotwords.size(); i++) {
            c.searches.put(c.hotwords.get(i), c.hotwords.size() - i);
        }
        return c;
    }

    public Song song(long id) {
        for (Song s : songs) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    public Singer singer(long id) {
        for (Singer s : singers) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    public SongList songList(long id) {
        for (SongList l : songlists) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    public List<Song> songsOf(long singerId) {
        List<Song> out = new ArrayList<Song>();
        for (Song s : songs) {
            if (s.singer == singerId) {
                out.add(s);
            }
        }
        return out;
    }

    public List<Song> songsIn(SongList l) {
        List<Song> out = new ArrayList<Song>();
        for (Long id : l.songs) {
            Song s = song(id);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    public String img(String name) {
        return base + "/img/" + name + ".png";
    }

    Map<String, Object> songJson(Song s) {
        Map<String, Object> res = m("url", base + "/media/" + s.id + ".mp3", "duration", s.duration, "bitrate", 8,
                "filesize", BackendServer.mp3Size(s.duration), "lrc", base + "/lrc/" + s.id + ".lrc");
        return m("id", s.id, "name", s.name, "singer", singer(s.singer).name, "posters", img(s.poster), "type", 1,
                "compose", s.compose, "pubtime", s.pubtime, "reses", Collections.singletonList(res));
    }

    /** The song's lyrics as LRC: its name, singer and composer, one line every quarter of the song. */
    String lyrics(Song s) {
        String[] lines = {s.name, singer(s.singer).name, s.compose, s.name};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            int t = s.duration * i / lines.length;
            out.append(String.format("[%02d:%02d.00]%s%n", t / 60, t % 60, lines[i]));
        }
        return out.toString();
    }

    List<Object> songsJson(List<Song> list) {
        List<Object> out = new ArrayList<Object>();
        for (Song s : list) {
            out.add(songJson(s));
        }
        return out;
    }

    Map<String, Object> singerJson(Singer s) {
        return m("id", s.id, "name", s.name, "headIcon", img(s.img));
    }

    Map<String, Object> listJson(SongList l) {
        return m("id", l.id, "title", l.title, "poster", img(l.poster), "cnts", l.songs.size(), "publish", l.publish,
                "tag", l.tag);
    }

    /** /api/protal sections of one gid; max caps the items of each section (0 = all). */
    List<Object> portal(String gid, int max) {
        List<Object> out = new ArrayList<Object>();
        List<Section> sections = portal.get(gid);
        if (sections == null) {
            return out;
        }
        for (Section sec : sections) {
            List<Object> items = new ArrayList<Object>();
            for (String it : sec.items) {
                if (max > 0 && items.size() >= max) {
                    break;
                }
                String type = it.substring(0, it.indexOf(':'));
                long id = Long.parseLong(it.substring(it.indexOf(':') + 1));
                String title, img;
                if (type.equals("1")) {
                    title = song(id).name;
                    img = img(song(id).poster);
                } else if (type.equals("2")) {
                    title = songList(id).title;
                    img = img(songList(id).poster);
                } else {
                    title = singer(id).name;
                    img = img(singer(id).img);
                }
                items.add(m("sid", String.valueOf(id), "stitle", title, "img", img, "type", type));
            }
            out.add(m("id", sec.id, "title", sec.title, "slists", items));
        }
        return out;
    }

    /** Case-insensitive substring search over song names and singers, singer names and song-list titles. */
    Map<String, Object> search(String word) {
        String k = word.trim().toLowerCase(Locale.ROOT);
        List<Object> ms = new ArrayList<Object>(), ss = new ArrayList<Object>(), ls = new ArrayList<Object>();
        if (!k.isEmpty()) {
            for (Song s : songs) {
                if (s.name.toLowerCase(Locale.ROOT).contains(k) || singer(s.singer).name.toLowerCase(Locale.ROOT).contains(k)) {
                    ms.add(songJson(s));
                }
            }
            for (Singer s : singers) {
                if (s.name.toLowerCase(Locale.ROOT).contains(k)) {
                    ss.add(singerJson(s));
                }
            }
            for (SongList l : songlists) {
                if (l.title.toLowerCase(Locale.ROOT).contains(k)) {
                    ls.add(m("id", l.id, "title", l.title, "poster", img(l.poster)));
                }
            }
        }
        if (ms.size() + ss.size() + ls.size() > 0) {
            Integer n = searches.get(word.trim());
            searches.put(word.trim(), n == null ? 1 : n + 1);
        }
        return m("ret", 0, "musics", m("list", ms), "singers", m("list", ss), "songlists", m("list", ls));
    }

    /** The most searched words first (the seed hot words start with a small count). */
    List<String> hotwords(int max) {
        List<Map.Entry<String, Integer>> all = new ArrayList<Map.Entry<String, Integer>>(searches.entrySet());
        Collections.sort(all, (a, b) -> b.getValue() - a.getValue());
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : all) {
            if (max > 0 && out.size() >= max) {
                break;
            }
            out.add(e.getKey());
        }
        return out;
    }
}
