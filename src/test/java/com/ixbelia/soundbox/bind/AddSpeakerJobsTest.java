/*
 * Drives the add-speaker flow through the app's own screens: a test picks a provisioning mode in
 * NetworkModeActivity, logs in through the startup screen, opens the bind screen with the main
 * screen's "+" and then checks what the SpeakerServer received and what the back-end recorded.
 * Before each test a SpeakerServer is started on ports the app will use, and an Air is built with
 * the home network and the speaker's hotspot, with the phone already on the home network. Air
 * changes the phone's network only when a test calls on(), so a waitFor on air.on(...) both makes
 * the switch happen and checks it. The private helpers chain the UI steps so that each test reads
 * as one job; waitFor, start and the other starters are inherited from AppTestBase.
 */
package com.ixbelia.soundbox.bind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.NetworkModeActivity;
import com.ixbelia.soundbox.ui.activity.StartupActivity;
import com.ixbelia.soundbox.ui.fragment.BindFragment;
import com.ixbelia.soundbox.utils.WifiConnUtils;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgSender;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.backend.BackendState;
import standin.speaker.SpeakerServer;

/**
 * Adding a speaker from the main screen's "+": the provisioning mode chosen in NetworkModeActivity, each mode
 * against the stand-in speaker (J11), and binding the new speaker to the account (J12). The phone's Wi-Fi is
 * Robolectric's WifiManager/ConnectivityManager, run by {@link Air} as the system would.
 */
public class AddSpeakerJobsTest extends AppTestBase {
    /** The speaker's MAC, which is also its hotspot's BSSID; did 4 is the id the back-end gives it when bound. */
    private static final String DEVID = "5C:00:00:00:00:04";
    /**
     * SSID of the speaker's access point in Air; pickWifi chooses it by this exact name in the
     * bind screen's Wi-Fi list.
     */
    private static final String HOTSPOT = "Speaker-0004";

    private SpeakerServer speaker;
    /**
     * Built per test; it keeps which enabled network it last acted on, so it must not be shared
     * between tests.
     */
    private Air air;

    @Before
    public void speakerAndWifi() throws Exception {
        // Listens on the app's own UDP port, so the app's discovery reaches this server.
        SpeakerServer.discoveryPort = ConnectionConfig.UDP_PORT;
        // Port 0 takes a free ephemeral port; the socket is closed before the port is handed on,
        // so the speaker and OmniCfgSender can bind it and both use the same one.
        try (DatagramSocket free = new DatagramSocket(0)) {
            SpeakerServer.smartLinkPort = OmniCfgSender.probePort = free.getLocalPort();
        }
        // The back-end's base URL is given to the speaker at start, so it must already be known
        // when the speaker starts.
        speaker = SpeakerServer.start(DEVID, "Kitchen", backend.baseUrl());
        air = new Air();
        // Both access points are registered before join, because join looks up the BSSID in aps
        // and would throw on an unregistered SSID.
        air.ap("Home", "AA:BB:CC:00:00:01", "homepass");
        air.ap(HOTSPOT, DEVID, speaker.wifiPassword());
        air.join("Home");
    }

    @After
    public void stopSpeaker() {
        speaker.stop();
    }

    @Test
    public void j11_theModeChosenIsKept() throws Exception {
        // A new NetworkModeActivity is started for every check, so a mode that is still checked in
        // the next instance has been saved rather than only held by the view; the direct mode is
        // checked when nothing has been chosen yet.
        NetworkModeActivity modes = start(NetworkModeActivity.class);
        assertTrue(((RadioButton) modes.findViewById(R.id.rb_dircet)).isChecked());
        for (int rb : new int[]{R.id.rb_sound, R.id.rb_smart, R.id.rb_dircet}) {
            start(NetworkModeActivity.class).findViewById(rb).performClick();
            assertTrue(((RadioButton) start(NetworkModeActivity.class).findViewById(rb)).isChecked());
        }
        // In smart mode the bind screen fills the SSID field with the network the phone is on.
        chooseMode(R.id.rb_smart);
        View bind = openAdd(mainScreen());
        assertEquals(app.getString(R.string.one_key_bind), text(bind, R.id.btn_oneKeyBind));
        assertEquals("Home", text(bind, R.id.et_wifi_ssid));
    }

    @Test
    public void j11_directSendsTheNetworkOverTheSpeakersHotspot() throws Exception {
        // The speaker is put into hotspot mode before the app starts looking for it.
        speaker.hotspotMode();
        chooseMode(R.id.rb_dircet);
        View bind = openAdd(mainScreen());
        pickWifi(bind, HOTSPOT, speaker.wifiPassword());
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        // The poll is what joins the phone: each on() applies the network the app last enabled, if
        // its key matches.
        waitFor("the phone on the speaker's hotspot", () -> air.on(HOTSPOT));
        // The button's text changes to direct_net_config once the phone is on the hotspot; this
        // marks the second step, in which the home network is sent.
        waitFor("the home network step", () -> app.getString(R.string.direct_net_config).equals(text(bind, R.id.btn_oneKeyBind)));

        pickWifi(bind, "Home", "homepass");
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        // 901 is the message that carries the home network's ssid and password to the speaker.
        waitFor("901", () -> speaker.received(901) != null);
        JsonObject sent = speaker.received(901);
        assertEquals("Home", sent.get("ssid").getAsString());
        assertEquals("homepass", sent.get("password").getAsString());
        assertEquals("Home", speaker.ssid());
        // 903: the phone goes back to the home network and finds the speaker there, at the address it took on joining
        waitFor("the phone back on Home", () -> air.on("Home"));
        // rl_bind_msg becomes visible only when the app has found the speaker on the home network;
        // it then shows the speaker's address and MAC.
        waitFor("the speaker found on the network", () -> bind.findViewById(R.id.rl_bind_msg).getVisibility() == View.VISIBLE);
        assertTrue(text(bind, R.id.tv_devIP).endsWith("127.0.0.2"));
        assertTrue(text(bind, R.id.tv_devMAC).endsWith(DEVID));
        bindConfirmed(bind);
    }

    @Test
    public void j11_soundWavePlaysTheNetworkToTheSpeaker() throws Exception {
        chooseMode(R.id.rb_sound);
        View bind = openAdd(mainScreen());
        // Sound mode shows an alert dialog titled soundmode as soon as the bind screen opens.
        assertEquals(app.getString(R.string.soundmode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("Home", text(bind, R.id.et_wifi_ssid));
        ((EditText) bind.findViewById(R.id.et_wifi_pwd)).setText("homepass");
        // Every PCM buffer the app writes to an AudioTrack is passed to speaker.hear, so the sound
        // that is played is what reaches the speaker.
        ShadowAudioTrack.OnAudioDataWrittenListener microphone = (track, pcm, format) -> speaker.hear(pcm);
        ShadowAudioTrack.addAudioDataListener(microphone);
        // The listener is static in ShadowAudioTrack, so it is removed in finally to keep it out
        // of later tests even when an assertion fails.
        try {
            bind.findViewById(R.id.btn_oneKeyBind).performClick();
            // Checked right after the click with no wait, so the PCM file must be written on the
            // click's own path.
            assertTrue(new File(app.getExternalCacheDir(), "NETCONFIG_PCM.pcm").length() > 0);
            waitFor("the speaker hears the network", () -> "Home".equals(speaker.ssid()));
            waitFor("the speaker found on the network", () -> bind.findViewById(R.id.rl_bind_msg).getVisibility() == View.VISIBLE);
            assertTrue(text(bind, R.id.tv_devMAC).endsWith(DEVID));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(microphone);
        }
    }

    @Test
    public void j12_aSpeakerAddedBySmartLinkIsBoundToTheAccount() throws Exception {
        bindConfirmed(addBySmartLink());
    }

    @Test
    public void aSpeakerOfAnotherAccountIsNotBound() throws Exception {
        // The speaker is made to belong to another account on the back-end before the app adds it.
        BackendState state = backend.state();
        state.issueBindToken(DEVID, "Kitchen");
        state.device(DEVID).owner = state.user("bob").id;
        View bind = addBySmartLink();
        bind.findViewById(R.id.btn_bind_confirm).performClick();
        // The refusal appears in tv_hint, and the owner stays the other account.
        waitFor("refused", () -> app.getString(R.string.bind_fail).equals(text(bind, R.id.tv_hint)));
        assertEquals(state.user("bob").id, state.device(DEVID).owner);
    }

    @Test
    public void aWrongHotspotPasswordOrNoHotspotIsRefused() throws Exception {
        chooseMode(R.id.rb_dircet);
        MainActivity main = mainScreen();
        final View first = openAdd(main);
        pickWifi(first, HOTSPOT, "wrongpass");
        first.findViewById(R.id.btn_oneKeyBind).performClick();
        // Advances the main looper's clock by 13 s without any on() call, so the app's hotspot
        // timeout fires while the phone is still on Home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        // This on() call meets the wrongpass config; its key does not match, so the phone stays
        // off the hotspot.
        assertTrue(!air.on(HOTSPOT));
        assertEquals(app.getString(R.string.direct_wifi_timeout), lastToast());
        // The app then opens the system Wi-Fi picker through an implicit intent.
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, waitForStartedAction());

        final View bind = openAdd(main);
        pickWifi(bind, HOTSPOT, speaker.wifiPassword());
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        waitFor("the phone on the speaker's hotspot", () -> air.on(HOTSPOT));
        waitFor("the home network step", () -> app.getString(R.string.direct_net_config).equals(text(bind, R.id.btn_oneKeyBind)));
        air.join("Home"); // the phone drops back to the home network before the network is sent
        // Runs the connectivity broadcast that join sent, so the app sees that it has left the
        // hotspot before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        assertEquals(app.getString(R.string.connect_hotspot_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the failure the app clears the chosen SSID, so the next tap has no hotspot and is
        // refused with a toast.
        assertEquals("", text(bind, R.id.et_wifi_ssid));
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        assertEquals("未选择热点", lastToast());
        // No 901 was ever sent, in either attempt.
        assertNull(speaker.received(901));
    }

    // ---- the steps

    private View addBySmartLink() throws Exception {
        // In smart mode the SSID field already holds Home, so only the password is typed.
        chooseMode(R.id.rb_smart);
        View bind = openAdd(mainScreen());
        ((EditText) bind.findViewById(R.id.et_wifi_pwd)).setText("homepass");
        bind.findViewById(R.id.btn_oneKeyBind).performClick();
        waitFor("the speaker found on the network", () -> bind.findViewById(R.id.rl_bind_msg).getVisibility() == View.VISIBLE);
        // 901 is read only after the speaker was found, since by then the speaker has already
        // taken the network.
        JsonObject sent = speaker.received(901);
        assertEquals("Home", sent.get("ssid").getAsString());
        assertEquals("homepass", sent.get("password").getAsString());
        return bind;
    }

    /** The found speaker's "Bind": bound to alice's account and in its device list. */
    private void bindConfirmed(View bind) throws Exception {
        // The owner is compared with the logged-in account's id, and the app's device list must
        // then map the MAC to its device id.
        bind.findViewById(R.id.btn_bind_confirm).performClick();
        waitFor("bound", () -> app.getString(R.string.bind_success).equals(text(bind, R.id.tv_bind_result)));
        assertEquals(backend.state().user("alice").id, backend.state().device(DEVID).owner);
        waitFor("in the account's device list", () -> IHTUserMng.getInstance().getUserDeviceID(DEVID) == 4);
    }

    /**
     * Each call starts a new NetworkModeActivity and clicks the button there; the choice persists,
     * so a later bind screen sees it.
     */
    private static void chooseMode(int rb) {
        start(NetworkModeActivity.class).findViewById(rb).performClick();
    }

    /** The app from its launcher, logged in, with the stand-in speaker heard on the LAN. */
    private MainActivity mainScreen() throws Exception {
        saveAccount("alice", "alice123");
        // StartupActivity logs in with the saved account and starts MainActivity; that intent is
        // taken from waitForStarted so the main screen is built from it.
        start(StartupActivity.class);
        MainActivity main = start(MainActivity.class, waitForStarted(MainActivity.class));
        // The 801 message reaching the speaker shows that the app has connected to it, so the add
        // screen opens with that link already in place.
        waitFor("the speaker's link", () -> speaker.received(801) != null);
        return main;
    }

    /** The main screen's "+": the add-speaker screen's views. */
    private static View openAdd(MainActivity main) {
        main.findViewById(R.id.iv_song_box_add).performClick();
        // Idling runs the posted fragment transaction, so BindFragment has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragment(BindFragment.class).getView();
    }

    /** Chooses ssid in the screen's Wi-Fi list and types its password. */
    private static void pickWifi(View bind, String ssid, String password) {
        // Clicking the SSID field opens a dialog listing the scan results.
        bind.findViewById(R.id.et_wifi_ssid).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView lv = (ListView) list.findViewById(R.id.lv_list);
        // Every row equal to ssid is clicked; when none matches, nothing is chosen and only the
        // password is typed.
        for (int i = 0; i < lv.getCount(); i++) {
            if (ssid.equals(lv.getItemAtPosition(i))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
            }
        }
        ((EditText) bind.findViewById(R.id.et_wifi_pwd)).setText(password);
    }

    /**
     * Reads the text of a view that must be a TextView; any other view type throws
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String waitForStartedAction() throws Exception {
        // A one-element array lets the lambda store its result, since captured locals must be
        // effectively final.
        final String[] action = new String[1];
        waitFor("an activity started", () -> {
            // Each poll removes one started intent; intents with an explicit component (the app's
            // own screens) are dropped until an implicit one is met, and its action is returned.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                action[0] = next.getAction();
            }
            return action[0] != null;
        });
        return action[0];
    }

    /**
     * The phone's Wi-Fi as the system runs it: the access points in range (scan results), and joining the network
     * the app last enabled when it is in range and its key fits (connection info, DHCP, connectivity broadcast).
     */
    private final class Air {
        /**
         * Keyed by SSID, holding {BSSID, key}; the LinkedHashMap keeps registration order, so scan
         * results come in the order the access points were added.
         */
        private final Map<String, String[]> aps = new LinkedHashMap<String, String[]>();
        private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        /**
         * The last-enabled entry already acted on; it is compared by reference, so on() acts only
         * when the shadow returns an object other than the one last handled.
         */
        private Pair<Integer, Boolean> seen;

        void ap(String ssid, String bssid, String key) {
            // The whole scan list is rebuilt each time, so earlier access points stay in range;
            // every one is advertised as WPA2-PSK.
            aps.put(ssid, new String[]{bssid, key});
            List<ScanResult> scan = new ArrayList<ScanResult>();
            for (Map.Entry<String, String[]> e : aps.entrySet()) {
                ScanResult r = new ScanResult();
                r.SSID = e.getKey();
                r.BSSID = e.getValue()[0];
                r.capabilities = "[WPA2-PSK-CCMP][ESS]";
                scan.add(r);
            }
            shadowOf(wifi).setScanResults(scan);
        }

        void join(String ssid) {
            // Precondition: ssid was registered with ap, otherwise aps.get returns null and this
            // throws. The SSID is stored without quotes.
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID(aps.get(ssid)[0]);
            shadowOf(wifi).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            // DhcpInfo holds IPv4 addresses as little-endian ints, so the low byte 0xC0 (192) is
            // the first octet.
            dhcp.gateway = 0x0101A8C0; // 192.168.1.1
            shadowOf(wifi).setDhcpInfo(dhcp);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // The broadcast lets the app's connectivity receivers react as they would after a real
            // network change.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        /** Joins what the app enabled since the last call if it can; whether the phone is now on ssid. */
        boolean on(String ssid) {
            Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
            if (last != null && last != seen) {
                seen = last;
                WifiConfiguration c = shadowOf(wifi).getWifiConfiguration(last.first);
                // WifiConfiguration quotes its SSID and key, so the SSID loses its outer quotes
                // and the key is compared with quotes added; for example a config for Speaker-0004
                // with key "wrongpass" does not match the speaker's key, so nothing is joined.
                String name = c.SSID.replaceAll("^\"|\"$", "");
                if (aps.containsKey(name) && ("\"" + aps.get(name)[1] + "\"").equals(c.preSharedKey)) {
                    join(name);
                }
            }
            // The answer comes from the app's own WifiConnUtils, so it reports what the app itself
            // sees.
            return ssid.equals(WifiConnUtils.getCurrentWifi(app));
        }
    }
}
