package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ximalaya.XimalayaServer;

/** Talking books and radio (Ximalaya), from the app's start: main screen -> Music tab -> the entry. */
public class XimalayaJobsTest extends AppTestBase {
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
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        MainActivity main = start(MainActivity.class, waitForStarted(MainActivity.class));
        main.findViewById(R.id.rb_music).performClick();
        ListView entries = (ListView) main.findViewById(R.id.lv_music_entry);
        for (int i = 0; i < entries.getCount(); i++) {
            if (main.getString(name).equals(entries.getItemAtPosition(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        return waitForStarted(screen);
    }

    private static int count(final ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void waitForRows(String what, final ListView list, final int rows) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list) == rows;
            }
        });
    }

    private static View popup() {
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
        grid.getChildAt(0).performClick();

        final TalkingBookListActivity tags = start(TalkingBookListActivity.class, waitForStarted(TalkingBookListActivity.class));
        final ViewPager pager = (ViewPager) tags.findViewById(R.id.vp_province_radio);
        waitFor("tags", () -> pager.getAdapter().getCount() == 3 && pager.findViewById(R.id.lv_simple) != null);
        assertEquals("悬疑", pager.getAdapter().getPageTitle(0));
        final ListView albums = (ListView) pager.findViewById(R.id.lv_simple);
        waitForRows("albums", albums, 2);
        albums.performItemClick(null, 0, 0);

        Intent album = waitForStarted(TalkingBookDetailActivity.class);
        assertEquals("1001", album.getStringExtra("xmly_album_id"));
        TalkingBookDetailActivity detail = start(TalkingBookDetailActivity.class, album);
        final ListView tracks = (ListView) detail.findViewById(R.id.lv_song_list);
        waitForRows("first page", tracks, 2 + 20);
        tracks.setSelection(tracks.getCount() - 1);
        waitForRows("second page", tracks, 2 + 25);

        // play a track
        tracks.performItemClick(null, 2 + 3, 0);
        Intent play = waitForStarted(MusicPlayerActivity.class);
        assertTrue(play.getStringExtra("SONG_INFO").contains("雾城疑案 第4集"));

        // favourite the album
        final Button favor = (Button) detail.findViewById(R.id.btn_cancle_favor);
        favor.performClick();
        waitFor("favourite", () -> favor.getText().toString().equals(detail.getString(R.string.cancel_favor)));
        assertEquals(5, backend.state().favourites("alice").get(0).type);
        assertEquals(1001, backend.state().favourites("alice").get(0).mid);

        // share a track: its more button, then Share in the sheet and in the share sheet
        moreButtonOf(tracks).performClick();
        popup().findViewById(R.id.tv_share).performClick();
        popup().findViewById(R.id.btn_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("/media/track/1001"));

        // batch download: manage, pick two tracks, download to the phone's Music folder
        detail.findViewById(R.id.btn_manager).performClick();
        tracks.performItemClick(null, 2, 0);
        tracks.performItemClick(null, 3, 0);
        popup().findViewById(R.id.btn_download).performClick();
        final File music = new File(Environment.getExternalStorageDirectory(), "Music");
        waitFor("downloads", () -> music.list() != null && music.list().length == 2
                && new File(music, music.list()[0]).length() > 0 && new File(music, music.list()[1]).length() > 0);
        assertTrue(new File(music, music.list()[0]).getName().startsWith("雾城疑案 第"));
    }

    /** The more button of a track row on screen. */
    private static View moreButtonOf(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View more = list.getChildAt(i).findViewById(R.id.ibtn_single_edit);
            if (more != null) {
                return more;
            }
        }
        throw new AssertionError("no row on screen");
    }
}
