package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.FavorRadio;
import com.ixbelia.soundbox.ui.fragment.FavorSingers;
import com.ixbelia.soundbox.ui.fragment.FavorSongList;
import com.ixbelia.soundbox.ui.fragment.FavorSongs;
import com.ixbelia.soundbox.ui.fragment.FavorTalkingBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ximalaya.XimalayaServer;

/** My library (favourites, history, my song lists), from the app's start with the stand-in back-end. */
public class LibraryJobsTest extends AppTestBase {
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

    /** Runs one of the app's back-end calls to its end on this thread's behalf. */
    private static void call(IHTAPIBase api) throws InterruptedException {
        api.startSearch();
        api.join();
    }

    /** Logs in with the saved account; returns the intent of the main screen it opens. */
    private Intent login() throws Exception {
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        return waitForStarted(MainActivity.class);
    }

    private static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(w.isShowing());
        return w.getContentView();
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static <T extends Fragment> T page(MyCollectionActivity screen, int index, Class<T> cls) throws Exception {
        ((ViewPager) screen.findViewById(R.id.vp_favor)).setCurrentItem(index);
        waitFor("page " + index, () -> find(screen, cls) != null && find(screen, cls).getView() != null);
        return find(screen, cls);
    }

    private static <T extends Fragment> T find(MyCollectionActivity screen, Class<T> cls) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    private String played() throws Exception {
        Intent play = waitForStarted(MusicPlayerActivity.class);
        return play.getStringExtra("SONG_INFO") + play.getStringExtra("SONG_LIST_JSON_STR");
    }

    @Test
    public void j41_favourites() throws Exception {
        Intent main = login();
        // favourites made on the content screens
        call(new IHTAPIUserFavorAdd(app, 1, 101, "Morning Light", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 1, 102, "River Song", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 3, 1, "Lin Yue", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 2, 2, "Movie Themes", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 5, 1001, "雾城疑案", "", -1, null));
        call(new IHTAPIUserFavorAdd(app, 4, 201, "中国之声", "", -1, null));
        start(MainActivity.class, main);
        waitFor("favourites", () -> IHTUserMng.getInstance().getFavorCount() == 6);
        // TODO(issue 13 merge): reached from the Me tab's My favourites row
        MyCollectionActivity screen = start(MyCollectionActivity.class);

        // songs: listed, played, removed
        final FavorSongs songs = page(screen, 0, FavorSongs.class);
        waitFor("songs", () -> rows(songs.mList) == 2);
        songs.mList.performItemClick(null, 1, 1);
        // newest first: the song favoured first is the second row
        assertTrue(played().contains("Morning Light"));
        menu(songs.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("song removed", () -> rows(songs.mList) == 1 && backend.state().favourites("alice").size() == 5);

        // singers: opened, played, removed
        final FavorSingers singers = page(screen, 1, FavorSingers.class);
        assertEquals(1, rows(singers.mList));
        singers.mList.performItemClick(null, 0, 0);
        Intent singer = waitForStarted(SongItemActivity.class);
        assertEquals("singer", singer.getStringExtra("favor_type"));
        assertEquals("1", singer.getStringExtra("favor_id"));
        menu(singers.mList, 0).findViewById(R.id.btn_play).performClick();
        assertTrue(played().contains("Lin Yue"));
        menu(singers.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("singer removed", () -> rows(singers.mList) == 0 && backend.state().favourites("alice").size() == 4);

        // song lists: opened, played, removed
        final FavorSongList lists = page(screen, 2, FavorSongList.class);
        assertEquals(1, rows(lists.mList));
        lists.mList.performItemClick(null, 0, 0);
        Intent list = waitForStarted(SongItemActivity.class);
        assertEquals("list", list.getStringExtra("favor_type"));
        assertEquals("2", list.getStringExtra("favor_id"));
        menu(lists.mList, 0).findViewById(R.id.btn_play).performClick();
        assertTrue(played().contains("\"id\":130"));
        menu(lists.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("song list removed", () -> rows(lists.mList) == 0 && backend.state().favourites("alice").size() == 3);

        // talking books: opened (the album screen plays), removed
        final FavorTalkingBook books = page(screen, 3, FavorTalkingBook.class);
        assertEquals(1, rows(books.mList));
        books.mList.performItemClick(null, 0, 0);
        assertEquals("1001", waitForStarted(FavorTakingBookDetailActivity.class).getStringExtra("favor_talkbook_id"));
        menu(books.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("talking book removed", () -> rows(books.mList) == 0 && backend.state().favourites("alice").size() == 2);

        // radio: played, removed
        final FavorRadio radio = page(screen, 4, FavorRadio.class);
        assertEquals(1, rows(radio.mList));
        radio.mList.performItemClick(null, 0, 0);
        assertTrue(played().contains("中国之声"));
        menu(radio.mList, 0).findViewById(R.id.btn_cancle_favor).performClick();
        waitFor("radio removed", () -> rows(radio.mList) == 0 && backend.state().favourites("alice").size() == 1);
    }

    /** Opens the row menu of the row on screen at index and returns the menu. */
    private static View menu(final ListView list, final int index) throws Exception {
        waitFor("row " + index, () -> list.getChildCount() > index);
        list.getChildAt(index).findViewById(R.id.ibtn_single_edit).performClick();
        return popup();
    }
}
