/*
 * Runs the talking-book and radio lookup classes against local test servers. Each test points a
 * static URL prefix in ApiUtils at its server, runs the lookup threads and checks the parsed
 * songs. It restores the prefix in finally, so later tests see the value it had before. The
 * preferences singleton gets the application context before each test.
 */
package com.ixbelia.headend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.TakingBookBean;
import com.ixbelia.ximalaya.api.IHTAPIXmlyTrackInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;
import standin.ximalaya.XimalayaServer;

/** Talking books and radio stations read from the outside sources, as the app asks for them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentSourcesTest {

    @Before
    public void setUp() {
        IHTPreferencesUser.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // \A matches only at the start of input, so the whole body comes back as one token; an
            // empty body makes next throw.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void albumTracksComeInPagesAndPlay() throws Exception {
        XimalayaServer xmly = XimalayaServer.start(0);
        String prefix = ApiUtils.XMLY_API_PREFIX;
        try {
            // A static field, so it must be restored even if an assertion fails, which the finally
            // does.
            ApiUtils.XMLY_API_PREFIX = xmly.baseUrl();
            TakingBookBean first = new TakingBookBean(get(ApiUtils.getXmlyTrackListApi("1001", 0)));
            TakingBookBean second = new TakingBookBean(get(ApiUtils.getXmlyTrackListApi("1001", 1)));
            // Album 1001 has 25 tracks at 20 per page, so page 0 is full and page 1 holds 5.
            assertEquals(2, first.total_page);
            assertEquals(20, first.tracks.size());
            assertEquals(5, second.tracks.size());

            IHTAPIXmlyTrackInfo info = new IHTAPIXmlyTrackInfo(RuntimeEnvironment.getApplication(),
                    new long[]{Long.parseLong(second.tracks.get(4).getID())});
            // startSearch runs the lookup on its own thread, and join waits for it to finish.
            info.startSearch();
            info.join();
            List<MusicSongInfo> songs = info.getSongInfos();
            assertTrue(info.isSuccess());
            assertEquals(1001025L, songs.get(0).id);
            assertEquals(5, songs.get(0).type);
            // The filesize that is reported must equal the Content-Length the audio URL answers
            // with.
            assertEquals(songs.get(0).reses.get(0).filesize, new URL(songs.get(0).reses.get(0).url).openConnection().getContentLength());
        } finally {
            ApiUtils.XMLY_API_PREFIX = prefix;
            xmly.stop();
        }
    }

    @Test
    public void favouriteStationsAreFoundById() throws Exception {
        BackendServer backend = BackendServer.start(0);
        String text = ApiUtils.HITINGA_API_TEXT;
        try {
            ApiUtils.HITINGA_API_TEXT = backend.baseUrl();
            // The two lookups run at the same time. The tunein results follow the order of the ids
            // asked for, 5003 before 5001.
            IHTAPIGetTuneinRadioInfo tunein = new IHTAPIGetTuneinRadioInfo(RuntimeEnvironment.getApplication(), new long[]{5003, 5001});
            IHTAPIGetIheartRadioInfo iheart = new IHTAPIGetIheartRadioInfo(RuntimeEnvironment.getApplication(), new long[]{1004});
            tunein.startSearch();
            iheart.startSearch();
            tunein.join();
            iheart.join();
            assertTrue(tunein.isSuccess());
            assertEquals("World News Now", tunein.getSongInfos().get(0).name);
            assertEquals(5001L, tunein.getSongInfos().get(1).id);
            assertTrue(iheart.isSuccess());
            assertEquals("Big Sky Country", iheart.getSongInfos().get(0).name);
        } finally {
            ApiUtils.HITINGA_API_TEXT = text;
            backend.stop();
        }
    }
}
