/*
 * Drives the app's playback end to end under Robolectric. Each test logs in and reaches a song
 * through the search screen or a list row's device chooser. It then checks that the chosen device
 * plays the song: either the phone's MediaPlayer inside PlayerService or a SpeakerServer that
 * reports its playlist, index, status, position, mode and volume. The Kitchen speaker and the
 * test's own PlayerService binding are set up before every test and shared by its steps. Helpers
 * read state back through reflection on service fields, shadows of system services and the
 * rendered notification. Most checks poll with waitFor because discovery, HTTP and player
 * callbacks finish asynchronously.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.player.PlayerService;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.BaseFragment;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.XSharedParamManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import standin.speaker.SpeakerServer;

/** Playback: where to play, the now-playing screen, the queue, the notification and calls (J24-J27). */
public class PlaybackJobsTest extends AppTestBase {
    /**
     * Started anew before every test with device id 1, the id launch waits to see in
     * FplayDeviceMng, and the name the chooser rows are matched against.
     */
    private SpeakerServer kitchen;

    @Before
    public void songsAndSpeaker() {
        // Registers ids 101 to 140 with a 200000 ms duration and no preparation delay, so any of
        // those URLs can be set as a data source. phone().song scans the same range, so widening
        // one means widening the other.
        for (int id = 101; id <= 140; id++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3(id)),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // Set before start so the speaker uses the same UDP port as the app's ConnectionConfig.
        SpeakerServer.discoveryPort = ConnectionConfig.UDP_PORT;
        // The second argument is the device id, so device 1 is the one launch waits for.
        kitchen = SpeakerServer.start("5C0000000001", 1, 1, "Kitchen", backend.baseUrl());
        // HTApplication starts PlayerService, so it outlives its screens' bindings; Robolectric runs only bound
        // services, so a binding of the test's stands for that start.
        app.bindService(new Intent(app, PlayerService.class), started, Context.BIND_AUTO_CREATE);
    }

    /**
     * The callbacks do nothing because only the binding itself matters;
     * aNewSessionsQueueIsTheListTheSpeakerKeeps unbinds it to let the service go.
     */
    private final ServiceConnection started = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @After
    public void stopSpeaker() {
        // Stops the shared speaker so the next test's start gets a fresh playlist. Speakers a test
        // starts itself are stopped in that test.
        kitchen.stop();
    }

    @Test
    public void j24_aSongPlaysWhereTheChooserSays() throws Exception {
        launch();
        // the search's song row: the chooser lists the speaker and the phone
        Intent intent = fromSearch("Morning", "Kitchen");
        // A song row from search opens the player screen with PLAY_TYPE 3, while the mini-player's
        // label opens it with 2.
        assertEquals(3, intent.getIntExtra("PLAY_TYPE", 0));
        ActivityController<MusicPlayerActivity> player =
                Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        // The first search result is song 101, so the speaker must report playing at index 0
        // before the playlist is checked.
        waitFor("the speaker to play", () -> "playing".equals(kitchen.status()) && kitchen.index() == 0);
        assertEquals(101, kitchen.playlist().get(0).get("id").getAsInt());

        // a list row, on the phone: the list goes to the phone's player from the chosen song
        List<MusicSongInfo> list = songs(102, 103, 104);
        // With position 1 and all true, the whole list goes to the phone and playback starts at
        // its second entry, 103.
        player.newIntent(fromList(player.get(), list, 1, true, DisplayDevice.DEFAULT_LOCAL_DEVICE_NAME));
        waitFor("the phone to play", () -> phonePlays(player.get(), 103));
        assertEquals(list.get(1).name, title(player.get()));
        MediaPlayer phone = mediaPlayer(player.get());

        // one song of a list back on the speaker, which keeps its list: it joins that list and plays
        player.newIntent(fromList(player.get(), songs(105, 106), 1, false, "Kitchen"));
        // With all false, only the song at position 1 (106) is sent. It is appended to the
        // speaker's existing list [101], giving [101, 106] with index 1.
        waitFor("the speaker's song", () -> kitchen.index() == 1);
        assertEquals(2, kitchen.playlist().size());
        assertEquals(106, kitchen.playlist().get(1).get("id").getAsInt());
        // Moving playback off the phone takes its MediaPlayer to END rather than just pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(phone).getState());

        // a list of 60 from its 56th song: the speaker gets at most 50 and plays that one
        List<MusicSongInfo> sixty = new ArrayList<MusicSongInfo>();
        // Ids 1001 to 1060 all point at mp3(101), so each has registered media. Position 55 is the
        // 56th song, id 1056.
        for (int i = 1; i <= 60; i++) {
            MusicSongInfo song = new MusicSongInfo();
            song.parse(new JSONObject("{\"id\":" + (1000 + i) + ",\"name\":\"Song " + i + "\",\"reses\":[{\"url\":\""
                    + mp3(101) + "\",\"duration\":200}]}"));
            sixty.add(song);
        }
        player.newIntent(fromList(player.get(), sixty, 55, true, "Kitchen"));
        // The index is bounds-checked first because the speaker may report -1 or trail its
        // playlist while the list is loading.
        waitFor("the 56th song on the speaker", () -> kitchen.index() >= 0 && kitchen.index() < kitchen.playlist().size()
                && kitchen.playlist().get(kitchen.index()).get("id").getAsInt() == 1056);
    }

    @Test
    public void j24_theSpeakerWhoseHotspotThePhoneIsOnIsOfferedToo() throws Exception {
        // The same MAC serves as the speaker's identity and the Wi-Fi BSSID, which is what marks
        // the phone as joined to that speaker's hotspot.
        String mac = "5c:cf:7f:00:00:09";
        // Device id 9 with no backend URL; it stops in the finally block because the @After method
        // only stops Kitchen.
        SpeakerServer direct = SpeakerServer.start(mac, 9, 0, "Hotspot", null);
        try {
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            WifiInfo ap = ShadowWifiInfo.newInstance();
            shadowOf(ap).setBSSID(mac);
            shadowOf(wifi).setConnectionInfo(ap);
            // A scan result with the same SSID and BSSID as the speaker's name and MAC.
            shadowOf(wifi).setScanResults(
                    Collections.singletonList(ShadowScanResult.newInstance("Hotspot", mac, "", -40, 2412)));
            MainActivity main = launch().get();
            // The hotspot speaker must be registered before the chooser is opened, or "Hotspot"
            // would be missing from its rows.
            waitFor("the direct speaker", () -> FplayDeviceMng.getInstance().GetDeviceByID(9L) != null);
            Intent intent = fromList(main, songs(107, 108), 1, false, "Hotspot");
            // The chooser passes the picked speaker's id to the player screen as DEVICE_ID.
            assertEquals(9L, intent.getLongExtra("DEVICE_ID", 0));
            start(MusicPlayerActivity.class, intent);
            waitFor("the direct speaker to play", () -> "playing".equals(direct.status())
                    && direct.playlist().get(direct.index()).get("id").getAsInt() == 108);
        } finally {
            direct.stop();
        }
    }

    @Test
    public void j25_theNowPlayingScreenControlsThePhoneAndTheSpeaker() throws Exception {
        MainActivity main = launch().get();
        List<MusicSongInfo> list = songs(101, 102, 103);
        // Runs the same controls first against the phone and then against the Kitchen speaker,
        // with one list for both.
        for (String device : new String[]{DisplayDevice.DEFAULT_LOCAL_DEVICE_NAME, "Kitchen"}) {
            ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class,
                    fromList(main, list, 0, true, device)).setup();
            final MusicPlayerActivity player = c.get();
            // The Probe hides where the state is read, so the checks below are shared by both
            // devices.
            final Probe p = "Kitchen".equals(device) ? speaker() : phone(player);
            waitFor("the first song on " + device, () -> p.playing() && p.song() == 101);
            // On a fresh song the highlighted lyric line is the song's name.
            waitFor("its lyrics", () -> list.get(0).name.equals(lyricLine(player)));

            player.findViewById(R.id.iv_play).performClick();
            // iv_play's selected state mirrors playing, so each click must flip the device and the
            // button together.
            waitFor("pause", () -> !p.playing() && !player.findViewById(R.id.iv_play).isSelected());
            player.findViewById(R.id.iv_play).performClick();
            waitFor("play", () -> p.playing() && player.findViewById(R.id.iv_play).isSelected());

            // Dragging to 60 asks for a seek to second 60. The highlighted lyric then moves to the
            // singer's line.
            drag((SeekBar) player.findViewById(R.id.sb_progress), 60);
            waitFor("the seek", () -> p.position() >= 60 && list.get(0).singer.equals(lyricLine(player)));

            player.findViewById(R.id.iv_next).performClick();
            waitFor("the next song", () -> p.song() == 102 && list.get(1).name.equals(title(player)));
            player.findViewById(R.id.iv_last).performClick();
            waitFor("the previous song", () -> p.song() == 101 && list.get(0).name.equals(title(player)));

            // The loop type cycles through 0, 1 and 2. For example, a saved 2 becomes 0 after one
            // click, and the toast names that new mode.
            int mode = (new XSharedParamManager(player).getLoopType() + 1) % 3;
            player.findViewById(R.id.iv_playmode).performClick();
            waitFor("the play mode", () -> p.mode() == mode);
            int[] names = {R.string.single_loop, R.string.all_loop, R.string.all_random};
            assertEquals(player.getString(names[mode]), lastToast());

            // Volume is compared as a percentage. The phone Probe converts the music stream to
            // that scale.
            drag((SeekBar) player.findViewById(R.id.sb_volume), 40);
            waitFor("the volume", () -> p.volume() == 40);
            // Each device's screen is torn down before the next one is built, so only one player
            // screen is live at a time.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void j26_theQueueShowsJumpsRemovesAndClears() throws Exception {
        ActivityController<MainActivity> main = launch();
        // the player screen's queue, on the speaker
        ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class,
                fromList(main.get(), songs(101, 102, 103), 0, true, "Kitchen")).setup();
        MusicPlayerActivity player = c.get();
        waitFor("the speaker's list", () -> kitchen.playlist().size() == 3 && "playing".equals(kitchen.status()));
        // Opens the queue popup; the latest popup window is its content.
        player.findViewById(R.id.iv_list).performClick();
        View queue = shadowOf(app).getLatestPopupWindow().getContentView();
        ListView rows = (ListView) queue.findViewById(R.id.lv_song_list);
        assertEquals(player.getString(R.string.play_list) + "(3)", text(queue, R.id.tv_title));
        // Tapping row 2 makes the speaker jump to index 2.
        rows.performItemClick(null, 2, 2);
        waitFor("a jump to the third song", () -> kitchen.index() == 2);
        player.findViewById(R.id.iv_list).performClick();
        // Builds row 0 through the adapter and clicks its delete button. Removing the first song
        // shifts the current index from 2 to 1, as asserted below.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.ibtn_delete).performClick();
        waitFor("the first song removed", () -> kitchen.playlist().size() == 2 && rows.getAdapter().getCount() == 2);
        assertEquals(1, kitchen.index());
        // Clearing needs the confirmation dialog's yes before the speaker's list empties.
        queue.findViewById(R.id.btn_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor("an empty list on the speaker", () -> kitchen.playlist().isEmpty());
        c.pause().stop().destroy();

        // the mini-player of a screen on the main activity, on the phone
        final List<MusicSongInfo> list = songs(104, 105, 106);
        ActivityController<MusicPlayerActivity> c2 = Robolectric.buildActivity(MusicPlayerActivity.class,
                fromList(main.get(), list, 0, true, DisplayDevice.DEFAULT_LOCAL_DEVICE_NAME)).setup();
        // The phone must be playing before the player screen is destroyed. Playback then continues
        // in the service that the test's binding keeps alive.
        waitFor("the phone to play", () -> phonePlays(c2.get(), 104));
        c2.pause().stop().destroy();
        // Restarting and resuming the main activity brings it back to the foreground for the
        // fragment below.
        main.pause().stop().restart().resume();
        main.get().pushFragmentToBackStack(MiniPlayerScreen.class);
        // Idling the main looper commits the fragment transaction so its view exists.
        shadowOf(Looper.getMainLooper()).idle();
        final View bar = main.get().getFragment(MiniPlayerScreen.class).getView();
        waitFor("the bar's song", () -> list.get(0).name.equals(text(bar, R.id.tv_bottom_name)));
        bar.findViewById(R.id.iv_bottom_play).performClick();
        waitFor("a pause from the bar", () -> !mediaPlayer(main.get()).isPlaying());
        bar.findViewById(R.id.iv_bottom_play).performClick();
        waitFor("play from the bar", () -> mediaPlayer(main.get()).isPlaying());
        notification().findViewById(R.id.play_music).performClick();
        // A pause made from the notification must reach the bar's button too, not only the phone's
        // player.
        waitFor("the bar to show a pause made elsewhere", () -> !bar.findViewById(R.id.iv_bottom_play).isSelected());
        bar.findViewById(R.id.player_label).performClick();
        // The label reopens the player screen with PLAY_TYPE 2.
        assertEquals(2, waitForStarted(MusicPlayerActivity.class).getIntExtra("PLAY_TYPE", 0));

        bar.findViewById(R.id.iv_bottom_menu).performClick();
        queue = shadowOf(app).getLatestPopupWindow().getContentView();
        // This queue is a RecyclerView, so rows are built through row() rather than ListView
        // clicks.
        RecyclerView songs = (RecyclerView) queue.findViewById(R.id.recycle);
        assertEquals(main.get().getString(R.string.play_list) + "(3)", text(queue, R.id.tv_music_count));
        row(songs, 2).performClick();
        waitFor("a jump to the third song",
                () -> phonePlays(main.get(), 106) && list.get(2).name.equals(text(bar, R.id.tv_bottom_name)));
        bar.findViewById(R.id.iv_bottom_menu).performClick();
        row(songs, 0).findViewById(R.id.ibtn_delete).performClick();
        // Unlike the speaker, removal from the phone's list is checked at once, without polling.
        assertEquals(2, main.get().mBinder.getPlayList().size());
        // The menu is opened again so the count reflects the removal: (2).
        bar.findViewById(R.id.iv_bottom_menu).performClick();
        assertEquals(main.get().getString(R.string.play_list) + "(2)", text(queue, R.id.tv_music_count));
        // tv_empty is the clear control here; it also asks for confirmation.
        queue.findViewById(R.id.tv_empty).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(main.get().mBinder.getPlayList().isEmpty());
    }

    @Test
    public void aNewSessionsQueueIsTheListTheSpeakerKeeps() throws Exception {
        ActivityController<MainActivity> main = launch();
        ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class,
                fromList(main.get(), songs(101, 102, 103), 0, true, "Kitchen")).setup();
        waitFor("the speaker's list", () -> kitchen.playlist().size() == 3);
        // Every screen and the test's binding are released and the looper idled, so the next
        // MainActivity starts a new PlayerService.
        c.pause().stop().destroy();
        main.pause().stop().destroy();
        app.unbindService(started);
        shadowOf(Looper.getMainLooper()).idle();

        // the app again (a new player service); its last device is the speaker
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new session's queue must be filled from the speaker's three songs once the binder
        // connects.
        waitFor("the speaker's list in the queue", () -> again.mBinder != null && again.getSongList().size() == 3);
        // Order is kept: 102 stays second.
        assertEquals(102, again.getSongList().get(1).id);
    }

    @Test
    public void j27_theNotificationsButtonsAndACallReachThePlayer() throws Exception {
        MainActivity main = launch().get();
        List<MusicSongInfo> list = songs(101, 102, 103);
        // Position 1 of [101, 102, 103] starts the phone on 102.
        ActivityController<MusicPlayerActivity> c = Robolectric.buildActivity(MusicPlayerActivity.class,
                fromList(main, list, 1, true, DisplayDevice.DEFAULT_LOCAL_DEVICE_NAME)).setup();
        MusicPlayerActivity player = c.get();
        waitFor("the phone to play", () -> phonePlays(player, 102));
        // notification() re-renders every time, so each check reads the latest posted content.
        assertEquals(list.get(1).name, text(notification(), R.id.tv_song_name));

        notification().findViewById(R.id.play_music).performClick();
        waitFor("a pause from the notification", () -> !mediaPlayer(player).isPlaying());
        // its picture opens the player screen on the paused song
        int at = mediaPlayer(player).getCurrentPosition();
        notification().findViewById(R.id.iv_songer_pic).performClick();
        // The intent the picture fires goes to the existing screen as a new intent, as it would
        // for a running activity.
        c.newIntent(waitForStarted(MusicPlayerActivity.class));
        waitFor("the screen", () -> list.get(1).name.equals(title(player)));
        assertEquals(at, mediaPlayer(player).getCurrentPosition());
        assertTrue(!mediaPlayer(player).isPlaying());
        notification().findViewById(R.id.play_music).performClick();
        waitFor("play from the notification", () -> phonePlays(player, 102));
        notification().findViewById(R.id.next_music).performClick();
        waitFor("the next song",
                () -> phonePlays(player, 103) && list.get(2).name.equals(text(notification(), R.id.tv_song_name)));
        notification().findViewById(R.id.last_music).performClick();
        waitFor("the previous song", () -> phonePlays(player, 102));

        // a ringing call pauses the phone's playback, hanging up resumes it
        call(TelephonyManager.CALL_STATE_RINGING);
        waitFor("a pause for the call", () -> !mediaPlayer(player).isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        waitFor("play after the call", () -> phonePlays(player, 102));

        // close ends the app: its screens finish and the process exits
        assertAppExits(() -> notification().findViewById(R.id.ibtn_close).performClick());
        // Both screens must be finishing after close, not only the one on top.
        assertTrue(player.isFinishing() && main.isFinishing());
    }

    // ---- the app's ways to a song

    /** Logs in as alice from the launcher and waits for the link to the Kitchen speaker. */
    private ActivityController<MainActivity> launch() throws Exception {
        // The saved account lets StartupActivity log in and hand over to MainActivity without a
        // login screen.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        // MainActivity is built from the exact intent StartupActivity fired, so its extras match a
        // real start.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                waitForStarted(MainActivity.class)).setup();
        waitFor("the Kitchen speaker", () -> FplayDeviceMng.getInstance().GetDeviceByID(1L) != null);
        return main;
    }

    /** Searches word, taps the first song and picks device in the chooser; the player screen's intent. */
    private Intent fromSearch(String word, String device) throws Exception {
        // Opens search with the word already in its "search" extra, then waits for results from
        // the backend.
        ActivitySearch search = start(ActivitySearch.class,
                new Intent(app, ActivitySearch.class).putExtra("search", word));
        final ListView results = (ListView) search.findViewById(R.id.lv);
        waitFor("results", () -> results.getAdapter().getCount() > 0);
        // Tapping the first result opens the device chooser, which choose then completes.
        results.performItemClick(null, 0, 0);
        choose(device);
        return waitForStarted(MusicPlayerActivity.class);
    }

    /** What a song list's row does: MusicPlayUtils shows the chooser and plays the list from position there. */
    private Intent fromList(Activity screen, final List<MusicSongInfo> songs, final int position, final boolean all,
            String device) throws Exception {
        // The one-element array lets the handler's callback reach the MusicPlayUtils being built
        // in the same statement.
        final MusicPlayUtils[] utils = new MusicPlayUtils[1];
        utils[0] = new MusicPlayUtils(screen, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The chooser's reply arrives as a message, and its arg1 is passed unchanged to
                // playSong with the caller's list, position and all flag.
                utils[0].playSong(songs, position, msg.arg1, all);
                return true;
            }
        }), 1);
        utils[0].setShowDevList(true);
        // The chooser is shown only after isDeviceValid passes, so a false here would stall the
        // test at waitFor.
        assertTrue(utils[0].isDeviceValid());
        utils[0].showPlayDialog();
        choose(device);
        return waitForStarted(MusicPlayerActivity.class);
    }

    private void choose(String device) throws Exception {
        // Waits because the chooser popup can appear only after device lists are loaded.
        waitFor("the device chooser", () -> chooser() != null);
        ListView devices = (ListView) chooser().getContentView().findViewById(R.id.lv_device);
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            // Rows are matched by display name, so duplicate names pick the first match.
            if (device.equals(((DisplayDevice) devices.getAdapter().getItem(i)).getDname())) {
                devices.performItemClick(null, i, i);
                return;
            }
        }
        // A missing device fails at once with its name rather than waiting out a timeout.
        throw new AssertionError(device + " not in the chooser");
    }

    private PopupWindow chooser() {
        PopupWindow w = shadowOf(app).getLatestPopupWindow();
        // Only a showing popup that holds lv_device counts, so a queue popup left behind by an
        // earlier step is ignored.
        return w != null && w.isShowing() && w.getContentView().findViewById(R.id.lv_device) != null ? w : null;
    }

    private List<MusicSongInfo> songs(long... ids) throws Exception {
        List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
        // Fetches song info for the ids from the backend through the app's own URL builder. The \A
        // delimiter reads the whole body in one token.
        try (InputStream in = new URL(ApiUtils.getApiSongInfo(ids)).openStream()) {
            MusicParser.parseSongList(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), list);
        }
        return list;
    }

    // ---- what plays

    private String mp3(long id) {
        // The same URL is registered with ShadowMediaPlayer before each test and compared against
        // data sources.
        return backend.baseUrl() + "/media/" + id + ".mp3";
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row a RecyclerView's adapter makes for position. */
    @SuppressWarnings("unchecked")
    private static View row(RecyclerView list, int position) {
        // The views built here are never attached to the RecyclerView. Clicks still run the
        // listeners the adapter binds.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** A screen of the main activity with the mini-player at its bottom, as the app's screens set it up. */
    public static class MiniPlayerScreen extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // Reuses fragment_timer, and setMusicMenu connects the mini-player bar in it to the
            // player.
            View view = inflater.inflate(R.layout.fragment_timer, container, false);
            setMusicMenu(view);
            return view;
        }
    }

    /** The player's notification as the status bar shows it. */
    private View notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 274 and inflates its expanded layout into real
        // views whose clicks the test can perform. Each call builds a fresh copy.
        return shadowOf(nm).getNotification(274).bigContentView.apply(app, new FrameLayout(app));
    }

    /** The phone's call state changes, as the system tells the app. */
    private void call(int state) {
        // The call state is set on the shadow first, so receivers of the broadcast read the new
        // state.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    /** The phone's MediaPlayer (LocalPlayer's), or null when the service plays elsewhere. */
    private static MediaPlayer mediaPlayer(HTBaseActivity a) throws Exception {
        // Reads the service's mPlayer and its mMediaPLayer field by reflection, names as the code
        // has them. The result is null unless the play type is 2.
        Object player = field(a.mBinder.getService(), "mPlayer");
        return player == null || a.mBinder.getPlayType() != 2 ? null : (MediaPlayer) field(player, "mMediaPLayer");
    }

    private boolean phonePlays(HTBaseActivity a, long id) throws Exception {
        // A screen whose binder has not connected yet counts as not playing, rather than throwing.
        MediaPlayer mp = a.mBinder == null ? null : mediaPlayer(a);
        // Compares data sources, so the right song must be both loaded and playing.
        return mp != null && mp.isPlaying() && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(mp3(id)));
    }

    /** What plays on a device, as the test reads it there. */
    private interface Probe {
        /**
         * Each method reads live state on every call, so waitFor can poll it.
         */
        boolean playing() throws Exception;

        long song() throws Exception;

        int position() throws Exception;

        int mode() throws Exception;

        int volume() throws Exception;
    }

    private Probe speaker() {
        return new Probe() {
            public boolean playing() {
                return "playing".equals(kitchen.status());
            }

            public long song() {
                // -1 means the speaker has no current song.
                return kitchen.index() < 0 ? -1 : kitchen.playlist().get(kitchen.index()).get("id").getAsLong();
            }

            public int position() {
                return kitchen.position();
            }

            public int mode() {
                return kitchen.playmode();
            }

            public int volume() {
                return kitchen.volume();
            }
        };
    }

    /** The phone: its MediaPlayer, the saved play mode (the phone's player follows it) and the music stream. */
    private Probe phone(final HTBaseActivity a) {
        return new Probe() {
            public boolean playing() throws Exception {
                return mediaPlayer(a) != null && mediaPlayer(a).isPlaying();
            }

            public long song() throws Exception {
                for (long id = 101; id <= 140; id++) {
                    // Scans the registered ids 101 to 140 and returns -1 for any other source.
                    if (shadowOf(mediaPlayer(a)).getDataSource().equals(DataSource.toDataSource(mp3(id)))) {
                        return id;
                    }
                }
                return -1;
            }

            public int position() throws Exception {
                // Milliseconds are cut down to whole seconds to match the seek bar's units.
                return mediaPlayer(a).getCurrentPosition() / 1000;
            }

            public int mode() {
                // The phone's mode is the saved loop type rather than a MediaPlayer setting.
                return new XSharedParamManager(a).getLoopType();
            }

            public int volume() {
                AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                // Scales the music stream to 0 to 100 with integer division. For example, 6 of 15
                // gives 40, and 7 of 15 gives 46.
                return am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100
                        / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
        };
    }

    /** The lyric line the player screen highlights. */
    private static String lyricLine(MusicPlayerActivity a) {
        // The lyric view is the first child of fl_lrc.
        CharSequence text = ((TextView) ((FrameLayout) a.findViewById(R.id.fl_lrc)).getChildAt(0)).getText();
        if (!(text instanceof Spanned)) {
            return null;
        }
        Spanned s = (Spanned) text;
        // The first ForegroundColorSpan marks the highlight. Plain text or no span gives null, so
        // waits on a lyric keep polling.
        ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
        return spans.length == 0 ? null : s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString();
    }

    /** The user drags the bar to value and lets go. */
    private static void drag(SeekBar bar, int value) {
        // Calls the listener in a real drag's order (start, change with fromUser true, stop),
        // since the seek is likely issued on release.
        bar.setProgress(value);
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
