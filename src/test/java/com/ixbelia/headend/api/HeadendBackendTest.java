/*
 * Runs the headend API calls against the local back-end that AppTestBase starts. It checks both
 * the user manager's cached state and the back-end's own records: a wrong password and then the
 * right one, a session kept for later calls, and favourites added, read back and removed.
 */
package com.ixbelia.headend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The headend calls against the stand-in back-end: login, the session cookie, favourites, devices. */
@RunWith(RobolectricTestRunner.class)
public class HeadendBackendTest extends AppTestBase {

    /**
     * Waits at most 20 s. A call still running after that is returned as it is, so its checks fail
     * instead of the test hanging.
     */
    private static <T extends IHTAPIBase> T run(T call) throws InterruptedException {
        call.startSearch();
        call.join(20000);
        return call;
    }

    @Test
    public void loginKeepsTheSessionForTheNextCalls() throws Exception {
        IHTAPIUserLogin wrong = run(new IHTAPIUserLogin(app, "alice", null, null, "nope"));
        assertFalse(wrong.isSuccess());
        assertTrue(wrong.getMsgString().contains("Password error"));

        IHTAPIUserLogin login = run(new IHTAPIUserLogin(app, "alice", null, null, "alice123"));
        assertTrue(login.isSuccess());
        // The session the manager stored must be one the back-end knows, and it must belong to the
        // user who logged in.
        String session = IHTUserMng.getInstance().getJSessionID();
        assertEquals("alice", backend.state().userBySession(session).username);

        // a call built after the login carries its cookie: the back-end answers it for alice
        assertTrue(run(new IHTAPIUserDeviceGet(app)).isSuccess());
        List<MusicUserDevice> devices = new ArrayList<MusicUserDevice>();
        IHTUserMng.getInstance().getUserDeviceList(devices);
        assertEquals(2, devices.size());
        assertEquals("5C0000000001", IHTUserMng.getInstance().getUserDeviceDevidById(1));
    }

    @Test
    public void favouritesAddGetAndRemoveThroughTheUserManager() throws Exception {
        run(new IHTAPIUserLogin(app, "alice", null, null, "alice123"));
        IHTUserMng mng = IHTUserMng.getInstance();

        assertTrue(run(new IHTAPIUserFavorAdd(app, 1, 101, "Song 101", "http://img/1.png", -1, null)).isSuccess());
        // The favourites are read back with a get before the manager is asked about song 101.
        assertTrue(run(new IHTAPIUserFavorGet(app)).isSuccess());
        assertTrue(mng.isFavorSong(101));
        MusicFavorInfo favor = mng.findFavorSong(101);
        assertNotNull(favor);

        assertTrue(run(new IHTAPIUserFavorRemove(app, favor.favorId)).isSuccess());
        // This is checked straight after the remove, before any new get, so the remove must update
        // the manager itself. The back-end's list must be empty as well.
        assertFalse(mng.isFavorSong(101));
        assertTrue(backend.state().favourites("alice").isEmpty());
        // A further get must not bring the removed favourite back.
        run(new IHTAPIUserFavorGet(app));
        assertNull(mng.findFavorSong(101));
    }
}
