/*
 * Runs Spotify query classes against a local HTTP server whose base URL replaces the static API
 * prefix. The queries are only constructed, and each reports through OnSpotifyResult; into()
 * stores the finished query in a one-slot array, and await() polls that slot while idling the main
 * looper so that callbacks posted to it run. The token is written to the "spotify" preferences and
 * SpotifyShare is initialised again so queries use it.
 */
package com.ixbelia.spotify.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.spotify.SpotifyServer;

/** Spotify queries: bearer token, pages read into the app's types, saves, and a refused token. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpotifyQueryTest {
    private SpotifyServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its base URL then carries the real one.
        server = SpotifyServer.start(0);
        // The prefix is a static field, so every query made after this line goes to this server.
        SpotifyBaseQuery.SPOTIFY_API_PREFIX = server.baseUrl();
        token(server.token());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void token(String token) {
        // commit() writes synchronously, so the token is stored before init runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("spotify", Context.MODE_PRIVATE).edit()
                .putString("access_token", token).commit();
        SpotifyShare.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static SpotifyBaseQuery await(SpotifyBaseQuery[] done) throws InterruptedException {
        // Up to 500 tries of 10 ms each, about 5 s; returns null if no result arrived, so a
        // timeout fails the test through a null query.
        for (int i = 0; i < 500 && done[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done[0];
    }

    /**
     * The one-element array is a slot the anonymous callback can write to.
     */
    private static SpotifyBaseQuery.OnSpotifyResult into(final SpotifyBaseQuery[] done) {
        return new SpotifyBaseQuery.OnSpotifyResult() {
            @Override
            public void onResult(SpotifyBaseQuery query) {
                done[0] = query;
            }
        };
    }

    @Test
    public void playlistPageSaveAndFollow() throws Exception {
        SpotifyBaseQuery[] done = new SpotifyBaseQuery[1];
        new SpotifyApiGetPlayListTracks("spotify", "spotify:playlist:pl1", into(done));
        SpotifyBaseQuery q = await(done);
        assertTrue(q.isSuccess());
        List<PlaylistTracks> tracks = (List<PlaylistTracks>) q.getResult();
        assertEquals(4, tracks.size());
        assertEquals("Sunrise Avenue", tracks.get(0).getName());
        assertEquals("First Light", tracks.get(0).getAlumName());
        assertEquals(201000, tracks.get(0).getDuration());

        // The slot is cleared before each new query, so await waits for that query and not the
        // previous result.
        done[0] = null;
        new SpotifyApiGetUserAlbum(SpotifyMotify.PUT, new String[]{"al2"}, into(done));
        assertTrue(await(done).isSuccess());
        done[0] = null;
        // 2 is used with the saved album and 3 with the followed playlist and its owner; each
        // reports Boolean.TRUE once the save has gone through.
        new SpotifyApiUserContain(2, "al2", null, into(done));
        assertEquals(Boolean.TRUE, await(done).getResult());
        done[0] = null;
        new SpotifyApiFollowPlaylists(SpotifyMotify.PUT, "spotify", "pl3", into(done));
        assertTrue(await(done).isSuccess());
        done[0] = null;
        new SpotifyApiUserContain(3, "pl3", "spotify", into(done));
        assertEquals(Boolean.TRUE, await(done).getResult());
    }

    @Test
    public void refusedTokenIsNoSuccess() throws Exception {
        // A token the server refuses: the query still calls back, with isSuccess false and an
        // empty list as its result.
        token("expired");
        SpotifyBaseQuery[] done = new SpotifyBaseQuery[1];
        new SpotifyApiGetCategoryList(into(done));
        SpotifyBaseQuery q = await(done);
        assertFalse(q.isSuccess());
        assertTrue(((List<?>) q.getResult()).isEmpty());
    }
}
