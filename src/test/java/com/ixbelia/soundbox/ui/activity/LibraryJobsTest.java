/*
 * Exercises the Me tab's library screens: favourites in MyCollectionActivity, play history in
 * HistoryActivity, and the user's own song lists in ActivityMyMusicMenu and its detail and edit
 * screens. Each test logs in with the saved account and seeds the back-end through the app's own
 * API classes, which call runs to completion. It then opens the screen through fromMe and drives
 * pager pages, row menus and popups. After each action it waits until both the list rows and
 * backend.state() show the result. A Ximalaya server is started on a free port before each test,
 * with ApiUtils.XMLY_API_PREFIX pointed at it, and stopped after the test, so radio and
 * talking-book requests go to it.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserHistoryAdd;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.BaseFavorFragment;
import com.ixbelia.soundbox.ui.fragment.FavorRadio;
import com.ixbelia.soundbox.ui.fragment.FavorSingers;
import com.ixbelia.soundbox.ui.fragment.FavorSongList;
import com.ixbelia.soundbox.ui.fragment.FavorSongs;
import com.ixbelia.soundbox.ui.fragment.FavorTalkingBook;
import com.ixbelia.soundbox.ui.fragment.HistoryRadio;
import com.ixbelia.soundbox.ui.fragment.HistorySongOrTalkingBook;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ximalaya.XimalayaServer;

/** My library (favourites, history, my song lists), from the app's start with the stand-in back-end. */
public class LibraryJobsTest extends AppTestBase {
    private XimalayaServer xmly;

    @Before
    public void startXimalaya() throws Exception {
        xmly = XimalayaServer.start(0);
        // XMLY_API_PREFIX is a static field, so every later API call in the process uses this
        // server; each test's start overwrites the previous test's port.
        ApiUtils.XMLY_API_PREFIX = xmly.baseUrl();
    }

    @After
    public void stopXimalaya() {
        xmly.stop();
    }

    /** Runs one of the app's back-end calls to its end on this thread's behalf. */
    private static void call(IHTAPIBase api) throws InterruptedException {
        // startSearch starts the request and join blocks until it ends. The favourite or history
        // entry therefore exists at the back-end before the test opens a screen that reads it.
        api.startSearch();
        api.join();
    }

    /** Logs in with the saved account; returns the intent of the main screen it opens. */
    private Intent login() throws Exception {
        // Saved credentials let StartupActivity log in without the login screen. The intent
        // returned is the one StartupActivity used to open MainActivity, and fromMe reuses it.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        return waitForStarted(MainActivity.class);
    }

    /** Shows the main screen's Me tab, taps its row and returns the intent of the screen the row opens. */
    private Intent fromMe(Intent mainIntent, int row, Class<? extends Activity> cls) throws Exception {
        MainActivity main = start(MainActivity.class, mainIntent);
        // The main looper is idled after the Me tab is selected so that the tab's rows are laid
        // out before one is clicked.
        main.findViewById(R.id.rb_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the main screen reads the favourites when it starts
        waitFor("favourites read", () -> IHTUserMng.getInstance().getFavorCount() == backend.state().favourites("alice").size());
        // The row click starts cls; waitForStarted hands back that intent so the caller can start
        // the screen with it.
        main.findViewById(row).performClick();
        return waitForStarted(cls);
    }

    private static View popup() {
        // Takes the most recent popup of the application. The assertion fails the test if that
        // popup has already closed, for example when a click has dismissed it.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    private static int rows(ListView list) {
        // A ListView without an adapter counts as zero rows, so waits can begin before the screen
        // sets its adapter.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Shows the pager's page index (the screens' adapters hand out their own fragment objects) and returns it. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T page(Activity screen, int index) throws Exception {
        // setCurrentItem brings the page forward, and getItem returns the fragment instance the
        // pager shows, so its view becomes non-null once attached. The cast to T is unchecked and
        // only fails at the caller's assignment.
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vp_favor);
        pager.setCurrentItem(index);
        final Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        waitFor("page " + index, () -> page.getView() != null);
        return (T) page;
    }

    private String played() throws Exception {
        Intent play = waitForStarted(MusicPlayerActivity.class);
        // Both extras are concatenated so a contains check finds the song whether the player was
        // sent one song or a whole list; a missing extra appears as the text null.
        return play.getStringExtra("SONG_INFO") + play.getStringExtra("SONG_LIST_JSON_STR");
    }

    @Test
    public void j41_favourites() throws Exception {
        Intent main = login();
        // favourites made on the content screens
        call(new IHTAPIUserFavorAdd(app, 1, 101, "Morning Light", "", -1, null));
        // The second argument is the favourite type: 1 for songs, 3 singers, 2 song lists, 5
        // talking books and 4 radio, matching pager pages 0 to 4 below. Six favourites are made in
        // all.
        call(new IHTAPIUserFavorAdd(app, 1, 102, "River Song", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 3, 1, "Lin Yue", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 2, 2, "Movie Themes", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 5, 1001, "雾城疑案", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 4, 201, "中国之声", "", -1, null));
        MyCollectionActivity screen = start(MyCollectionActivity.class, fromMe(main, R.id.rl_my_collection, MyCollectionActivity.class));

        // songs: listed, played, removed
        final FavorSongs songs = page(screen, 0);
        waitFor("songs", () -> rows(songs.mList) == 2);
        // performItemClick(null, position, id) with position 1 clicks the second row.
        songs.mList.performItemClick(null, 1, 1);
        // newest first: the song favoured first is the second row
        assertTrue(played().contains("Morning Light"));
        // Removing row 0 (River Song) drops the back-end favourites from six to five, and each
        // later removal drops them by one more.
        menu(songs.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("song removed", () -> rows(songs.mList) == 1 && backend.state().favourites("alice").size() == 5);

        // singers: opened, played, removed
        final FavorSingers singers = page(screen, 1);
        // Asserted without waiting, since the favourites were already read before the Me tab's row
        // opened this screen.
        assertEquals(1, rows(singers.mList));
        singers.mList.performItemClick(null, 0, 0);
        Intent singer = waitForStarted(SongItemActivity.class);
        // The singer screen learns what to load from string extras: favor_type singer and favor_id
        // 1, the id given when the singer was favoured.
        assertEquals("singer", singer.getStringExtra("favor_type"));
        assertEquals("1", singer.getStringExtra("favor_id"));
        menu(singers.mList, 0).findViewById(R.id.btn_play).performClick();
        assertTrue(played().contains("Lin Yue"));
        menu(singers.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("singer removed", () -> rows(singers.mList) == 0 && backend.state().favourites("alice").size() == 4);

        // song lists: opened, played, removed
        final FavorSongList lists = page(screen, 2);
        assertEquals(1, rows(lists.mList));
        lists.mList.performItemClick(null, 0, 0);
        Intent list = waitForStarted(SongItemActivity.class);
        assertEquals("list", list.getStringExtra("favor_type"));
        assertEquals("2", list.getStringExtra("favor_id"));
        menu(lists.mList, 0).findViewById(R.id.btn_play).performClick();
        // A song list plays its songs, so the check looks for a song id in the JSON sent to the
        // player rather than for the list's name.
        assertTrue(played().contains("\"id\":130"));
        menu(lists.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("song list removed", () -> rows(lists.mList) == 0 && backend.state().favourites("alice").size() == 3);

        // talking books: opened (the album screen plays), removed
        final FavorTalkingBook books = page(screen, 3);
        assertEquals(1, rows(books.mList));
        books.mList.performItemClick(null, 0, 0);
        // Talking books open the album screen instead of the player, with the album id 1001 as a
        // string extra.
        assertEquals("1001", waitForStarted(FavorTakingBookDetailActivity.class).getStringExtra("favor_talkbook_id"));
        menu(books.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("talking book removed", () -> rows(books.mList) == 0 && backend.state().favourites("alice").size() == 2);

        // radio: played, removed
        final FavorRadio radio = page(screen, 4);
        assertEquals(1, rows(radio.mList));
        radio.mList.performItemClick(null, 0, 0);
        assertTrue(played().contains("中国之声"));
        menu(radio.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        // One favourite remains: the song Morning Light, which was played but never removed.
        waitFor("radio removed", () -> rows(radio.mList) == 0 && backend.state().favourites("alice").size() == 1);
    }

    @Test
    public void j42_history() throws Exception {
        Intent main = login();
        // the back-end has alice's plays of three songs (135, 127, 101); a talking-book track and a station
        // are played, and recorded at the back-end as the speakers record them
        call(new IHTAPIUserHistoryAdd(app, 5, 1001003, "雾城疑案 第3集", "", -1, null));
        call(new IHTAPIUserHistoryAdd(app, 4, 201, "中国之声", "", -1, null));
        call(new IHTAPIUserHistoryAdd(app, 4, 299, "停播电台", "", -1, null)); // a station the radio source no longer has
        // The back-end history now holds six entries, the three songs plus the three added here,
        // and each delete below removes one of them.
        HistoryActivity screen = start(HistoryActivity.class, fromMe(main, R.id.rl_history, HistoryActivity.class));
        // music: listed, replayed, favoured, deleted
        final HistorySongOrTalkingBook music = page(screen, 0);
        waitFor("songs", () -> rows(music.mList) == 3);
        // Row 0 is song 101 and row 1 is song 127, as the favour and play checks below show.
        music.mList.performItemClick(null, 1, 1);
        assertTrue(played().contains("\"id\":127"));
        menu(music.mList, 0).findViewById(R.id.btn_add_favor).performClick();
        waitFor("song favoured", () -> backend.state().favourites("alice").size() == 1);
        // The favourites were empty after login, so the newly favoured song is entry 0.
        assertEquals(101, backend.state().favourites("alice").get(0).mid);
        menu(music.mList, 0).findViewById(R.id.btn_delete).performClick();
        waitFor("song deleted", () -> rows(music.mList) == 2 && backend.state().history("alice").size() == 5);

        // talking books: listed, replayed, deleted (the code favours songs only: a track is refused)
        final HistorySongOrTalkingBook books = page(screen, 1);
        waitFor("tracks", () -> rows(books.mList) == 1);
        books.mList.performItemClick(null, 0, 0);
        assertTrue(played().contains("雾城疑案 第3集"));
        menu(books.mList, 0).findViewById(R.id.btn_add_favor).performClick();
        // Favouring a track is refused on the phone with the format_error toast, so no back-end
        // change is waited for.
        assertEquals(screen.getString(R.string.format_error), lastToast());
        menu(books.mList, 0).findViewById(R.id.btn_delete).performClick();
        waitFor("track deleted", () -> rows(books.mList) == 0 && backend.state().history("alice").size() == 4);

        // radio: listed, replayed, favoured, deleted
        final HistoryRadio radio = page(screen, 2);
        final ListView stations = (ListView) radio.getView().findViewById(R.id.lv_song_list);
        // One row, not two: station 299 is in the history but not listed, and it stays in the
        // back-end history, which ends with three entries.
        waitFor("stations", () -> rows(stations) == 1);
        stations.performItemClick(null, 0, 0);
        assertTrue(played().contains("中国之声"));
        menu(stations, 0).findViewById(R.id.btn_add_favor).performClick();
        waitFor("station favoured", () -> backend.state().favourites("alice").size() == 2);
        // The station comes first among the two favourites, ahead of the song favoured earlier,
        // with type 4 and id 201.
        assertEquals(4, backend.state().favourites("alice").get(0).type);
        assertEquals(201, backend.state().favourites("alice").get(0).mid);
        menu(stations, 0).findViewById(R.id.btn_delete).performClick();
        waitFor("station deleted", () -> rows(stations) == 0 && backend.state().history("alice").size() == 3);
    }

    @Test
    public void j43_mySongLists() throws Exception {
        Intent main = login();
        // Built with a controller instead of start, so the test can pause this instance and later
        // restart it and see it show what it read again. The back-end already holds one list,
        // Weekend mix.
        ActivityController<ActivityMyMusicMenu> controller = Robolectric.buildActivity(ActivityMyMusicMenu.class,
                fromMe(main, R.id.rl_my_music_menu, ActivityMyMusicMenu.class)).setup();
        final ActivityMyMusicMenu menus = controller.get();
        final ListView lists = (ListView) menus.findViewById(R.id.lv_song_menu);
        waitFor("Weekend mix", () -> rows(lists) == 1);

        // an empty name is refused; a named list is made
        menus.findViewById(R.id.btn_create).performClick();
        assertEquals(menus.getString(R.string.Input_cant_be_null), lastToast());
        ((EditText) menus.findViewById(R.id.et_song_menu_name)).setText("Roadtrip");
        menus.findViewById(R.id.btn_create).performClick();
        waitFor("new list", () -> rows(lists) == 2);
        // Index 1 is the new list, after Weekend mix at index 0.
        assertEquals("Roadtrip", backend.state().songMenus("alice").get(1).name);

        // two songs added to it from the history screen (the Me tab's History row)
        controller.pause().stop();
        HistoryActivity history = start(HistoryActivity.class);
        final HistorySongOrTalkingBook music = page(history, 0);
        waitFor("songs", () -> rows(music.mList) == 3);
        // Adds history rows 0 and 1 to Roadtrip, which is row 1 of the popup's list; the wait
        // before each click covers the popup loading that list.
        for (int row = 0; row < 2; row++) {
            menu(music.mList, row).findViewById(R.id.btn_add2songlist).performClick();
            waitFor("song lists window", () -> shadowOf(app).getLatestPopupWindow().isShowing()
                    && shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_song_menu) != null);
            ((ListView) popup().findViewById(R.id.lv_song_menu)).performItemClick(null, 1, 1);
            // The expected size after this pass, 1 and then 2, copied into a final local so the
            // lambda can read it.
            final int songs = row + 1;
            // (the window then reads the lists again; the next add starts from what it read)
            waitFor("song added", () -> backend.state().songMenus("alice").get(1).musics.size() == songs
                    && IHTUserMng.getInstance().getUserSongMenuItem(2).mMusicItemList.size() == songs);
        }

        // opened, played, a song removed
        history.finish();
        // Restarting the same instance makes it show the lists it read again. The row text is the
        // name, a newline, and song_menu_count filled with 2.
        controller.restart().start().resume();
        waitFor("2 songs in Roadtrip", () -> songsShown(lists, 1).equals("Roadtrip\n" + menus.getString(R.string.song_menu_count, 2)));
        lists.performItemClick(null, 1, 1);
        Intent open = waitForStarted(MyMusicMenuDetailActivity.class);
        assertEquals("Roadtrip", open.getStringExtra("list_name"));
        controller.pause().stop();
        MyMusicMenuDetailActivity detail = start(MyMusicMenuDetailActivity.class, open);
        final ListView songs = (ListView) detail.findViewById(R.id.lv_song_list);
        // The adapter reports two entries beyond the list's songs, so 2 + 2 means both songs have
        // loaded.
        waitFor("songs of the list", () -> rows(songs) == 2 + 2);
        detail.findViewById(R.id.btn_play_all).performClick();
        assertTrue(played().contains("Morning Light"));
        // In manage mode a tap on position 2 selects a song and opens the delete popup. Only 127
        // remains afterwards, so that position held song 101.
        detail.findViewById(R.id.btn_manager).performClick();
        songs.performItemClick(null, 2, 0);
        popup().findViewById(R.id.btn_delete).performClick();
        waitFor("song removed", () -> backend.state().songMenus("alice").get(1).musics.equals(Arrays.asList(127L)));
        // the screen then reads the lists again; the lists screen shows what was read when it resumes
        waitFor("lists read again", () -> IHTUserMng.getInstance().getUserSongMenuItem(2).mMusicItemList.size() == 1);
        detail.finish();
        controller.restart().start().resume();
        waitFor("1 song in Roadtrip", () -> songsShown(lists, 1).equals("Roadtrip\n" + menus.getString(R.string.song_menu_count, 1)));

        // shared
        menu(lists, 1).findViewById(R.id.btn_share).performClick();
        popup().findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Roadtrip"));

        // renamed with a description and tags (an empty name is refused)
        menu(lists, 1).findViewById(R.id.btn_edit_menu_info).performClick();
        EditSongListActivity edit = start(EditSongListActivity.class, waitForStarted(EditSongListActivity.class));
        EditText name = (EditText) edit.findViewById(R.id.et_name);
        assertEquals("Roadtrip", name.getText().toString());
        // A single space is refused like an empty name, so the name is trimmed before the check.
        name.setText(" ");
        edit.findViewById(R.id.tv_sure).performClick();
        assertEquals(edit.getString(R.string.Input_cant_be_null), lastToast());
        name.setText("Road trip");
        ((EditText) edit.findViewById(R.id.et_desc)).setText("For the car");
        edit.findViewById(R.id.tv_tag).performClick();
        Intent pick = waitForStarted(ActivitySelectTag.class);
        ActivitySelectTag tags = start(ActivitySelectTag.class, pick);
        final ListView tagRows = (ListView) tags.findViewById(R.id.lv);
        // Waits for both the adapter count and the laid-out children, since the tag buttons are
        // found on child views.
        waitFor("tags", () -> rows(tagRows) == 3 && tagRows.getChildCount() == 3);
        // Two tags picked from the first row, so the chosen text splits into two comma-separated
        // parts.
        tagRows.getChildAt(0).findViewById(R.id.btn_obj1).performClick();
        tagRows.getChildAt(0).findViewById(R.id.btn_obj2).performClick();
        tags.finish();
        // Robolectric does not deliver a finished activity's result by itself. receiveResult
        // passes the tag screen's result code and intent to the edit screen as if that screen had
        // returned.
        shadowOf(edit).receiveResult(pick, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        String chosen = ((TextView) edit.findViewById(R.id.tv_tag)).getText().toString();
        assertEquals(2, chosen.split(",").length);
        edit.findViewById(R.id.tv_sure).performClick();
        waitFor("renamed", () -> backend.state().songMenus("alice").get(1).name.equals("Road trip"));
        assertEquals("For the car", backend.state().songMenus("alice").get(1).desc);
        assertEquals(chosen, backend.state().songMenus("alice").get(1).tag);
        // Editing the name, description and tags leaves the list's songs as they were.
        assertEquals(Arrays.asList(127L), backend.state().songMenus("alice").get(1).musics);

        // deleted
        menu(lists, 1).findViewById(R.id.btn_delete).performClick();
        // Only Weekend mix is left, on screen and at the back-end.
        waitFor("deleted", () -> rows(lists) == 1 && backend.state().songMenus("alice").size() == 1);
    }

    @Test
    public void favouriteSongsManageModeActsOnTheSelectionAndEndsWithTheTab() throws Exception {
        Intent main = login();
        call(new IHTAPIUserFavorAdd(app, 1, 101, "Morning Light", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 1, 102, "River Song", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 1, 103, "Paper Moon", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 4, 201, "中国之声", "", -1, null));
        MyCollectionActivity screen = start(MyCollectionActivity.class, fromMe(main, R.id.rl_my_collection, MyCollectionActivity.class));
        final FavorSongs songs = page(screen, 0);
        waitFor("songs", () -> rows(songs.mList) == 3);

        // nothing selected: refused
        songs.btnEditAll.performClick();
        songs.favorSongWindow.getContentView().findViewById(R.id.btn_play).performClick();
        assertEquals(screen.getString(R.string.play_select), lastToast());
        // two selected: played together, which ends the edit
        songs.mList.performItemClick(null, 0, 0);
        songs.mList.performItemClick(null, 2, 2);
        // The counter shows the selected string followed by the count, here 2.
        assertEquals(screen.getString(R.string.selected) + 2, songs.tvSelectNum.getText().toString());
        songs.favorSongWindow.getContentView().findViewById(R.id.btn_play).performClick();
        String played = played();
        // Rows 0 and 2 in newest-first order are Paper Moon and Morning Light; River Song, row 1,
        // is not selected.
        assertTrue(played.contains("Paper Moon") && played.contains("Morning Light") && !played.contains("River Song"));
        // The play-all button is visible again once playing has ended the edit.
        assertEquals(View.VISIBLE, songs.btnPalyAll.getVisibility());
        // all selected: removed one after the other
        songs.btnEditAll.performClick();
        // The cb checkbox selects all three rows.
        songs.cb.performClick();
        songs.favorSongWindow.getContentView().findViewById(R.id.btn_cancle_favor).performClick();
        // All three songs are removed, leaving only the radio favourite.
        waitFor("all removed", () -> rows(songs.mList) == 0 && backend.state().favourites("alice").size() == 1);
        // another tab ends the edit, and the list shows its own rows again
        assertTrue(songs.favorSongWindow.isShowing());
        page(screen, 1);
        assertTrue(!songs.favorSongWindow.isShowing() && songs.mList.getAdapter() == songs.mAdapter);
        FavorRadio radio = page(screen, 4);
        // The same rule holds on the radio page: its manage window closes when page 3 is shown.
        radio.btnManager.performClick();
        page(screen, 3);
        assertTrue(!radio.window.isShowing() && radio.mList.getAdapter() == radio.mAdapter);
    }

    /** BaseFavorFragment, the alarm content picker's favourites page: its rows (FavorAdapter), and a tap goes back. */
    @Test
    public void favourPageListsTheSongsAndATapGoesBack() throws Exception {
        Intent main = login();
        call(new IHTAPIUserFavorAdd(app, 1, 104, "Silver Rain", "", -1, null));
        start(MainActivity.class, main);
        // Starting the main screen reads the favourites into IHTUserMng; the single song favoured
        // above must be there before the page is built.
        waitFor("favourites", () -> IHTUserMng.getInstance().getFavorCount() == 1);
        final MyCollectionActivity host = start(MyCollectionActivity.class);
        // The fragment is added straight into a host activity's content frame with commitNow, so
        // its views exist at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BaseFavorFragment(1)).commitNow();
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.simple_recycle);
        waitFor("song row", () -> list.getChildCount() == 1);
        assertEquals("Silver Rain", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        list.getChildAt(0).performClick();
        // Tapping the row finishes the host activity.
        assertTrue(host.isFinishing());
    }

    private static String songsShown(ListView lists, int row) {
        // Builds a fresh row view from the adapter instead of reading a child, so the text
        // reflects the adapter's current data even for a row that is off screen.
        return ((TextView) lists.getAdapter().getView(row, null, lists).findViewById(R.id.tv_song_name)).getText().toString();
    }

    /** Opens the row menu of the row on screen at index and returns the menu. */
    private static View menu(final ListView list, final int index) throws Exception {
        // The index counts children on screen, not adapter positions. The wait covers rows not yet
        // laid out, and ibtn_single_edit opens the row's menu popup.
        waitFor("row " + index, () -> list.getChildCount() > index);
        list.getChildAt(index).findViewById(R.id.ibtn_single_edit).performClick();
        return popup();
    }
}
