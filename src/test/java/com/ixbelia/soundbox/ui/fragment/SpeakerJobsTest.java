/*
 * Drives MainActivity's Speakers tab under Robolectric against SpeakerServer speakers, a
 * BackendState back-end and a RelayServer, all running in this process. Each test checks each
 * action on both sides: what the app shows, and what the speaker or the back-end recorded. A test
 * first registers its speakers with speaker(...) and only then opens mainScreen(), so the app
 * finds them when it starts. After each tap the effect arrives asynchronously, so the test polls
 * with waitFor until the condition holds. Rows and their sibling views are located by the text
 * they display, and bind results are read straight from the back-end's device table through owner.
 */
package com.ixbelia.soundbox.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.view.VerticalSeekBar;
import com.woxthebox.draglistview.DragListView;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendState;
import standin.relay.RelayServer;
import standin.speaker.SpeakerServer;

/**
 * The speakers, from the launcher with alice's saved account (main screen, Speakers tab): found on the LAN and
 * listed, bound and unbound, grouped, controlled from a speaker's screen, reached through the relay.
 */
public class SpeakerJobsTest extends SpeakerTestBase {

    /** The row (RecyclerView child) that shows this text. */
    private static View row(MainActivity main, String text) {
        // shown yields null when the text is absent, as the assertNull checks below rely on.
        // Callers therefore use this only after waitForText has seen the text.
        return row(shown(main, text));
    }

    /** The view of that id in the nearest enclosing view of v that holds one. */
    private static View near(View v, int id) {
        // Climbs from v one parent at a time until that subtree holds the id. The id must exist
        // somewhere above v; otherwise the climb reaches the top of the hierarchy and the cast or
        // the call fails.
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        // The search starts from the lowest ancestor that holds the id, so the match stays inside
        // v's own row. For example, it finds Kitchen's tv_song_name and not another row's.
        return v.findViewById(id);
    }

    private static View view(Fragment f, int id) {
        // getView is null outside the fragment's view lifetime, so this is called only on
        // fragments that openSpeaker has just returned.
        return f.getView().findViewById(id);
    }

    private static void touch(View v, int action, float x, float y) {
        // The event has zero down and event times, no meta state, and coordinates in v's own
        // space. It is recycled after dispatch and must not be kept.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** What another phone does on the speaker: plays three songs of 200 s (the app's own command, 0). */
    private static void playThreeSongs(long did) throws Exception {
        // Builds songs with ids 901 to 903, names "Song 1" to "Song 3", and one resource each of
        // duration 200. The speaker's screen later shows that duration as 3:20, since 200 s is 3
        // min 20 s.
        List<MusicSongInfo> songs = new ArrayList<MusicSongInfo>();
        for (int i = 1; i <= 3; i++) {
            MusicSongInfo song = new MusicSongInfo();
            song.parse(new JSONObject("{\"id\":" + (900 + i) + ",\"name\":\"Song " + i + "\",\"singer\":\"Singer\","
                    + "\"reses\":[{\"url\":\"http://127.0.0.1/" + i + ".mp3\",\"duration\":200}]}"));
            songs.add(song);
        }
        // did is the second argument given to speaker(...), for example 1 for Kitchen. The device
        // must already be known to FplayDeviceMng, which is why callers first wait for the
        // speaker's row.
        FplayDeviceMng.getInstance().getDeviceByDid(did).cmdPlayMusic(songs);
    }

    /**
     * Returns the owner id of the back-end's device with that devid, or -1 when there is none. -1
     * cannot be confused with 0 (unbound) or with the user ids these tests use.
     */
    private long owner(String devid) {
        for (BackendState.Device d : backend.state().devices()) {
            if (d.devid.equals(devid)) {
                return d.owner;
            }
        }
        return -1;
    }

    @Test
    public void j10_myAndOtherSpeakersAreListedWithTheirStatus() throws Exception {
        // The arguments read as devid, numeric device id, owner and name: Kitchen is alice's (1)
        // and Study belongs to no one (0).
        speaker("5C0000000001", 1, 1, "Kitchen");
        // An empty relation keeps Kitchen out of any group, so its own row shows its song and play
        // state.
        backend.state().device("5C0000000001").configs.put("relation", ""); // in no group
        speaker("5C0000000003", 3, 0, "Study");
        final MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        // Study has no owner, so it is absent from the default list of my speakers.
        assertNull(shown(main, "Study"));
        playThreeSongs(1);
        // The row's song name is filled from the speaker's report once the other phone's play
        // command reaches it.
        waitFor("now playing", () -> "Song 1".equals(((TextView) near(shown(main, "Kitchen"),
                R.id.tv_song_name)).getText().toString()));
        assertTrue(near(shown(main, "Kitchen"), R.id.iv_play).isSelected());

        // iv_device flips the list to the LAN speakers not bound to this account, so Kitchen drops
        // out and Study appears.
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
        waitFor("its battery", () -> "100%".equals(((TextView) near(shown(main, "Study"),
                R.id.tv_electric)).getText().toString()));
        assertNull(shown(main, "Kitchen"));
    }

    @Test
    public void j12_bindALanSpeakerThenUnbindIt() throws Exception {
        speaker("5C0000000001", 1, 1, "Kitchen");
        final SpeakerServer study = speaker("5C0000000003", 3, 0, "Study");
        final MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
        // Tapping an unbound speaker asks whether to bind it, and btn_yes confirms.
        row(main, "Study").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // After binding, alice's id (1) becomes the owner in the back-end; the row then leaves the
        // list of unbound speakers.
        waitFor("bound", () -> owner("5C0000000003") == 1);
        waitFor("row gone", () -> shown(main, "Study") == null);
        assertEquals(main.getString(R.string.bind_success), lastToast());

        // Flips back to my speakers, where Study now is, so its screen can be opened.
        main.findViewById(R.id.iv_device).performClick();
        final SongBoxMainFragment screen = openSpeaker(main, "Study");
        function(screen, "Unbind").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The owner returns to 0, and the speaker itself receives message 610.
        waitFor("unbound", () -> owner("5C0000000003") == 0);
        waitFor("told to re-read its config", () -> study.received(610) != null);
        // The speaker's screen removes itself on success.
        waitFor("back to the list", () -> !screen.isAdded());
        assertEquals(main.getString(R.string.Box_unbind_success), lastToast());
        // the speaker announces its new owner; my speakers follow without a flip or a pull
        waitFor("gone from my speakers", () -> shown(main, "Study") == null);
        // Study shows up again among the speakers of no account.
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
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
        // A long press on the row's box view starts the DragListView drag.
        row(main, "Bedroom").findViewById(R.id.box).performLongClick();
        View target = row(main, "Kitchen");
        // Takes the centre of Kitchen's row. For example, a row with top 0 and height 200 gives y
        // = 100.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        // Two moves one pixel apart, then a release, all ending on Kitchen's centre, drop Bedroom
        // onto it.
        touch(list, MotionEvent.ACTION_MOVE, x, y + 1);
        touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // Both speakers end up in group 1.
        waitFor("grouped", () -> kitchen.gid() == 1 && bedroom.gid() == 1);
        assertEquals("127.0.0.1", bedroom.sip());

        // iv_switch exists only once the two speakers are drawn as one group row.
        waitFor("the group row", () -> main.findViewById(R.id.iv_switch) != null);
        VerticalSeekBar volume = (VerticalSeekBar) main.findViewById(R.id.sb_volume);
        // Touches a quarter of the height from the top, which on this vertical bar is high on the
        // scale. The resulting progress depends on layout, so it is read back rather than
        // computed.
        float top = volume.getHeight() / 4f;
        touch(volume, MotionEvent.ACTION_DOWN, 5, top);
        touch(volume, MotionEvent.ACTION_UP, 5, top);
        final int set = volume.getProgress();
        // The group volume must reach both members with the same value.
        waitFor("group volume", () -> kitchen.volume() == set && bedroom.volume() == set);

        // the group row's next and previous
        playThreeSongs(1);
        waitForText(main, "Song 1");
        main.findViewById(R.id.iv_next).performClick();
        // Next and previous are checked after a fixed second, not polled. The index is zero-based:
        // 1 after next, 0 after previous.
        runFor(1000);
        assertEquals(1, kitchen.index());
        main.findViewById(R.id.iv_pre).performClick();
        runFor(1000);
        assertEquals(0, kitchen.index());

        // Opens the list of the group's member speakers.
        main.findViewById(R.id.iv_switch).performClick(); // the group's speakers
        waitForText(main, "Bedroom");
        // iv_play on a member's row sets its channel. The first tap gives R and the second L,
        // while Kitchen keeps LR.
        near(shown(main, "Bedroom"), R.id.iv_play).performClick();
        waitFor("right channel", () -> "R".equals(bedroom.soundChannel()));
        // The row is looked up afresh after each change, not kept from before.
        waitForText(main, "Bedroom");
        near(shown(main, "Bedroom"), R.id.iv_play).performClick();
        waitFor("left channel", () -> "L".equals(bedroom.soundChannel()));
        assertEquals("LR", kitchen.soundChannel());

        waitForText(main, "Bedroom");
        // A long press on a member's card offers to break the group. Confirming it sets both gids
        // back to 0.
        near(shown(main, "Bedroom"), R.id.cardview).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor("ungrouped", () -> kitchen.gid() == 0 && bedroom.gid() == 0);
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
        final SeekBar timeline = (SeekBar) view(screen, R.id.timeline);
        // its position report (102): the length of the song, and where it is in the list
        waitFor("duration shown", () -> timeline.getMax() == 200 && "3:20".equals(text(screen, R.id.tv_total_time)));

        view(screen, R.id.iv_play).performClick(); // it plays: pause
        waitFor("paused", () -> "paused".equals(kitchen.status()));
        view(screen, R.id.iv_play).performClick();
        waitFor("playing", () -> "playing".equals(kitchen.status()));

        view(screen, R.id.iv_next).performClick();
        waitFor("next", () -> kitchen.index() == 1);
        waitFor("Song 2 shown", () -> "Song 2".equals(text(screen, R.id.tv_song_name)));
        view(screen, R.id.iv_pre).performClick();
        waitFor("previous", () -> kitchen.index() == 0);

        // Plays a user's drag through the listener: start tracking, move to 150, stop. The speaker
        // then reports a position of at least 150, since it keeps advancing.
        shadowOf(timeline).getOnSeekBarChangeListener().onStartTrackingTouch(timeline);
        timeline.setProgress(150);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        waitFor("seek", () -> kitchen.position() >= 150);

        final int before = kitchen.volume();
        // A volume-up key raises the speaker by 5, for example 40 to 45.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor("volume key", () -> kitchen.volume() == before + 5);
        final VerticalSeekBar volume = (VerticalSeekBar) view(screen, R.id.sb_volume);
        float y = volume.getHeight() / 4f; // three quarters up
        volume.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        volume.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        final int set = volume.getProgress();
        // Accepts a band rather than one value, because the progress for a given touch depends on
        // the bar's laid-out height.
        assertTrue(set > 60 && set < 90);
        waitFor("volume", () -> kitchen.volume() == set);

        final int mode = kitchen.playmode();
        view(screen, R.id.iv_playmode).performClick();
        // Each tap moves play mode one step through three values, wrapping from 2 to 0.
        waitFor("play mode", () -> kitchen.playmode() == (mode + 1) % 3);

        view(screen, R.id.iv_songmenu).performClick();
        // Idles the main looper so the song-list popup is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        ListView rows = (ListView) window.getContentView().findViewById(R.id.lv_song_list);
        assertEquals(3, rows.getAdapter().getCount());
        // Positions are zero-based, so item 2 is the third song.
        assertEquals("Song 3", rows.getAdapter().getItem(2));
        rows.performItemClick(null, 2, 2);
        waitFor("row played", () -> kitchen.index() == 2);
        waitFor("Song 3 shown", () -> "Song 3".equals(text(screen, R.id.tv_song_name)));
    }

    @Test
    public void j23_aSpeakerOffTheLanIsReachedThroughTheRelay() throws Exception {
        // Port 0 lets the relay take any free port.
        RelayServer relay = RelayServer.start(0);
        try {
            // Points the app's web-socket connection at this relay.
            ConnectionConfig.WS_SERVER = relay.url();
            try (DatagramSocket nobody = new DatagramSocket(0)) {
                // Binding port 0 yields a free port, and the socket closes at the end of this
                // block. Kitchen's discovery announcements go to that port, where no one listens.
                SpeakerServer.discoveryPort = nobody.getLocalPort(); // its announcements reach no phone
            }
            SpeakerServer.smartLinkPort = 0;
            final SpeakerServer kitchen = SpeakerServer.start("5C0000000001", 1, 1, "Kitchen", backend.baseUrl());
            speakers.add(kitchen);
            // Kitchen is taken off the LAN and reaches the app only through the relay.
            kitchen.setLan(false);
            kitchen.connectRelay(relay.url());

            final MainActivity main = mainScreen();
            waitForText(main, "Kitchen");
            waitFor("shown as reached remotely",
                    () -> near(shown(main, "Kitchen"), R.id.iv_remote).isShown());
            playThreeSongs(1);
            final SongBoxMainFragment screen = openSpeaker(main, "Kitchen");
            waitFor("song shown", () -> "Song 1".equals(text(screen, R.id.tv_song_name)));
            waitFor("duration shown", () -> "3:20".equals(text(screen, R.id.tv_total_time)));
            view(screen, R.id.iv_play).performClick();
            waitFor("paused", () -> "paused".equals(kitchen.status()));
            view(screen, R.id.iv_next).performClick();
            waitFor("Song 2 shown", () -> "Song 2".equals(text(screen, R.id.tv_song_name)));
            assertEquals(1, kitchen.index());
            // The device has no direct connection, so play, pause and next went through the relay.
            assertNull(FplayDeviceMng.getInstance().getDeviceByDid(1).getFnconnection());
        } finally {
            // Stops the relay even when an assertion fails.
            relay.stop();
        }
    }

    @Test
    public void speakerScreen_emptyListSleepTimerAndSpeakerLost() throws Exception {
        final SpeakerServer kitchen = speaker("5C0000000001", 1, 1, "Kitchen");
        final MainActivity main = mainScreen();
        waitForText(main, "Kitchen");
        FplayDeviceMng.getInstance().getDeviceByDid(1).cmdTiming(600, 0); // a sleep timer: off in 10 minutes
        waitFor("timer set", () -> kitchen.timers().size() == 1);
        final SongBoxMainFragment screen = openSpeaker(main, "Kitchen");

        // Next with an empty playlist only gives a toast.
        view(screen, R.id.iv_next).performClick();
        assertEquals(main.getString(R.string.play_list_is_null), lastToast());

        // The timer's row shows the time left. The pattern accepts 9:00 to 9:59 or 10:00, since
        // the countdown may already have started.
        waitFor("time left on TIMER", () -> ((TextView) function(screen, "TIMER").findViewById(R.id.tv_time))
                .getText().toString().matches("(9:[0-5][0-9]|10:00)"));

        // Checks that the song info does not yet say offline, so the later change is caused by
        // stop.
        assertNotEquals(main.getString(R.string.device_offline), text(screen, R.id.tv_song_info));
        kitchen.stop();
        waitFor("offline", () -> main.getString(R.string.device_offline).equals(text(screen, R.id.tv_song_info)));
    }

    @Test
    public void bindingASpeakerOfAnotherAccountFails() throws Exception {
        // The back-end owner is set to bob's id before Study starts, so speaker and back-end agree
        // it is bob's.
        backend.state().device("5C0000000003").owner = backend.state().user("bob").id;
        speaker("5C0000000003", 3, backend.state().user("bob").id, "Study");
        final MainActivity main = mainScreen();
        main.findViewById(R.id.iv_device).performClick();
        waitForText(main, "Study");
        row(main, "Study").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The bind is refused with bind_fail, bob stays the owner, and the row stays among the
        // unbound speakers.
        waitFor("refused", () -> main.getString(R.string.bind_fail).equals(lastToast()));
        assertEquals(backend.state().user("bob").id, owner("5C0000000003"));
        assertNotNull(shown(main, "Study"));
    }
}
