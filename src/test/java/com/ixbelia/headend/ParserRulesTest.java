/*
 * Checks the parsing helpers directly on JSON strings, with no network. It covers a song surviving
 * a parse, toJson and parse round trip, the parsing and capping of lists, the radio and tag
 * grouping rules, the device and song-menu beans, rewriting of URL query keys, and the request
 * signature against fixed expected hex values.
 */
package com.ixbelia.headend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.utils.XLanvitiaCom;
import com.ixbelia.ximalaya.api.parser.XmlySignatureCaculate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Parsing rules of the headend answers (org.json needs the Android runtime). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParserRulesTest {

    /**
     * One song with one resource and no format field. The round trip therefore also shows that
     * format is taken from the URL's file extension, with the query ignored.
     */
    private static final String SONG = "{\"id\":12,\"name\":\"N\",\"singer\":\"S\",\"posters\":\"http://p/1.jpg\",\"type\":1,"
            + "\"compose\":\"C\",\"pubtime\":\"2019\",\"reses\":[{\"url\":\"http://f/1.mp3?x=1\",\"duration\":200,"
            + "\"bitrate\":128,\"filesize\":300,\"lrc\":\"L\"}]}";

    @Test
    public void songSurvivesToJsonAndListsAreCapped() throws Exception {
        MusicSongInfo song = new MusicSongInfo();
        song.parse(SONG);
        MusicSongInfo copy = new MusicSongInfo();
        copy.parse(song.toJson());
        assertEquals(12, copy.id);
        assertEquals("C", copy.compose);
        assertEquals("http://f/1.mp3?x=1", copy.reses.get(0).url);
        assertEquals("mp3", copy.reses.get(0).format);
        assertEquals(128, copy.reses.get(0).bitrate);
        // equals on the whole bean must hold after the round trip, so toJson has to write back
        // every field that parse reads.
        assertEquals(song, copy);

        List<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();
        MusicParser.parseSongList("{\"songs\":[" + SONG + "," + SONG + "," + SONG + "]}", songs);
        assertEquals(3, songs.size());
        // songList_toJsonString writes at most the given count, here 2 of the 3 songs.
        assertEquals(2, new JSONArray(MusicParser.songList_toJsonString(songs, 2)).length());
    }

    @Test
    public void radioStationsAndTagGroups() {
        List<MusicSongInfo> radios = new ArrayList<MusicSongInfo>();
        // The entry without std is dropped, leaving one radio. The type argument 12 is stored on
        // it, image fills posters, and orgurl becomes the first resource's url.
        MusicParser.parseSongListByType(12, "{\"ret\":0,\"res\":[{\"std\":7,\"title\":\"T\",\"image\":\"i\","
                + "\"orgurl\":\"http://s\"},{\"title\":\"no std\"}]}", radios);
        assertEquals(1, radios.size());
        assertEquals(12, radios.get(0).type);
        assertEquals("i", radios.get(0).posters);
        assertEquals("http://s", radios.get(0).reses.get(0).url);

        List<com.ixbelia.ximalaya.api.parser.ContentClassifyInfo> groups =
                new ArrayList<com.ixbelia.ximalaya.api.parser.ContentClassifyInfo>();
        // Two group names give two groups. The type 1 tag lands in the second group and the first
        // stays empty, while the type 5 tag finds no group and adds none.
        MusicParser.parseAlbumData("{\"tags\":[{\"tag\":\"a\",\"type\":1},{\"tag\":\"b\",\"type\":5}]}",
                groups, new String[] {"x", "y"});
        assertEquals(2, groups.size());
        assertEquals(0, groups.get(0).getList().size());
        assertEquals("a", groups.get(1).getList().get(0).getTitle());
    }

    @Test
    public void deviceAndSongMenuComeThroughTheBeans() throws Exception {
        MusicUserDevice device = new MusicUserDevice();
        // type is an empty object and relation sits inside configs; isfriend 1 must read as true.
        device.parse(new JSONObject("{\"id\":3,\"dname\":\"Kitchen\",\"devid\":\"5C\",\"type\":{},"
                + "\"configs\":{\"relation\":\"9\"},\"isfriend\":1}"));
        assertEquals(3, device.id);
        assertEquals("9", device.relation);
        assertTrue(device.isFriend);

        UserSongMenuItem menu = new UserSongMenuItem();
        // musics is read into mMusicItemList in order, and tag stays one comma-joined string.
        menu.parse("{\"id\":4,\"name\":\"M\",\"tag\":\"a,b\",\"musics\":[{\"id\":5},{\"id\":9}]}");
        assertEquals(4, menu.id);
        assertEquals("a,b", menu.tag);
        assertEquals(9, menu.mMusicItemList.get(1).id);
    }

    @Test
    public void urlKeysAreReplacedOrAppended() {
        // A URL that already has a query gets &key=value added. Called again with the same key,
        // the value is replaced, not appended a second time. Without a query, ? starts one.
        String url = XLanvitiaCom.checkUrlKeyValue("http://h/get/gedan?id=1", "pn", "0");
        assertEquals("http://h/get/gedan?id=1&pn=0", url);
        assertEquals("http://h/get/gedan?id=1&pn=1", XLanvitiaCom.checkUrlKeyValue(url, "pn", "1"));
        assertEquals("http://h/a?x=y", XLanvitiaCom.checkUrlKeyValue("http://h/a", "x", "y"));
    }

    @Test
    public void ximalayaSignatureFollowsTheDocumentedScheme() throws Exception {
        // A HashMap's iteration order is arbitrary, so getting the fixed result also shows that
        // the parameters are sorted before signing.
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", "1");
        params.put("nonce", "UV1");
        params.put("app_key", "k");
        params.put("client_os_type", "4");
        // sorted k=v&..., Base64, HMAC-SHA1 keyed with secret (+ static key), MD5 hex
        assertEquals("8a62d2bfb16704810122ed13436bd422", XmlySignatureCaculate.caculateSig(params, "secret", "static"));
        // The two-argument form, without the extra key, must give its own digest, and so must a
        // different secret.
        assertEquals("035d82ee8bda9da9f07fbfe244d707e0", XmlySignatureCaculate.caculateSig(params, "secret"));
        assertFalse(XmlySignatureCaculate.caculateSig(params, "other").equals(XmlySignatureCaculate.caculateSig(params, "secret")));
    }
}
