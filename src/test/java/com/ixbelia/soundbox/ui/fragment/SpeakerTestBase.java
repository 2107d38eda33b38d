/*
 * Gives the speaker screen tests one shared route through the app: speaker servers listening on
 * the app's discovery port, a logged-in main screen, then lookups of shown text, the RecyclerView
 * row holding it and the fragment a tap pushes. Every server made by speaker() is kept in the
 * speakers list, and stopSpeakers stops it after each test. The helpers are meant to be used in
 * order: mainScreen first, then openSpeaker, then function or text on the fragment it returns.
 * Each wait goes through the inherited waitFor with a description and a condition.
 */
package com.ixbelia.soundbox.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.StartupActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;

import standin.speaker.SpeakerServer;

/**
 * The app with stand-in speakers on its LAN, from the launcher with alice's saved account to the main screen
 * (Speakers tab), a speaker's row and its own screen.
 */
public abstract class SpeakerTestBase extends AppTestBase {
    /** The stand-in speakers the test started (stopped after it). */
    protected final List<SpeakerServer> speakers = new ArrayList<SpeakerServer>();

    /** A stand-in speaker on the LAN the app listens to (stopped after the test). */
    protected SpeakerServer speaker(String devid, long did, long uid, String name) {
        // These are static fields shared by every server, so both are set again before each start;
        // the discovery port must equal the UDP port the app listens on or the app never finds the
        // speaker.
        SpeakerServer.discoveryPort = ConnectionConfig.UDP_PORT;
        SpeakerServer.smartLinkPort = 0;
        // The server gets its ids and name together with the test back-end's base URL.
        SpeakerServer s = SpeakerServer.start(devid, did, uid, name, backend.baseUrl());
        // Recorded at once so stopSpeakers still stops it if the test fails later.
        speakers.add(s);
        return s;
    }

    /**
     * Runs after every test and stops the started speakers in the order they were started.
     */
    @After
    public void stopSpeakers() {
        for (SpeakerServer s : speakers) {
            s.stop();
        }
    }

    /** From the launcher with alice's saved account to the main screen, which opens on the Speakers tab. */
    protected MainActivity mainScreen() throws Exception {
        // The account is saved before the launcher runs so the startup screen can go on to
        // MainActivity; that activity is then started with the very intent the launcher sent.
        saveAccount("alice", "alice123");
        start(StartupActivity.class);
        Intent main = waitForStarted(MainActivity.class);
        MainActivity a = start(MainActivity.class, main);
        a.findViewById(R.id.rl_first_tip).performClick(); // the first-launch tip, tapped away
        return a;
    }

    /**
     * Depth-first search from v for the first TextView whose text equals text exactly and that is
     * shown; returns null when there is none. Hidden views with the same text are skipped, so for
     * children [hidden "A", shown "A"] the second one is returned.
     */
    protected static TextView findText(View v, String text) {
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

    protected static TextView shown(MainActivity main, String text) {
        return findText(main.getWindow().getDecorView(), text);
    }

    protected static void waitForText(final MainActivity main, final String text) throws Exception {
        waitFor("'" + text + "' shown", () -> shown(main, text) != null);
    }

    /** The RecyclerView row holding v. */
    protected static View row(View v) {
        // v must sit inside a RecyclerView; otherwise the walk ends in a failed cast or a null
        // parent.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The fragment of that class once the app has pushed it and made its view. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T screen(final MainActivity main, Class<T> cls) throws Exception {
        // The tag is the class's toString, such as "class com.ixbelia...SongBoxMainFragment", so
        // only fragments added under that same string are found.
        final String tag = cls.toString();
        // Waits for both the fragment and its view, because callers read views from it straight
        // away.
        waitFor(cls.getSimpleName(), () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && main.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps the row of that speaker in my speakers and returns its own screen. */
    protected static SongBoxMainFragment openSpeaker(MainActivity main, String name) throws Exception {
        waitForText(main, name);
        // The click goes to the whole row, not the TextView, so the row's own click handling runs.
        row(shown(main, name)).performClick();
        return screen(main, SongBoxMainFragment.class);
    }

    /** Scrolls the speaker's function list to that function and returns its row. */
    protected static View function(SongBoxMainFragment screen, String name) throws Exception {
        final RecyclerView functions = (RecyclerView) screen.getView().findViewById(R.id.recycle);
        waitFor("the function list", () -> functions.getAdapter().getItemCount() > 0);
        // Scrolls one position at a time until the name is laid out or the end of the list is
        // reached; idling the main looper lets the RecyclerView bind the new rows before the next
        // check. If the name never shows, row() gets null and the call fails.
        for (int i = 0; findText(functions, name) == null && i < functions.getAdapter().getItemCount(); i++) {
            functions.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return row(findText(functions, name));
    }

    /**
     * The fragment's view must exist and id must be a TextView.
     */
    protected static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }
}
