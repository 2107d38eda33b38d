/*
 * Walks the Music tab's screens: the music room home, singers by category and letter index, song
 * lists by tag and by newest or hottest, charts, and the actions on a song list. Those actions are
 * play, favour, share, add to the user's list, select all, and download to the phone or to a
 * speaker on the LAN. Tests reach each screen by clicking, start it with the intent from
 * waitForStarted, and wait for its rows. rows, texts and byText walk adapters or view trees so the
 * assertions compare plain names. Two tests count XDnld- threads before opening a screen and wait
 * after destroying it until no more remain than before.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicSingerInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.SongMenuInfo;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.backend.BackendState;
import standin.speaker.SpeakerServer;

/** Online music from the main screen's Music tab: the music home, singers, song lists, charts and song-list actions. */
public class OnlineMusicJobsTest extends AppTestBase {

    /** Main screen -> Music tab -> the music room entry. */
    private MusicRoomActivity openMusicRoom() throws Exception {
        MainActivity main = start(MainActivity.class);
        ((RadioButton) main.findViewById(R.id.rb_music)).setChecked(true);
        ListView entries = (ListView) main.findViewById(R.id.lv_music_entry);
        assertEquals(View.VISIBLE, entries.getVisibility());
        assertEquals(main.getString(R.string.music_room), entries.getAdapter().getItem(0));
        entries.performItemClick(null, 0, 0);
        final MusicRoomActivity room = start(MusicRoomActivity.class, waitForStarted(MusicRoomActivity.class));
        // Eight grid titles, four song lists and four singers as j28 lists them, mean the home's
        // sections have loaded.
        waitFor("music home", () -> texts(room.findViewById(R.id.ll_recommend), R.id.tv_gird_title).size() == 8);
        return room;
    }

    /** The texts of the TextViews with that id under root, in order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<String>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // Depth-first, children in index order, so texts come out in layout order; the root itself
        // is included when it matches.
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** The labels of a list's rows (headers left out), as its adapter holds them. */
    static List<String> rows(final ListView lv) {
        List<String> out = new ArrayList<String>();
        // The bounds skip headers at the front and footers at the end, and getItemAtPosition takes
        // the same header-counting positions. With 1 header, 5 items and no footers, i runs from 1
        // to 5.
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            // Known item classes map to their labels; anything else, plain strings included, goes
            // through String.valueOf, so a null item becomes the text null.
            out.add(o instanceof MusicSongInfo ? ((MusicSongInfo) o).name
                    : o instanceof MusicSingerInfo ? ((MusicSingerInfo) o).name
                    : o instanceof MediaRecommendInfo.MediaRecommendItem ? ((MediaRecommendInfo.MediaRecommendItem) o).stitle
                    : o instanceof MediaRecommendInfo ? ((MediaRecommendInfo) o).title
                    : o instanceof SongMenuInfo ? ((SongMenuInfo) o).title : String.valueOf(o));
        }
        return out;
    }

    /** Waits until the list has n rows. */
    static void waitRows(final ListView lv, final int n) throws Exception {
        // The same arithmetic as rows: the total count minus headers and footers.
        waitFor(n + " rows", () -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n);
    }

    /** Scrolls the list to its last row and lets it lay out (the screens load their next page there). */
    static void scrollToEnd(ListView lv) {
        // On an empty list this passes -1.
        lv.setSelection(lv.getCount() - 1);
        // Idling the main looper lets the list lay out, which is where the screens start loading
        // their next page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j28_musicHomeShowsItsSectionsAndMore() throws Exception {
        MusicRoomActivity room = openMusicRoom();
        View sections = room.findViewById(R.id.ll_recommend);
        assertEquals(Arrays.asList("Recommended song lists", "Hot singers"), texts(sections, R.id.tv_recommend_title));
        assertEquals(Arrays.asList("Top Hits", "Movie Themes", "Rainy Day Relax", "Chinese Classics", "Lin Yue", "Chen Hao",
                "Blue Harbor", "Sakura Aoi"), texts(sections, R.id.tv_gird_title));
        // the last section is the bottom list: its first three
        assertEquals(Arrays.asList("New songs", "Electric Dream", "Shine On", "Lantern Festival"), texts(sections, R.id.tv_title));

        // ll_more opens the full new-songs list of six rows, of which the home showed the first
        // three.
        sections.findViewById(R.id.ll_more).performClick();
        MusicMenuMoreActivity more = start(MusicMenuMoreActivity.class, waitForStarted(MusicMenuMoreActivity.class));
        ListView lv = (ListView) more.findViewById(R.id.lv_simple);
        waitRows(lv, 6);
        assertEquals(Arrays.asList("Electric Dream", "Shine On", "Lantern Festival", "Homecoming", "Heartbeat", "Highway Song"), rows(lv));
    }

    @Test
    public void j29_singersHotByRegionAndSexByLetterAndOpenedWithSongs() throws Exception {
        openMusicRoom().findViewById(R.id.btn_singer).performClick();
        SingerActivity singers = start(SingerActivity.class, waitForStarted(SingerActivity.class));
        final ListView lv = (ListView) singers.findViewById(R.id.lv_singer_list);
        waitFor("hot singers", () -> lv.getHeaderViewsCount() == 1);
        // the list keeps its first row where it was, under the header added above it
        lv.setSelection(0);
        waitFor("hot singers shown", () -> texts(lv, R.id.tv_gird_title).size() == 4);
        assertEquals(Arrays.asList("Lin Yue", "Chen Hao", "Blue Harbor", "Anna Reed"), texts(lv, R.id.tv_gird_title));
        lv.findViewById(R.id.ll_recommend_more).performClick();
        SingerMoreActivity more = start(SingerMoreActivity.class, waitForStarted(SingerMoreActivity.class));
        ListView all = (ListView) more.findViewById(R.id.lv);
        // The more screen lists eight hot singers, where the singer screen showed four.
        waitRows(all, 8);
        assertEquals("Star Line", rows(all).get(7));

        // the second category row: Chinese female singers, first those whose name starts with A (none)
        assertEquals("华语女歌手", lv.getItemAtPosition(2));
        // Position 2 counts the header at position 0, so this is the second category row.
        lv.performItemClick(null, 2, 2);
        SingerListActivity list = start(SingerListActivity.class, waitForStarted(SingerListActivity.class));
        ListView singerRows = (ListView) list.findViewById(R.id.lv_singer_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Letter A is loaded first and has no singers, so the list starts empty.
        assertEquals(0, singerRows.getCount());
        // the finger on L of the index, then lifted
        ViewGroup index = (ViewGroup) list.findViewById(R.id.ll_letter);
        // The index holds one child per letter starting at A, so 'L' - 'A' = 11 picks the twelfth
        // child.
        View l = index.getChildAt('L' - 'A');
        assertEquals("L", ((TextView) l).getText().toString());
        // y lies one pixel inside L's top edge, in the index's own coordinates.
        touch(index, MotionEvent.ACTION_DOWN, l.getTop() + 1);
        // the big letter shows while the finger is on the index, and goes a second after
        PopupWindow letter = shadowOf(app).getLatestPopupWindow();
        assertTrue(letter.isShowing());
        assertEquals("L", ((TextView) letter.getContentView()).getText().toString());
        // Lifting the finger loads the singers for L. The big letter stays up for a second, so one
        // second of looper time is idled before checking that it has gone.
        touch(index, MotionEvent.ACTION_UP, l.getTop() + 1);
        waitRows(singerRows, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(letter.isShowing());
        assertEquals(Arrays.asList("Lin Yue"), rows(singerRows));

        singerRows.performItemClick(null, 0, 0);
        SingerDetailActivity detail = start(SingerDetailActivity.class, waitForStarted(SingerDetailActivity.class));
        ListView songs = (ListView) detail.findViewById(R.id.lv_song_list);
        // The first load gives 20 songs; scrolling to the end fetches the rest, 22 in all.
        waitRows(songs, 20);
        assertEquals("Morning Light", rows(songs).get(0));
        scrollToEnd(songs);
        waitRows(songs, 22);
        assertEquals("Homecoming", rows(songs).get(21));
    }

    @Test
    public void j30_songListsByTagNewestAndHottestAndOneOpened() throws Exception {
        openMusicRoom().findViewById(R.id.btn_album).performClick();
        GeDanActivity geDan = start(GeDanActivity.class, waitForStarted(GeDanActivity.class));
        ListView lists = (ListView) geDan.findViewById(R.id.lv);
        waitRows(lists, 2);
        assertEquals(Arrays.asList("Movie Themes", "Chinese Classics"), rows(lists));

        // another tag from the classification screen
        geDan.findViewById(R.id.rl_kind).performClick();
        Intent classifyIntent = waitForStarted(GeDanClassifyActivity.class);
        // Counts the download threads before the classify screen opens, so that after destroying
        // it the test can check that it leaves no extra threads running.
        final long threads = downloadThreads();
        // Built with a controller so it can be destroyed explicitly once its result is used.
        ActivityController<GeDanClassifyActivity> classifyScreen = Robolectric.buildActivity(GeDanClassifyActivity.class, classifyIntent).setup();
        final GeDanClassifyActivity classify = classifyScreen.get();
        waitFor("tags", () -> byText(classify.findViewById(R.id.lv), "Jazz") != null);
        byText(classify.findViewById(R.id.lv), "Jazz").performClick();
        assertTrue(classify.isFinishing());
        // A tag tap finishes the classify screen with a result; receiveResult delivers it to the
        // list screen, which then shows the Jazz lists and takes Jazz as its title.
        shadowOf(geDan).receiveResult(classifyIntent, shadowOf(classify).getResultCode(), shadowOf(classify).getResultIntent());
        waitFor("jazz lists", () -> rows(lists).equals(Arrays.asList("Rainy Day Relax", "Late Night Jazz")));
        assertEquals("Jazz", title(geDan));
        classifyScreen.pause().stop().destroy();
        // The count may fall below the earlier one but must not stay above it.
        waitFor("its download threads ended", () -> downloadThreads() <= threads);

        // tv_new and tv_hot open the same NewHotActivity; its title tells which ranking it shows.
        geDan.findViewById(R.id.tv_new).performClick();
        NewHotActivity newest = start(NewHotActivity.class, waitForStarted(NewHotActivity.class));
        ListView lv = (ListView) newest.findViewById(R.id.lv_simple);
        waitRows(lv, 3);
        assertEquals(newest.getString(R.string.newest), title(newest));
        assertEquals(Arrays.asList("Late Night Jazz", "Chinese Classics", "Workout Mix"), rows(lv));
        geDan.findViewById(R.id.tv_hot).performClick();
        NewHotActivity hottest = start(NewHotActivity.class, waitForStarted(NewHotActivity.class));
        lv = (ListView) hottest.findViewById(R.id.lv_simple);
        waitRows(lv, 5);
        assertEquals(hottest.getString(R.string.hottest), title(hottest));
        assertEquals("Top Hits", rows(lv).get(0));

        lists.performItemClick(null, 1, 1);
        GeDanDetailActivity detail = start(GeDanDetailActivity.class, waitForStarted(GeDanDetailActivity.class));
        ListView songs = (ListView) detail.findViewById(R.id.lv);
        waitRows(songs, 4);
        assertEquals(Arrays.asList("Stay Awhile", "Summer Letter", "Heartbeat", "Lantern Festival"), rows(songs));
    }

    @Test
    public void j31_aChartAndANewOrHotListOpened() throws Exception {
        MusicRoomActivity room = openMusicRoom();
        room.findViewById(R.id.btn_top_list).performClick();
        TopListActivity charts = start(TopListActivity.class, waitForStarted(TopListActivity.class));
        ListView lv = (ListView) charts.findViewById(R.id.hot_list);
        waitRows(lv, 3);
        assertEquals(Arrays.asList("Hot 20", "New songs chart", "Classics"), rows(lv));
        lv.performItemClick(null, 0, 0);
        TopListDetailActivity chart = start(TopListDetailActivity.class, waitForStarted(TopListDetailActivity.class));
        assertEquals("Hot 20", title(chart));
        ListView songs = (ListView) chart.findViewById(R.id.lv);
        waitRows(songs, 20);
        assertEquals(Arrays.asList("Morning Light", "Ocean Drive", "Golden Hour"), rows(songs).subList(0, 3));

        // Started directly with the hot_or_new extra instead of through the music room.
        NewHotActivity hottest = start(NewHotActivity.class, new Intent(app, NewHotActivity.class).putExtra("hot_or_new", 1));
        ListView lists = (ListView) hottest.findViewById(R.id.lv_simple);
        waitRows(lists, 5);
        lists.performItemClick(null, 1, 1);
        // Counted before the detail screen exists, for the same thread check as in j30.
        final long threads = downloadThreads();
        ActivityController<MusicMenuDetailActivity> open = Robolectric.buildActivity(MusicMenuDetailActivity.class,
                waitForStarted(MusicMenuDetailActivity.class)).setup();
        MusicMenuDetailActivity detail = open.get();
        assertEquals("Rainy Day Relax", title(detail));
        ListView rows = (ListView) detail.findViewById(R.id.lv_song_list);
        waitRows(rows, 5);
        assertEquals("Paper Moon", rows(rows).get(0));
        open.pause().stop().destroy();
        waitFor("its download threads ended", () -> downloadThreads() <= threads);
    }

    /** Live threads of the download pools (XDnldThreadPool names them XDnld-n). */
    private static long downloadThreads() {
        // getAllStackTraces covers every live thread in the JVM, so any thread whose name has that
        // prefix counts, whichever screen started it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith("XDnld-")).count();
    }

    @Test
    public void j32_onASongListPlayFavourShareAddToMySongListSelectAndDownload() throws Exception {
        // Logs in first, since favourites and the user's song lists below belong to alice.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);

        MusicRoomActivity room = openMusicRoom();
        View movie = byText(room.findViewById(R.id.ll_recommend), "Movie Themes");
        ((View) movie.getParent()).findViewById(R.id.iv_grid_img).performClick();
        final MusicMenuDetailActivity list = start(MusicMenuDetailActivity.class, waitForStarted(MusicMenuDetailActivity.class));
        final ListView songs = (ListView) list.findViewById(R.id.lv_song_list);
        waitRows(songs, 6);

        // play one, then all
        songs.performItemClick(null, songs.getHeaderViewsCount() + 1, 1);
        Intent play = waitForStarted(MusicPlayerActivity.class);
        assertEquals("Paper Planes", MusicSongInfoOf(play.getStringExtra("SONG_INFO")).name);
        assertEquals(2, play.getIntExtra("PLAY_TYPE", 0));
        list.findViewById(R.id.btn_play_all).performClick();
        play = waitForStarted(MusicPlayerActivity.class);
        // Play all sends all six songs as a JSON array.
        assertEquals(6, new JSONArray(play.getStringExtra("SONG_LIST_JSON_STR")).length());

        // favourite the list, then not
        final Button favor = (Button) list.findViewById(R.id.btn_cancle_favor);
        // One button toggles the favourite: its label switches between cancel_favor and add_favor
        // while the back-end entry of type 2, id 2, comes and goes.
        favor.performClick();
        waitFor("list favoured", () -> favourite(2, 2) && favor.getText().toString().equals(list.getString(R.string.cancel_favor)));
        favor.performClick();
        waitFor("list unfavoured", () -> !favourite(2, 2) && favor.getText().toString().equals(list.getString(R.string.add_favor)));

        // one song's sheet: favour, share, add to my song list
        songRow(songs, 0).findViewById(R.id.ibtn_single_edit).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("song favoured", () -> favourite(1, 130));
        songRow(songs, 1).findViewById(R.id.ibtn_single_edit).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_share).performClick();
        // Share is clicked twice: first on the song sheet, then on the share window that has
        // become the latest popup.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text starts with the song name and a newline.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Paper Planes\n"));
        songRow(songs, 3).findViewById(R.id.ibtn_single_edit).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add2songlist).performClick();
        final ListView menus = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_song_menu);
        // The popup loads the user's lists the first time it opens; Weekend mix is the only one.
        waitFor("my song lists offered, never opened before", () -> menus.getCount() == 1);
        assertEquals("Weekend mix", menus.getItemAtPosition(0));
        menus.performItemClick(null, 0, 0);
        // After the add, the list's song ids must be exactly 101, 127, 130 and 135 in that order.
        waitFor("song added to my list", () -> backend.state().songMenus("alice").get(0).musics.equals(Arrays.asList(101L, 127L, 130L, 135L)));

        // select all, favour them and download them to the phone (no speaker around); a short storage path as a
        // phone's, since xUtils names its download locks by a hash that long paths make collide
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sd"));
        list.findViewById(R.id.btn_manager).performClick();
        View bar = shadowOf(app).getLatestPopupWindow().getContentView();
        // cb selects all six rows, as the selected-count text confirms.
        list.findViewById(R.id.cb).performClick();
        assertEquals(list.getString(R.string.selected) + 6, ((TextView) list.findViewById(R.id.tv_select_num)).getText().toString());
        bar.findViewById(R.id.btn_favor).performClick();
        // Five song ids are checked here; 130 was favoured earlier from its sheet.
        waitFor("all favoured", () -> favourite(1, 131) && favourite(1, 127) && favourite(1, 135) && favourite(1, 123) && favourite(1, 137));
        bar.findViewById(R.id.btn_download).performClick();
        final File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Row 3 after the headers is Cherry Rain; the filesize of its first resource is the size
        // the finished file must reach.
        final MusicSongInfo cherry = (MusicSongInfo) songs.getItemAtPosition(songs.getHeaderViewsCount() + 3);
        // a download's file stands from its first byte, so wait until it is whole
        waitFor("all downloaded", () -> music.list() != null && music.list().length == 6
                && new File(music, "Cherry Rain.mp3").length() == cherry.reses.get(0).filesize);
    }

    @Test
    public void j32_aSongDownloadedToASpeaker() throws Exception {
        // discoveryPort is set to the app's UDP port so that the app's LAN discovery finds this
        // server; the speaker is also given the back-end URL.
        SpeakerServer.discoveryPort = ConnectionConfig.UDP_PORT;
        SpeakerServer kitchen = SpeakerServer.start("5C0000000001", 1, 1, "Kitchen", backend.baseUrl());
        try {
            saveAccount("alice", "alice123");
            start(StartupActivity.class);
            waitForStarted(MainActivity.class);
            // Exactly one device must be listed before the download can offer it.
            waitFor("the speaker on the LAN", () -> FplayDeviceMng.getInstance().getDevicesList().size() == 1);

            MusicRoomActivity room = openMusicRoom();
            View top = byText(room.findViewById(R.id.ll_recommend), "Top Hits");
            ((View) top.getParent()).findViewById(R.id.iv_grid_img).performClick();
            MusicMenuDetailActivity list = start(MusicMenuDetailActivity.class, waitForStarted(MusicMenuDetailActivity.class));
            ListView songs = (ListView) list.findViewById(R.id.lv_song_list);
            waitRows(songs, 20);
            songRow(songs, 2).findViewById(R.id.ibtn_single_edit).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_download).performClick();
            // With a device on the LAN, download first opens a device chooser; idling lets it
            // appear.
            shadowOf(Looper.getMainLooper()).idle();
            // the device chooser: the speaker, then the phone
            ListView devices = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_device);
            // Row 0 is the speaker; row 1, used below, is the phone.
            assertEquals("Kitchen", ((TextView) devices.getAdapter().getView(0, null, devices)).getText().toString());
            devices.performItemClick(null, 0, 0);
            // received(301) stays null until the speaker has the request; the first song's id,
            // 103, must be that of the row downloaded.
            waitFor("the speaker's download", () -> kitchen.received(301) != null);
            assertEquals(103, kitchen.received(301).getAsJsonArray("songs").get(0).getAsJsonObject().get("id").getAsInt());

            // all selected and played where the same chooser says: the phone
            list.findViewById(R.id.btn_manager).performClick();
            View bar = shadowOf(app).getLatestPopupWindow().getContentView();
            list.findViewById(R.id.cb).performClick();
            bar.findViewById(R.id.btn_play).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            devices = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_device);
            // Row 1 of the chooser plays on the phone, so the player starts with all 20 selected
            // songs.
            devices.performItemClick(null, 1, 1);
            Intent play = waitForStarted(MusicPlayerActivity.class);
            assertEquals(2, play.getIntExtra("PLAY_TYPE", 0));
            assertEquals(20, new JSONArray(play.getStringExtra("SONG_LIST_JSON_STR")).length());
        } finally {
            // Stopped in finally so the speaker does not outlive a failing test.
            kitchen.stop();
        }
    }

    @Test
    public void aFavouredSingerOrSongListOpensWithItsSongs() throws Exception {
        // Opened directly with the four extras it reads, first for a singer with id 6 and then for
        // a list with id 3.
        SongItemActivity singer = start(SongItemActivity.class, new Intent(app, SongItemActivity.class).putExtra("favor_id", "6")
                .putExtra("favor_type", "singer").putExtra("favor_name", "Sakura Aoi").putExtra("favor_url", ""));
        ListView songs = (ListView) singer.findViewById(R.id.lv_song_list);
        waitRows(songs, 2);
        assertEquals(Arrays.asList("Cherry Rain", "Tokyo Dawn"), rows(songs));
        SongItemActivity list = start(SongItemActivity.class, new Intent(app, SongItemActivity.class).putExtra("favor_id", "3")
                .putExtra("favor_type", "list").putExtra("favor_name", "Rainy Day Relax").putExtra("favor_url", ""));
        songs = (ListView) list.findViewById(R.id.lv_song_list);
        waitRows(songs, 5);
        assertEquals("Paper Moon", rows(songs).get(0));
    }

    private boolean favourite(int type, long mid) {
        // A linear scan of alice's favourites; true when any entry matches both type and id.
        for (BackendState.Entry e : backend.state().favourites("alice")) {
            if (e.type == type && e.mid == mid) {
                return true;
            }
        }
        return false;
    }

    /** Row i of a song list as its adapter makes it (with its listeners). */
    static View songRow(ListView lv, int i) {
        // Adding the header count makes i count songs only; a null convertView makes the adapter
        // inflate a new row.
        return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
    }

    static MusicSongInfo MusicSongInfoOf(String json) {
        MusicSongInfo info = new MusicSongInfo();
        // parse fills the fields from JSON text such as the SONG_INFO extra.
        info.parse(json);
        return info;
    }

    /** The title bar's text. */
    static String title(Activity a) {
        // Throws NullPointerException if the screen has no tv_title.
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The first view under root whose text is text, or null. */
    static View byText(View root, String text) {
        // Depth-first search; the first match in child order wins, and only TextViews are
        // compared.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = byText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    private static void touch(View v, int action, int y) {
        // obtain takes downTime, eventTime, action, x, y and metaState; x stays fixed at 1 and
        // only y varies between calls.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, y, 0);
        v.dispatchTouchEvent(e);
        // recycle returns the event to the pool once it has been dispatched.
        e.recycle();
    }
}
