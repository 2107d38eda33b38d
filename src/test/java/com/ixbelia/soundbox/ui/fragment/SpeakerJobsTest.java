package com.ixbelia.soundbox.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.view.VerticalSeekBar;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.StartupActivity;

import java.util.ArrayList;
import java.util.List;

import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendState;
import standin.speaker.SpeakerServer;

/** The speakers: found on the LAN and listed, bound and unbound, grouped, controlled, reached through the relay. */
public class SpeakerJobsTest extends AppTestBase {
    private final List<SpeakerServer> speakers = new ArrayList<SpeakerServer>();

    private SpeakerServer speaker(String devid, long did, long uid, String name) {
        SpeakerServer.discoveryPort = ConnectionConfig.UDP_PORT;
        SpeakerServer.smartLinkPort = 0;
        SpeakerServer s = SpeakerServer.start(devid, did, uid, name, backend.baseUrl());
        speakers.add(s);
        return s;
    }

    @After
    public void stopSpeakers() {
        System.err.println("TIMING after " + (System.currentTimeMillis() - T0));
        for (SpeakerServer s : speakers) {
            s.stop();
        }
        System.err.println("TIMING stopped " + (System.currentTimeMillis() - T0));
    }

    /** From the launcher with alice's saved account to the main screen, which opens on the Speakers tab. */
    private MainActivity mainScreen() throws Exception {
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        Intent main = waitForStarted(MainActivity.class);
        MainActivity a = start(MainActivity.class, main);
        a.findViewById(R.id.rl_first_tip).performClick(); // the first-launch tip, tapped away
        return a;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static long T0 = System.currentTimeMillis();
    protected static void waitFor(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        AppTestBase.waitFor(what, c);
        System.err.println("TIMING " + what + " " + (System.currentTimeMillis() - T0));
    }

    private void waitForText(final MainActivity a, final String text) throws Exception {
        waitFor("'" + text + "' shown", () -> findText(a.getWindow().getDecorView(), text) != null);
    }

    /** What another phone does on the speaker: plays three songs of 200 s (the app's own command, 0). */
    private static void playThreeSongs(long did) throws Exception {
        List<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();
        for (int i = 1; i <= 3; i++) {
            MusicSongInfo song = new MusicSongInfo();
            song.parse(new JSONObject("{\"id\":" + (900 + i) + ",\"name\":\"Song " + i + "\",\"singer\":\"Singer\","
                    + "\"reses\":[{\"url\":\"http://127.0.0.1/" + i + ".mp3\",\"duration\":200}]}"));
            songs.add(song);
        }
        FplayDeviceMng.getInstance().getDeviceByDid(did).cmdPlayMusic(songs);
    }

    /** Taps the row of that speaker in my speakers and returns its own screen. */
    private SongBoxMainFragment openSpeaker(final MainActivity main, String name) throws Exception {
        waitForText(main, name);
        View v = findText(main.getWindow().getDecorView(), name);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        final String tag = SongBoxMainFragment.class.toString();
        waitFor("the speaker's screen", () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (SongBoxMainFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View view(android.support.v4.app.Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private static String text(android.support.v4.app.Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    @Test
    public void j14_controlASpeakerFromItsScreen() throws Exception {
        final SpeakerServer kitchen = speaker("5C0000000001", 1, 1, "Kitchen");
        MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        playThreeSongs(1);
        waitForText(main, "Song 1");
        final SongBoxMainFragment screen = openSpeaker(main, "Kitchen");
        waitFor("song shown", () -> "Song 1".equals(text(screen, R.id.tv_song_name)));

        view(screen, R.id.iv_play).performClick(); // it plays: pause
        waitFor("paused", () -> "paused".equals(kitchen.status()));
        view(screen, R.id.iv_play).performClick();
        waitFor("playing", () -> "playing".equals(kitchen.status()));

        view(screen, R.id.iv_next).performClick();
        waitFor("next", () -> kitchen.index() == 1);
        waitFor("Song 2 shown", () -> "Song 2".equals(text(screen, R.id.tv_song_name)));
        view(screen, R.id.iv_pre).performClick();
        waitFor("previous", () -> kitchen.index() == 0);

        SeekBar timeline = (SeekBar) view(screen, R.id.timeline);
        shadowOf(timeline).getOnSeekBarChangeListener().onStartTrackingTouch(timeline);
        timeline.setProgress(150);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        waitFor("seek", () -> kitchen.position() >= 150);

        final int before = kitchen.volume();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("volume key", () -> kitchen.volume() == before + 5);
        final VerticalSeekBar volume = (VerticalSeekBar) view(screen, R.id.sb_volume);
        float y = volume.getHeight() / 4f; // three quarters up
        volume.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        volume.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        final int set = volume.getProgress();
        assertTrue(set > 60 && set < 90);
        waitFor("volume", () -> kitchen.volume() == set);

        final int mode = kitchen.playmode();
        view(screen, R.id.iv_playmode).performClick();
        waitFor("play mode", () -> kitchen.playmode() == (mode + 1) % 3);

        view(screen, R.id.iv_songmenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView rows = (ListView) window.getContentView().findViewById(R.id.lv_song_list);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Song 3", rows.getAdapter().getItem(2));
        rows.performItemClick(null, 2, 2);
        waitFor("row played", () -> kitchen.index() == 2);
        waitFor("Song 3 shown", () -> "Song 3".equals(text(screen, R.id.tv_song_name)));
    }

    private long owner(String devid) {
        for (BackendState.Device d : backend.state().devices()) {
            if (d.devid.equals(devid)) {
                return d.owner;
            }
        }
        return -1;
    }

    /** The row (RecyclerView child) that shows this text. */
    private static View row(MainActivity main, String text) {
        View v = findText(main.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Scrolls the speaker's function list down to that function and taps it. */
    private static void tapFunction(MainActivity main, RecyclerView functions, String name) {
        for (int i = 0; findText(functions, name) == null && i < functions.getAdapter().getItemCount(); i++) {
            functions.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        row(main, name).performClick();
    }

    @Test
    public void j12_bindALanSpeakerThenUnbindIt() throws Exception {
        speaker("5C0000000001", 1, 1, "Kitchen");
        final SpeakerServer study = speaker("5C0000000003", 3, 0, "Study");
        final MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
        row(main, "Study").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor("bound", () -> owner("5C0000000003") == 1);
        waitFor("row gone", () -> findText(main.getWindow().getDecorView(), "Study") == null);
        assertEquals(main.getString(R.string.bind_success), lastToast());

        main.findViewById(R.id.iv_device).performClick();
        final SongBoxMainFragment screen = openSpeaker(main, "Study");
        final RecyclerView functions = (RecyclerView) view(screen, R.id.recycle);
        waitFor("the function list", () -> functions.getAdapter().getItemCount() > 0);
        tapFunction(main, functions, "Unbind");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor("unbound", () -> owner("5C0000000003") == 0);
        waitFor("told to re-read its config", () -> study.received(610) != null);
        waitFor("back to the list", () -> !screen.isAdded());
        assertEquals(main.getString(R.string.Box_unbind_success), lastToast());
    }

    /** The view of that id in the nearest enclosing view of v that holds one. */
    private static View near(View v, int id) {
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void j13_groupTwoSpeakersSetTheirVolumeAndChannelsThenUngroup() throws Exception {
        final SpeakerServer kitchen = speaker("5C0000000001", 1, 1, "Kitchen");
        final SpeakerServer bedroom = speaker("5C0000000002", 2, 1, "Bedroom");
        final MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        waitForText(main, "Bedroom");

        // drag Bedroom by a long press and let it go over Kitchen
        DragListView list = (DragListView) main.findViewById(R.id.dv_list);
        row(main, "Bedroom").findViewById(R.id.box).performLongClick();
        View target = row(main, "Kitchen");
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_MOVE, x, y + 1);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        waitFor("grouped", () -> kitchen.gid() == 1 && bedroom.gid() == 1);
        assertEquals("127.0.0.1", bedroom.sip());

        waitFor("the group row", () -> main.findViewById(R.id.iv_switch) != null);
        VerticalSeekBar volume = (VerticalSeekBar) main.findViewById(R.id.sb_volume);
        float top = volume.getHeight() / 4f;
        touch(volume, MotionEvent.ACTION_DOWN, 5, top);
        touch(volume, MotionEvent.ACTION_UP, 5, top);
        final int set = volume.getProgress();
        waitFor("group volume", () -> kitchen.volume() == set && bedroom.volume() == set);

        main.findViewById(R.id.iv_switch).performClick(); // the group's speakers
        waitForText(main, "Bedroom");
        near(findText(main.getWindow().getDecorView(), "Bedroom"), R.id.iv_play).performClick();
        waitFor("right channel", () -> "R".equals(bedroom.soundChannel()));
        waitForText(main, "Bedroom");
        near(findText(main.getWindow().getDecorView(), "Bedroom"), R.id.iv_play).performClick();
        waitFor("left channel", () -> "L".equals(bedroom.soundChannel()));
        assertEquals("LR", kitchen.soundChannel());

        waitForText(main, "Bedroom");
        near(findText(main.getWindow().getDecorView(), "Bedroom"), R.id.cardview).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor("ungrouped", () -> kitchen.gid() == 0 && bedroom.gid() == 0);
    }

    @Test
    public void j10_myAndOtherSpeakersAreListed() throws Exception {
        speaker("5C0000000001", 1, 1, "Kitchen");
        speaker("5C0000000003", 3, 0, "Study");
        MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
    }
}
