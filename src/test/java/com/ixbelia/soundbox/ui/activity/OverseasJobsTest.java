/*
 * Drives the English Music tab of the main screen into each overseas source and checks three
 * things: what the lists show, what reaches the player and what the servers record. openMusicEntry
 * stores English, starts MainActivity, checks the four entry rows and taps one. Each later screen
 * is taken from waitForStarted and started by hand with that intent. Asynchronous loads are
 * awaited with waitFor and idle before rows reads the laid-out RecyclerView children. playedSong
 * parses the SONG_INFO extra of the intent meant for MusicPlayerActivity, so each play ends with
 * checks on name, type and stream URL. The Spotify and Amazon tests route the SDK calls to local
 * servers, then clear the refusal flags they set and stop the servers in finally blocks.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserHistoryAdd;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.BaseFavorFragment;
import com.ixbelia.soundbox.ui.fragment.FavorRadio;
import com.ixbelia.soundbox.ui.fragment.IheartRadioTrackFragment;
import com.ixbelia.soundbox.ui.fragment.SpotifyCategoryPlaylistFragment;
import com.ixbelia.soundbox.ui.fragment.SpotifyTrackFragment;
import com.ixbelia.soundbox.ui.fragment.spotifyBrowserFragment;
import com.ixbelia.spotify.api.SpotifyBaseQuery;
import com.ixbelia.spotify.api.SpotifyShare;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.LoginActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.amazon.AmazonTokenServer;
import standin.spotify.SpotifyServer;

/** The overseas sources from the main screen's Music tab in English: TuneIn, iHeartRadio, Spotify and Alexa. */
public class OverseasJobsTest extends AppTestBase {
    /**
     * Row positions in the Music entry list. openMusicEntry asserts this exact order, so the
     * indexes stay valid; each is passed as both position and id to performItemClick.
     */
    private static final int TUNEIN = 0, IHEART = 1, SPOTIFY = 2, ALEXA = 3;

    /** The main screen in the English setting (as LanguageActivity stores it), its Music row tapped. */
    private MainActivity openMusicEntry(int row) {
        // commit writes synchronously, so the value is stored before MainActivity is created on
        // the next line. 1 is the value LanguageUtils.isZh returns after English is chosen in the
        // settings test.
        app.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putInt("language", 1).commit();
        MainActivity main = start(MainActivity.class);
        // The entry list belongs to the Music tab, so the tab is selected before the list is
        // looked up.
        main.findViewById(R.id.rb_music).performClick();
        ListView lv = (ListView) main.findViewById(R.id.lv_music_entry);
        // Fails early if the row order changes, since every test indexes rows by the constants
        // above.
        assertEquals(Arrays.asList("TuneIn", "iHeartRadio", "Spotify", "Alexa"), Arrays.asList(
                lv.getAdapter().getItem(0), lv.getAdapter().getItem(1), lv.getAdapter().getItem(2), lv.getAdapter().getItem(3)));
        // The view argument is null and the id equals the position. idle then runs what the click
        // posted, such as starting the source's screen or adding its fragment.
        lv.performItemClick(null, row, row);
        idle();
        return main;
    }

    /**
     * Runs every task queued on the main looper now, so posted UI work finishes before the next
     * lookup or assertion.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row titles (R.id.tv_title or tv_name) of a list once it has some. */
    private static String rows(final RecyclerView rv, final int id) throws Exception {
        // Lists fill asynchronously, so this polls until the first child is laid out. From then
        // on, whatever children exist are read.
        waitFor("rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getChildCount() > 0;
            }
        });
        StringBuilder b = new StringBuilder();
        // Only laid-out children are read, not the adapter's items, so a long list yields a
        // prefix. The Spotify tracks check therefore uses startsWith and reads getItemCount apart.
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Every title ends with '|', so two rows give "Jazz Corner|Classical Hall|". Thanks to
            // the wait above, the result is never empty.
            b.append(((TextView) rv.getChildAt(i).findViewById(id)).getText()).append('|');
        }
        return b.toString();
    }

    private static RecyclerView pageList(ViewPager pager, int page) {
        // The fragment's view is read, so it must already be created. Callers move to the page and
        // idle before calling this, and page 0 is shown from the start.
        Fragment f = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page);
        return (RecyclerView) f.getView().findViewById(R.id.simple_recycle);
    }

    private MusicSongInfo playedSong() throws Exception {
        // The player itself is never run: only the intent the app started for it is taken, and its
        // SONG_INFO string is parsed into a fresh MusicSongInfo.
        Intent play = waitForStarted(MusicPlayerActivity.class);
        MusicSongInfo song = new MusicSongInfo();
        song.parse(play.getStringExtra("SONG_INFO"));
        return song;
    }

    @Test
    public void j37_tuneinStationsByCategoryPlay() throws Exception {
        openMusicEntry(TUNEIN);
        // The Music entry only starts TuneinRadioActivity by intent; starting it from that intent
        // keeps whatever extras the entry put in.
        TuneinRadioActivity tunein = start(TuneinRadioActivity.class, waitForStarted(TuneinRadioActivity.class));
        ViewPager pager = (ViewPager) tunein.findViewById(R.id.vp_radio);
        // Four category pages. Page 0's two stations are checked before any tab is touched.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Jazz Corner|Classical Hall|", rows(pageList(pager, 0), R.id.tv_title));

        // The indicator's first child is the strip of tab views. Clicking index 2 moves the pager
        // to page 2, and idle lets that page build its list.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) tunein.findViewById(R.id.indicator)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        idle();
        RecyclerView talk = pageList(pager, 2);
        assertEquals("Open Line|Book Talk|", rows(talk, R.id.tv_title));
        // Tapping the second row plays it. Type 11 is also the type the favourites test below
        // sends to history for a TuneIn station. The URL ends in that station's id.
        talk.getChildAt(1).performClick();
        MusicSongInfo song = playedSong();
        assertEquals("Book Talk", song.name);
        assertEquals(11, song.type);
        assertTrue(song.reses.get(0).url.endsWith("/radio/5006.mp3"));
    }

    @Test
    public void j38_iheartStationsByGenrePlay() throws Exception {
        MainActivity main = openMusicEntry(IHEART);
        // The iHeart source is a fragment inside MainActivity, not an activity, and is found by
        // its class's toString() used as the tag.
        final Fragment iheart = main.getSupportFragmentManager().findFragmentByTag(IheartRadioTrackFragment.class.toString());
        final ViewPager pager = (ViewPager) iheart.getView().findViewById(R.id.vp_radio);
        // Genre pages arrive from a request, so the pager is polled until it holds all five.
        waitFor("genres", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 5;
            }
        });
        assertEquals("Hit Wave 101|Pop Central|Urban Beat 97|", rows(pageList(pager, 0), R.id.tv_title));

        // the genre picker: a popup of buttons, one a genre
        iheart.getView().findViewById(R.id.btn_show_province_detail).performClick();
        // The most recently shown popup is the genre picker. Its button at index 1 must read
        // Country before it is clicked.
        PopupWindow picker = shadowOf(app).getLatestPopupWindow();
        ViewGroup buttons = (ViewGroup) picker.getContentView().findViewById(R.id.fl_window);
        assertEquals("Country", ((TextView) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        idle();
        // Choosing a genre closes the picker and moves the pager to the page with the same index
        // as the button, here 1.
        assertFalse(picker.isShowing());
        assertEquals(1, pager.getCurrentItem());
        RecyclerView country = pageList(pager, 1);
        assertEquals("Country Road 95|Big Sky Country|", rows(country, R.id.tv_title));
        country.getChildAt(0).performClick();
        MusicSongInfo song = playedSong();
        assertEquals("Country Road 95", song.name);
        // 12 is also the type under which the favourites test below stores an iHeart station.
        assertEquals(12, song.type);
        assertTrue(song.reses.get(0).url.endsWith("/radio/1003.mp3"));
    }

    @Test
    public void j39_spotifyCategoriesPlaylistsTracksSaveFollowAdd() throws Exception {
        // The API prefix and the accounts URL are pointed at the server before the entry opens,
        // because a fresh install makes the entry start sign-in at once. The server is stopped in
        // finally.
        SpotifyServer spotify = SpotifyServer.start(0);
        try {
            SpotifyBaseQuery.SPOTIFY_API_PREFIX = spotify.baseUrl();
            routeSpotifyAccountsTo(spotify.accountsUrl());
            MainActivity main = openMusicEntry(SPOTIFY); // a fresh install: the entry signs in first
            spotifyLogin(main);
            // The stored local user id equals the server's user, so the login answer reached
            // SpotifyShare.
            assertEquals(spotify.userId(), SpotifyShare.getInstance().getLocalUserId());
            RecyclerView categories = (RecyclerView) main.getSupportFragmentManager()
                    .findFragmentByTag(spotifyBrowserFragment.class.toString()).getView().findViewById(R.id.rv_category);
            assertEquals("Pop|Chill|Workout|Jazz|", rows(categories, R.id.tv_name));
            // Row 0 (Pop) opens SpotifyCategoryPlaylistFragment, found again by its class tag once
            // idle has run the transaction.
            categories.getChildAt(0).performClick();
            idle();
            RecyclerView playlists = (RecyclerView) main.getSupportFragmentManager()
                    .findFragmentByTag(SpotifyCategoryPlaylistFragment.class.toString()).getView().findViewById(R.id.rv_playlist);
            assertEquals("Pop Rising|Summer Hits|", rows(playlists, R.id.tv_name));
            playlists.getChildAt(0).performClick();
            idle();
            View tracksScreen = main.getSupportFragmentManager().findFragmentByTag(SpotifyTrackFragment.class.toString()).getView();
            final RecyclerView tracks = (RecyclerView) tracksScreen.findViewById(R.id.rv_tracks);
            assertTrue(rows(tracks, R.id.tv_name).startsWith("Sunrise Avenue|Heatwave|Paper Planes|"));
            // The playlist holds four tracks, but rows reads only laid-out children. The titles
            // are therefore checked as a prefix and the count through the adapter.
            assertEquals(4, tracks.getAdapter().getItemCount());

            // the screen first reads whether the playlist is followed (a query thread answering on the main looper)
            waitFor("the follow state read", OverseasJobsTest::noSpotifyQueryRunning);
            idle();
            // follow the playlist, stop following, follow again (each answered by a toast)
            for (final String label : new String[]{"Follow", "Stop Following", "Follow"}) {
                // Taking the toast count before each click lets the wait below detect the reply to
                // this click only.
                final int toasts = ShadowToast.shownToastCount();
                // the label follows the app's own check of the state after the last change, which runs on a thread
                waitFor(label + " offered", () -> {
                    tracksScreen.findViewById(R.id.iv_more).performClick();
                    PopupWindow window = shadowOf(app).getLatestPopupWindow();
                    boolean shown = label.equals(((TextView) window.getContentView().findViewById(R.id.tv_follow)).getText().toString().trim());
                    if (!shown) {
                        window.dismiss();
                    }
                    return shown;
                });
                TextView follow = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_follow);
                follow.performClick();
                waitFor(label, () -> ShadowToast.shownToastCount() > toasts);
                // After Follow the server lists pl1 as followed, and after Stop Following it does
                // not. The last pass leaves pl1 followed, which the refusal check below uses.
                assertEquals(label.equals("Follow"), spotify.followedPlaylists().contains("pl1"));
            }

            // save a track, then add another to my playlist
            tracks.getChildAt(0).findViewById(R.id.iv_more).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_save).performClick();
            waitFor("save", () -> spotify.savedTracks().contains("tr101"));
            tracks.getChildAt(1).findViewById(R.id.iv_more).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_saveplaylist).performClick();
            // Save-to-playlist replaces the popup with a playlist picker. Once loaded it lists two
            // entries, and index 1 is a playlist the user owns.
            final ListView mine = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_song_menu);
            waitFor("my playlists", () -> mine.getCount() == 2);
            assertEquals("Alice's Mix", mine.getAdapter().getItem(1));
            final int toasts = ShadowToast.shownToastCount();
            mine.performItemClick(null, 1, 1);
            waitFor("added", () -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Saved", lastToast());
            // pl9 ends as tr103 then tr201: row 1's track is appended after the track already
            // there.
            assertEquals(Arrays.asList("tr103", "tr201"), spotify.playlistTracks("pl9"));

            // a followed playlist that is not mine refuses the track
            tracks.getChildAt(2).findViewById(R.id.iv_more).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_saveplaylist).performClick();
            final ListView again = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_song_menu);
            waitFor("my playlists", () -> again.getCount() == 2);
            // Index 0 is the followed playlist that the user does not own. The server refuses it,
            // the app shows its failure toast, and pl1 keeps its four tracks.
            again.performItemClick(null, 0, 0);
            waitFor("refused", () -> "Could not save the change".equals(lastToast()));
            assertEquals(Arrays.asList("tr101", "tr201", "tr102", "tr202"), spotify.playlistTracks("pl1"));

            // Playing a track gives type 100. Its URL carries the URL-encoded track URI and the
            // duration in milliseconds, 201000 for a 201-second track.
            tracks.getChildAt(0).performClick();
            MusicSongInfo song = playedSong();
            assertEquals("Sunrise Avenue", song.name);
            assertEquals(100, song.type);
            assertTrue(song.reses.get(0).url.contains("/spotify/play?uri=spotify%3Atrack%3Atr101&duration=201000"));
        } finally {
            spotify.stop();
        }
    }

    /** Runs the Spotify login screen the Music entry started and hands its answer back to the main screen. */
    private void spotifyLogin(MainActivity main) throws Exception {
        // The entry starts the SDK's LoginActivity for a result. It is run from that same request
        // intent and left to finish itself.
        Intent request = waitForStarted(LoginActivity.class);
        final LoginActivity login = start(LoginActivity.class, request);
        waitFor("the login screen's answer", login::isFinishing);
        // The login's result code and intent are handed to MainActivity by hand, because the two
        // activities are started apart. Only then does the categories fragment appear.
        shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor("the categories screen", () -> main.getSupportFragmentManager().findFragmentByTag(spotifyBrowserFragment.class.toString()) != null);
        idle();
    }

    @Test
    public void j39_spotifySignInRefusedShowsTheEmptyScreen() throws Exception {
        SpotifyServer spotify = SpotifyServer.start(0);
        try {
            SpotifyBaseQuery.SPOTIFY_API_PREFIX = spotify.baseUrl();
            routeSpotifyAccountsTo(spotify.accountsUrl());
            // The static flag makes the authorization client answer as a refusal. It is cleared in
            // finally so other tests sign in normally.
            AuthorizationClient.userRefuses = true;
            MainActivity main = openMusicEntry(SPOTIFY);
            spotifyLogin(main);
            // A refused sign-in stores no access token; the browser fragment is still shown, with
            // no categories.
            assertEquals(null, SpotifyShare.getInstance().getAccessToken());
            assertEquals(0, ((RecyclerView) main.getSupportFragmentManager().findFragmentByTag(spotifyBrowserFragment.class.toString())
                    .getView().findViewById(R.id.rv_category)).getAdapter().getItemCount());
        } finally {
            AuthorizationClient.userRefuses = false;
            spotify.stop();
        }
    }

    @Test
    public void j40_alexaLinkedThroughLoginWithAmazon() throws Exception {
        // The token server is stopped and the refusal flag cleared in finally, whatever the
        // outcome.
        final AmazonTokenServer amazon = AmazonTokenServer.start(0);
        try {
            routeAmazonTo(amazon.baseUrl());
            openMusicEntry(ALEXA);
            LoginWithAmazonActivity lwa = start(LoginWithAmazonActivity.class, waitForStarted(LoginWithAmazonActivity.class));
            lwa.findViewById(R.id.btn_lwalogin).performClick();
            // The first login click completes exactly one token exchange. That token is kept to
            // show the refused attempt adds none.
            waitFor("token", () -> amazon.accessTokens().size() == 1);
            assertEquals("success!!!", lastToast());
            final String token = amazon.accessTokens().get(0);

            // the user refuses: reported, and no token asked for
            AmazonAuthorizationManager.userRefuses = true;
            lwa.findViewById(R.id.btn_lwalogin).performClick();
            idle();
            assertEquals("failed !!!", lastToast());
            // Still only the first token: a refusal makes no token request.
            assertEquals(Collections.singletonList(token), amazon.accessTokens());
        } finally {
            AmazonAuthorizationManager.userRefuses = false;
            amazon.stop();
        }
    }

    /**
     * The two radios' favourites: a TuneIn station favoured from the history's radio tab (the
     * station screens have no favourite action); an iHeart one favoured at the back-end (the app favours no type 12
     * item: the history's iHeart tab favours songs only); then My collection lists the TuneIn one on its radio tab,
     * and the favourites pages of the two radios (BaseFavorFragment, which nothing built opens: hosted as in
     * LibraryJobsTest) list both by the names the proxy routes give.
     */
    @Test
    public void j37_j38_radioFavouritesShown() throws Exception {
        // English is stored, then a saved account logs in through StartupActivity, whose intent
        // for MainActivity is used further down.
        app.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putInt("language", 1).commit();
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        Intent mainIntent = waitForStarted(MainActivity.class);
        // the speaker recorded a TuneIn station played; an iHeart station favoured (titles as they were sent)
        for (IHTAPIBase call : new IHTAPIBase[]{new IHTAPIUserHistoryAdd(app, 11, 5006, "station 5006", "", -1, null),
                new IHTAPIUserFavorAdd(app, 12, 1003, "station 1003", "", -1, null)}) {
            call.startSearch();
            call.join();
        }
        MainActivity main = start(MainActivity.class, mainIntent);
        main.findViewById(R.id.rb_mine).performClick();
        idle();
        // The Me tab reads the favourites. A count of 1 is the iHeart one added above, and it
        // rises to 2 once the TuneIn station is favoured.
        waitFor("favourites read", () -> IHTUserMng.getInstance().getFavorCount() == 1);
        main.findViewById(R.id.rl_history).performClick();
        HistoryActivity history = start(HistoryActivity.class, waitForStarted(HistoryActivity.class));
        ViewPager pages = (ViewPager) history.findViewById(R.id.vp_favor);
        // History page 2 is the radio tab. Its single row is the TuneIn station recorded above.
        pages.setCurrentItem(2);
        View radio = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(2).getView();
        final ListView stations = (ListView) radio.findViewById(R.id.lv_song_list);
        waitFor("station", () -> stations.getChildCount() == 1);
        assertEquals("Book Talk", ((TextView) stations.getChildAt(0).findViewById(R.id.tv_song_name)).getText().toString());
        // The row's edit button opens a popup whose add-favourite action favours the station. The
        // back-end's first favourite for the account then has type 11.
        stations.getChildAt(0).findViewById(R.id.ibtn_single_edit).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_add_favor).performClick();
        waitFor("favoured", () -> IHTUserMng.getInstance().getFavorCount() == 2);
        assertEquals(11, backend.state().favourites("alice").get(0).type);
        history.finish();

        main.findViewById(R.id.rl_my_collection).performClick();
        MyCollectionActivity mine = start(MyCollectionActivity.class, waitForStarted(MyCollectionActivity.class));
        pages = (ViewPager) mine.findViewById(R.id.vp_favor);
        // My collection's page 4 is a FavorRadio page. It lists only the TuneIn favourite, so its
        // list holds one entry.
        pages.setCurrentItem(4);
        assertEquals(1, ((FavorRadio) ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(4)).mList.getCount());
        for (int type : new int[]{11, 12}) {
            // commitNow adds each page synchronously, so its view exists at once. Type 11 lists
            // the TuneIn station and type 12 the iHeart one.
            BaseFavorFragment page = new BaseFavorFragment(type);
            mine.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
            assertEquals(type == 11 ? "Book Talk|" : "Country Road 95|",
                    rows((RecyclerView) page.getView().findViewById(R.id.simple_recycle), R.id.tv_title));
        }
    }

    /**
     * Returns false while any live thread has a frame whose class name starts with
     * SpotifyBaseQuery's name, which also covers its nested and anonymous classes. Threads not yet
     * started are not seen.
     */
    private static boolean noSpotifyQueryRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(SpotifyBaseQuery.class.getName())) {
                    return false;
                }
            }
        }
        return true;
    }
}
