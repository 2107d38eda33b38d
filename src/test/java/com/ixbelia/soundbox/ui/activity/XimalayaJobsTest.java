/*
 * Walks the talking-book and radio screens end to end against a local XimalayaServer, which is
 * started before each test, set as ApiUtils.XMLY_API_PREFIX, and stopped after it.
 * openFromMusicTab logs in, taps the Music tab entry whose text matches a string resource and
 * returns the Intent of the screen that follows. The tests then wait on exact list counts and
 * reach sheets through the latest PopupWindow. They check favourites against the backend state and
 * shares against the chooser Intent. For local radio, the screen's AMap listener is taken by
 * reflection and unregistered from its client, so only the test hands it locations.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ximalaya.XimalayaServer;

/** Talking books and radio (Ximalaya), from the app's start: main screen -> Music tab -> the entry. */
public class XimalayaJobsTest extends AppTestBase {
    /**
     * Created by startXimalaya and stopped by stopXimalaya around each test, so no server outlives
     * the test that started it.
     */
    private XimalayaServer xmly;

    @Before
    public void startXimalaya() throws Exception {
        xmly = XimalayaServer.start(0);
        ApiUtils.XMLY_API_PREFIX = xmly.baseUrl();
    }

    @After
    public void stopXimalaya() {
        xmly.stop();
    }

    /** Logs in with the saved account, opens the Music tab and taps the entry named name. */
    private Intent openFromMusicTab(int name, Class<? extends Activity> screen) throws Exception {
        // With a saved account, StartupActivity goes on to MainActivity, which is then built from
        // the Intent that startup fired.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        MainActivity main = start(MainActivity.class, waitForStarted(MainActivity.class));
        main.findViewById(R.id.rb_music).performClick();
        ListView entries = (ListView) main.findViewById(R.id.lv_music_entry);
        // Entries are matched by their text against the string resource, so their position in the
        // list does not matter; every matching row is clicked, not only the first.
        for (int i = 0; i < entries.getCount(); i++) {
            if (main.getString(name).equals(entries.getItemAtPosition(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        // The returned Intent is the one that started screen, and the caller builds the activity
        // from it.
        return waitForStarted(screen);
    }

    private static int count(final ListView list) {
        // A list without an adapter counts as zero rows, so a wait can poll a list before its
        // first load has set one.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void waitForRows(String what, final ListView list, final int rows) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count must equal rows exactly: a count that stops short or jumps past it
                // keeps the condition false.
                return count(list) == rows;
            }
        });
    }

    private static View popup() {
        // Only the most recent PopupWindow is read and it must be showing, so consecutive calls
        // reach a sheet and then the sheet it opened.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    @Test
    public void j35_talkingBooks() throws Exception {
        final TalkingBookActivity books = start(TalkingBookActivity.class, openFromMusicTab(R.string.talking_book, TalkingBookActivity.class));
        final RecyclerView grid = (RecyclerView) books.findViewById(R.id.recycler);
        // seven categories, less music, radio and other
        waitFor("categories", () -> grid.getAdapter().getItemCount() == 4 && grid.getChildCount() == 4);
        // Child 0 is the first of the four category cells; the wait above required the
        // RecyclerView to have laid out all four as children.
        grid.getChildAt(0).performClick();

        final TalkingBookListActivity tags = start(TalkingBookListActivity.class, waitForStarted(TalkingBookListActivity.class));
        final ViewPager pager = (ViewPager) tags.findViewById(R.id.vp_province_radio);
        // The wait needs a laid-out page as well as the tag count, because lv_simple exists only
        // once the ViewPager has built a page.
        waitFor("tags", () -> pager.getAdapter().getCount() == 3 && pager.findViewById(R.id.lv_simple) != null);
        assertEquals("悬疑", pager.getAdapter().getPageTitle(0));
        final ListView albums = (ListView) pager.findViewById(R.id.lv_simple);
        waitForRows("albums", albums, 2);
        albums.performItemClick(null, 0, 0);

        Intent album = waitForStarted(TalkingBookDetailActivity.class);
        // Row 0 of the first tag is album 1001, passed on as a string extra.
        assertEquals("1001", album.getStringExtra("xmly_album_id"));
        TalkingBookDetailActivity detail = start(TalkingBookDetailActivity.class, album);
        final ListView tracks = (ListView) detail.findViewById(R.id.lv_song_list);
        // The list counts two rows before the tracks, so a first page of 20 tracks gives 22 rows
        // and the second page brings it to 2 + 25 = 27.
        waitForRows("first page", tracks, 2 + 20);
        // Here selecting the last row is enough to load the next page; the search list needed an
        // idle scroll state as well.
        tracks.setSelection(tracks.getCount() - 1);
        waitForRows("second page", tracks, 2 + 25);

        // play a track
        tracks.performItemClick(null, 2 + 3, 0);
        // Position 2 + 3 is the fourth track after the two leading rows, so the player's SONG_INFO
        // extra must name episode 4.
        Intent play = waitForStarted(MusicPlayerActivity.class);
        assertTrue(play.getStringExtra("SONG_INFO").contains("雾城疑案 第4集"));

        // favourite the album
        final Button favor = (Button) detail.findViewById(R.id.btn_cancle_favor);
        // The click counts only when the button shows the cancel text and the backend holds the
        // album as type 5 with mid 1001.
        favor.performClick();
        waitFor("favourite", () -> favor.getText().toString().equals(detail.getString(R.string.cancel_favor)));
        assertEquals(5, backend.state().favourites("alice").get(0).type);
        assertEquals(1001, backend.state().favourites("alice").get(0).mid);

        // share a track: its more button, then Share in the sheet and in the share sheet
        moreButtonOf(tracks).performClick();
        // Each popup() call reads the newest window: first the track's sheet, then the share sheet
        // it opened.
        popup().findViewById(R.id.tv_share).performClick();
        popup().findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser carries the actual share Intent in EXTRA_INTENT, and its text holds the
        // track's media path.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/media/track/1001"));

        // batch download of three tracks of another album (children's, its first tag), each whole in the Music folder
        grid.getChildAt(2).performClick();
        // grid still belongs to the books activity, so its child 2 opens the third category
        // without returning to that screen.
        final TalkingBookListActivity kids = start(TalkingBookListActivity.class, waitForStarted(TalkingBookListActivity.class));
        final ViewPager kidsPager = (ViewPager) kids.findViewById(R.id.vp_province_radio);
        waitFor("its tags", () -> kidsPager.getAdapter().getCount() == 2 && kidsPager.findViewById(R.id.lv_simple) != null);
        final ListView bear = (ListView) kidsPager.findViewById(R.id.lv_simple);
        waitForRows("its album", bear, 1);
        bear.performItemClick(null, 0, 0);
        TalkingBookDetailActivity bearDetail = start(TalkingBookDetailActivity.class, waitForStarted(TalkingBookDetailActivity.class));
        final ListView bearTracks = (ListView) bearDetail.findViewById(R.id.lv_song_list);
        waitForRows("its tracks", bearTracks, 2 + 8);
        // After btn_manager, item clicks pick tracks for download: positions 2 + 1, 2 + 4 and 2 +
        // 7 are episodes 2, 5 and 8, as the sorted file names then show.
        bearDetail.findViewById(R.id.btn_manager).performClick();
        bearTracks.performItemClick(null, 2 + 1, 0);
        bearTracks.performItemClick(null, 2 + 4, 0);
        bearTracks.performItemClick(null, 2 + 7, 0);
        popup().findViewById(R.id.btn_download).performClick();
        // Downloads are expected in the Music folder of external storage.
        final File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The expected size is the Content-Length the server reports for a track file, reached
        // from the same base URL with its API path swapped for the media path; a partly written
        // file keeps the wait going.
        final long whole = new URL(xmly.baseUrl().replace("/openapi-gateway-app", "/media/track/1005002.mp3")).openConnection().getContentLengthLong();
        waitFor("downloads", () -> music.list() != null && music.list().length == 3
                && Arrays.stream(music.listFiles()).allMatch(f -> f.length() == whole));
        String[] names = music.list();
        // Sorting makes the check independent of the order in which downloads finish or the file
        // system lists them.
        Arrays.sort(names);
        // Names are matched up to the dot, so the file extension is left open.
        assertTrue(names[0].startsWith("小熊的森林 第2集.") && names[1].startsWith("小熊的森林 第5集.") && names[2].startsWith("小熊的森林 第8集."));
    }

    @Test
    public void j36_radio() throws Exception {
        final RadioActivity radio = start(RadioActivity.class, openFromMusicTab(R.string.radio, RadioActivity.class));
        // With four ranked stations, home holds 1 + 1 + 4 * 2 = 10 children.
        final LinearLayout home = (LinearLayout) radio.findViewById(R.id.layout);
        // the recommended grid (of the 8 most played, the last 4), the chart title and 4 rows with their lines
        waitFor("recommended and ranked", () -> home.getChildCount() == 1 + 1 + 4 * 2);
        GridView recommended = (GridView) home.findViewById(R.id.gv_recommend);
        assertEquals(4, recommended.getAdapter().getCount());
        assertEquals("深圳飞扬971", ((TextView) recommended.getAdapter().getView(0, null, recommended).findViewById(R.id.tv_gird_title)).getText());
        // Child 2 is the first ranked row, because children 0 and 1 are the grid and the chart
        // title.
        View first = home.getChildAt(2);
        assertEquals("中国之声", ((TextView) first.findViewById(R.id.tv_song_name)).getText());

        // play a station
        first.performClick();
        assertTrue(waitForStarted(MusicPlayerActivity.class).getStringExtra("SONG_INFO").contains("中国之声"));

        // favourite it, then share it
        first.findViewById(R.id.ibtn_single_edit).performClick();
        // Favour in the row's sheet stores the station with type 4 and its id 201 as mid.
        popup().findViewById(R.id.tv_favor).performClick();
        waitFor("favourite", () -> backend.state().favourites("alice").size() == 1);
        assertEquals(4, backend.state().favourites("alice").get(0).type);
        assertEquals(201, backend.state().favourites("alice").get(0).mid);
        first.findViewById(R.id.ibtn_single_edit).performClick();
        popup().findViewById(R.id.tv_share).performClick();
        popup().findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/media/radio/201"));

        // the lists: national, network, the whole chart, a province's
        assertEquals(3, stations(radio, R.id.btn_country_radio));
        // Each stations call starts a new RadioListActivity from that button's Intent, so the
        // counts come from separate screens: 3 national, 2 network and 12 for the whole chart.
        assertEquals(2, stations(radio, R.id.btn_net_radio));
        assertEquals(12, stations(radio, R.id.ll_more));
        radio.findViewById(R.id.btn_province_radio).performClick();
        ProvinceRadioActivity provinces = start(ProvinceRadioActivity.class, waitForStarted(ProvinceRadioActivity.class));
        final ViewPager pager = (ViewPager) provinces.findViewById(R.id.vp_province_radio);
        // As with the tags, the wait needs both the five province pages and one built list page.
        waitFor("provinces", () -> pager.getAdapter().getCount() == 5 && pager.findViewById(R.id.lv_simple) != null);
        assertEquals("北京", pager.getAdapter().getPageTitle(0));
        waitForRows("Beijing's stations", (ListView) pager.findViewById(R.id.lv_simple), 2);

        // local: the screen locates the phone, then lists its province's stations
        radio.findViewById(R.id.btn_local_radio).performClick();
        RadioListActivity local = start(RadioListActivity.class, waitForStarted(RadioListActivity.class));
        // Until a location arrives, the list screen shows its waiting layout.
        assertEquals(View.VISIBLE, local.findViewById(R.id.rl_waitting).getVisibility());
        // A location carrying only a province is handed to the listener, and the screen loads that
        // province's stations.
        locationListener(local).onLocationChanged(fix("上海市"));
        ListView rows = (ListView) local.findViewById(R.id.lv_simple);
        waitForRows("Shanghai's stations", rows, 2);
        // Rows hold XmlyRadioInfo items, so the first station's name is read from the adapter's
        // item.
        assertEquals("上海新闻广播", ((XmlyRadioInfo) rows.getAdapter().getItem(0)).getName());
    }

    /** Opens the station list the view with id leads to and returns how many stations it shows. */
    private int stations(RadioActivity radio, int id) throws Exception {
        // Every click starts a fresh list screen from the same RadioActivity; the wait accepts any
        // rows, and the count is then read once.
        radio.findViewById(id).performClick();
        RadioListActivity list = start(RadioListActivity.class, waitForStarted(RadioListActivity.class));
        final ListView rows = (ListView) list.findViewById(R.id.lv_simple);
        waitFor("stations", () -> count(rows) > 0);
        return count(rows);
    }

    /** The favourites' album screen (MyCollectionActivity's entry to it is not built yet: opened by its intent). */
    @Test
    public void favouredAlbumScreenListsPlaysAndFavours() throws Exception {
        // Startup has to reach MainActivity, so the account is logged in before the album screen
        // is opened straight from its Intent.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        waitForStarted(MainActivity.class);
        final FavorTakingBookDetailActivity album = start(FavorTakingBookDetailActivity.class,
                new Intent(app, FavorTakingBookDetailActivity.class).putExtra("favor_talkbook_id", "1001"));
        ListView tracks = (ListView) album.findViewById(R.id.lv_song_list);
        waitForRows("first page", tracks, 2 + 20);

        final Button favor = (Button) album.findViewById(R.id.btn_cancle_favor);
        // The button starts with one label and must switch to the other after the click, while the
        // backend records mid 1001.
        assertEquals("添加收藏", favor.getText().toString());
        favor.performClick();
        waitFor("favourite", () -> favor.getText().toString().equals("取消收藏"));
        assertEquals(1001, backend.state().favourites("alice").get(0).mid);

        // Position 2 is the first track after the two leading rows, so the player gets episode 1.
        tracks.performItemClick(null, 2, 0);
        assertTrue(waitForStarted(MusicPlayerActivity.class).getStringExtra("SONG_INFO").contains("雾城疑案 第1集"));
    }

    @Test
    public void localRadioOffersRetryWhenNoFixComesInTime() throws Exception {
        RadioListActivity local = start(RadioListActivity.class, new Intent(app, RadioListActivity.class).putExtra("radio_type", 0));
        // Once the listener is unregistered, only the test can report a location to the screen.
        AMapLocationListener sdk = locationListener(local);
        TextView status = (TextView) local.findViewById(R.id.tv_status);
        // Five seconds of simulated time on the main looper let the screen give up waiting and
        // show the network-error text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(local.getString(R.string.net_error), status.getText().toString());
        // Tapping the status retries and shows the waiting text again; the location handed in next
        // completes that retry.
        status.performClick();
        assertEquals(local.getString(R.string.waiting), status.getText().toString());

        sdk.onLocationChanged(fix("广东省"));
        ListView rows = (ListView) local.findViewById(R.id.lv_simple);
        waitForRows("Guangdong's stations", rows, 2);
        // Once stations arrive, the waiting layout is gone.
        assertEquals(View.GONE, local.findViewById(R.id.rl_waitting).getVisibility());
        assertEquals("广东新闻广播", ((XmlyRadioInfo) rows.getAdapter().getItem(0)).getName());
    }

    /**
     * The screen's AMap listener, taken off the SDK: on this machine the SDK can't locate (no permission, Wi-Fi or
     * cells: it answers error 12 or 13), so the test hands the listener the fix instead, as the SDK does.
     */
    private static AMapLocationListener locationListener(RadioListActivity list) throws Exception {
        // The private myListener field is read by reflection, and after unRegisterLocationListener
        // only the caller invokes it.
        Field f = RadioListActivity.class.getDeclaredField("myListener");
        f.setAccessible(true);
        AMapLocationListener listener = (AMapLocationListener) f.get(list);
        list.mLocationClient.unRegisterLocationListener(listener);
        return listener;
    }

    private static AMapLocation fix(String province) {
        // AMapLocation is built with a provider name; only the province is set, and every other
        // value keeps its default.
        AMapLocation fix = new AMapLocation("lbs");
        fix.setProvince(province);
        return fix;
    }

    /** The more button of a track row on screen. */
    private static View moreButtonOf(ListView list) {
        // Only rows currently laid out are searched, and the first one that has ibtn_single_edit
        // is returned, which skips the leading rows that lack it.
        for (int i = 0; i < list.getChildCount(); i++) {
            View more = list.getChildAt(i).findViewById(R.id.ibtn_single_edit);
            if (more != null) {
                return more;
            }
        }
        throw new AssertionError("no row on screen");
    }
}
