/*
 * Exercises the phone-music path end to end. Songs inserted into a MediaStore content provider
 * appear in LocalMusicFile, are served over HTTP with byte ranges and are published by the app's
 * UPnP media server. Renderers found on the UPnP registry are then driven through
 * ControlPointActions. Results arrive as Messages on one main-looper Handler and are copied into
 * got, where tests wait for them by what and value through waitForMsg. upnp() and phoneSongs()
 * wait for the app's own background set-up before returning.
 */
package com.lanvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.LocalMusicFile;
import com.lanvitia.content.MediaStoreChangeListener;
import com.lanvitia.content.MediaStoreChangeListenerManager;
import com.lanvitia.controlpoint.ControlPointActions;
import com.lanvitia.dlna.DLNAManager;
import com.lanvitia.dlna.DLNAMetaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.model.PositionInfo;

import standin.mediastore.MediaStoreProvider;
import standin.renderer.RendererDevice;

/** J44 the phone's own music listed, served over HTTP and browsable as a UPnP media server; J45 DLNA renderers. */
public class LocalMediaDlnaTest extends AppTestBase {
    /**
     * Codes matched against Message.what on messages posted by the control calls; they are only
     * compared, never interpreted.
     */
    private static final int OPEN_OK = 18874497, OPEN_FAILED = 18874498, POSITION = 18874375, VOLUME = 18874372,
            MUTE = 18874373, TRANSPORT_STATE = 18874379;

    /**
     * A copy-on-write list, so seen, msg and countMsg can iterate while the handler is still
     * adding to it.
     */
    private final List<Message> got = new CopyOnWriteArrayList<Message>();
    private Handler handler;
    private boolean providerSet;

    @Test
    public void j44_phoneSongListedServedAndBrowsable() throws Exception {
        // The song is 5000 bytes, which sets the totals in the Content-Range checks below.
        byte[] data = addSong("Night Song.mp3", 5000);
        MusicSongInfo song = phoneSongs(1).get(0);
        assertEquals("Night Song", song.name);
        String url = song.reses.get(0).url;
        assertTrue(url, url.matches("http://[0-9.]+:\\d+/-?\\d+\\.mp3"));

        assertArrayEquals(data, fetch(url));
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // Range 100-199 is 100 bytes, answered with 206 and "bytes 100-199/5000", and it matches
        // data from 100 up to 200.
        part.setRequestProperty("Range", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/5000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), read(part.getInputStream()));
        HttpURLConnection tail = (HttpURLConnection) new URL(url).openConnection();
        // A suffix range of 500 on a 5000-byte file covers bytes 4500 to 4999.
        tail.setRequestProperty("Range", "bytes=-500"); // its last 500 bytes
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 4500-4999/5000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 4500, 5000), read(tail.getInputStream()));

        // the phone as a media server: root -> audio container -> the song, with the same URL
        AndroidUpnpService upnp = upnp();
        // The first local device in the registry is taken as the app's media server.
        LocalDevice server = upnp.getRegistry().getLocalDevices().iterator().next();
        assertEquals("MediaServer", server.getType().getType());
        Service cd = server.findService(new UDAServiceType("ContentDirectory"));
        // Browsing object "0", the root, lists containers; the first container id found is browsed
        // next as the audio container.
        String root = browse(upnp, cd, "0").getOutput("Result").toString();
        Matcher audios = Pattern.compile("<container id=\"([^\"]+)\"").matcher(root);
        assertTrue(root, audios.find());
        String songs = browse(upnp, cd, audios.group(1)).getOutput("Result").toString();
        // The song is listed under its display name with extension, and its res element carries
        // the same URL LocalMusicFile gave.
        assertTrue(songs, songs.contains("<dc:title>Night Song.mp3</dc:title>") && songs.contains(">" + url + "</res>"));
    }

    @Test
    public void j45_rendererFoundByAddressPlaysPhoneSong() throws Exception {
        addSong("Night Song.mp3", 5000);
        MusicSongInfo song = phoneSongs(1).get(0);
        AndroidUpnpService upnp = upnp();
        RendererDevice renderer = new RendererDevice("Living Room", "127.0.0.2");
        renderer.announce(upnp.getRegistry());
        Device found = DLNAManager.getInstance().getDeviceByServerIp("127.0.0.2");
        // The lookup by address must return the very device object that was announced.
        assertSame(renderer.device(), found);
        Service avt = found.findService(new UDAServiceType("AVTransport"));
        Service rc = found.findService(new UDAServiceType("RenderingControl"));
        // Both services are subscribed with the one handler, so their state events, such as
        // transport state, land in got.
        ControlPointActions.setSubScriptionCB(upnp, avt, handler());
        ControlPointActions.setSubScriptionCB(upnp, rc, handler());

        String url = song.reses.get(0).url;
        ControlPointActions.onOpenMediaUrl(upnp, avt, url,
                DLNAMetaData.buildAudioMeta("1", "0", song.name, "Phone", 5000, 183, url), handler());
        waitForMsg(TRANSPORT_STATE, "PLAYING");
        assertTrue(seen(OPEN_OK, null));
        assertEquals(url, renderer.uri());
        // The renderer read the whole 5000 bytes from the phone's HTTP server.
        assertEquals(5000, renderer.loadedBytes());

        ControlPointActions.onPauseMedia(upnp, avt);
        waitForMsg(TRANSPORT_STATE, "PAUSED_PLAYBACK");
        // "00:01:30" is 90 s, so the renderer's position is 90000 ms, and position info reports it
        // as "0:01:30".
        ControlPointActions.onSeekMedia(upnp, avt, "00:01:30");
        waitFor("seek", () -> renderer.positionMs() == 90000);
        ControlPointActions.getPositionInfo(upnp, avt, handler());
        waitForMsg(POSITION, null);
        PositionInfo position = (PositionInfo) msg(POSITION).obj;
        assertEquals("0:01:30", position.getRelTime());
        assertEquals("0:03:03", position.getTrackDuration());
        ControlPointActions.onStopMedia(upnp, avt);
        waitForMsg(TRANSPORT_STATE, "STOPPED");

        ControlPointActions.setVolume(upnp, rc, 35);
        // seen matches the value against obj or arg1, so 35 and true pass whichever field carries
        // them.
        waitForMsg(VOLUME, 35);
        ControlPointActions.setMute(upnp, rc, true);
        waitForMsg(MUTE, true);
        // Cleared so the waits below see only the answers to getVolume and getMute, not the events
        // from setting them.
        got.clear();
        ControlPointActions.getVolume(upnp, rc, handler());
        ControlPointActions.getMute(upnp, rc, handler());
        waitForMsg(VOLUME, 35);
        waitForMsg(MUTE, true);
    }

    // ---- rules ----

    @Test
    public void phoneSongsFollowMediaStoreChanges() throws Exception {
        addSong("First.mp3", 1000);
        phoneSongs(1);
        final AtomicInteger changes = new AtomicInteger();
        // Each change report increments the count.
        MediaStoreChangeListener listener = changes::incrementAndGet;
        MediaStoreChangeListenerManager.getInstance().registerAudioMediaStoreChangeListener(listener);
        try {
            addSong("Second.mp3", 2000);
            waitFor("added", () -> LocalMusicFile.getInstance().mMediaServerBinder.getAudioList().size() == 2);
            // Deletes by row id 1; after this exactly one song is expected, and the rebuilt list
            // must hold Second.
            app.getContentResolver().delete(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), null, null);
            waitFor("removed", () -> LocalMusicFile.getInstance().mMediaServerBinder.getAudioList().size() == 1);
            // One insert and one delete give two reports.
            waitFor("listener told twice", () -> changes.get() == 2);
            // a download (MusicDownUtils) rebinds, and the song list is built again
            LocalMusicFile.getInstance().updata();
            // Rebuilt after updata, the list holds only Second, named without its extension.
            waitFor("rebuilt", () -> LocalMusicFile.getInstance().getSongList().size() == 1
                    && "Second".equals(LocalMusicFile.getInstance().getSongList().get(0).name));
        } finally {
            // Removed in finally so the singleton manager keeps no listener from this test.
            MediaStoreChangeListenerManager.getInstance().removeAudioMediaStoreChangeListener(listener);
        }
    }

    @Test
    public void onlyRenderersAreKeptOnceAndForgottenOnByebye() throws Exception {
        AndroidUpnpService upnp = upnp();
        final AtomicInteger changes = new AtomicInteger();
        DLNAManager.getInstance().registerListener(changes::incrementAndGet);
        // Waits until the phone's media server is registered, so the count below shows it was left
        // out.
        waitFor("media server", () -> !upnp.getRegistry().getLocalDevices().isEmpty());
        RendererDevice kitchen = new RendererDevice("Kitchen", "127.0.0.3");
        kitchen.announce(upnp.getRegistry());
        new RendererDevice("Study", "127.0.0.4").announce(upnp.getRegistry());
        // the phone's own media server is not a renderer; discovery reports each renderer twice, kept once
        assertEquals(2, DLNAManager.getInstance().getDeviceList().size());
        // One change for each kept renderer; repeated reports add none.
        assertEquals(2, changes.get());
        assertEquals("Study", DLNAManager.getInstance().getDeviceByServerIp("127.0.0.4").getDetails().getFriendlyName());
        kitchen.byebye(upnp.getRegistry());
        assertNull(DLNAManager.getInstance().getDeviceByServerIp("127.0.0.3"));
        // The byebye removes the device and counts as the third change.
        assertEquals(3, changes.get());
    }

    @Test
    public void rendererFailureIsReported() throws Exception {
        AndroidUpnpService upnp = upnp();
        RendererDevice renderer = new RendererDevice("Hall", "127.0.0.5");
        // This renderer is never announced; the action goes straight to its service.
        Service avt = renderer.device().findService(new UDAServiceType("AVTransport"));
        // a URL the renderer can't load (the song is gone from the back-end): 716 -> open failed
        ControlPointActions.onOpenMediaUrl(upnp, avt, backend.baseUrl() + "/media/999999.mp3", null, handler());
        waitForMsg(OPEN_FAILED, null);
        // A failed open must post OPEN_FAILED and never OPEN_OK.
        assertFalse(seen(OPEN_OK, null));
        assertEquals("NO_MEDIA_PRESENT", renderer.transportState());
    }

    @Test
    public void lockedRendererIsStoppedAndTheUriSentAgain() throws Exception {
        addSong("One.mp3", 1000);
        addSong("Two.mp3", 2000);
        List<MusicSongInfo> songs = phoneSongs(2);
        AndroidUpnpService upnp = upnp();
        RendererDevice renderer = new RendererDevice("Lounge", "127.0.0.6");
        // While playing, this renderer refuses a new URI, yet the second open must still succeed.
        renderer.setLockedWhilePlaying(true);
        Service avt = renderer.device().findService(new UDAServiceType("AVTransport"));
        for (MusicSongInfo song : songs) {
            String url = song.reses.get(0).url;
            ControlPointActions.onOpenMediaUrl(upnp, avt, url,
                    DLNAMetaData.buildAudioMeta("1", "0", song.name, "Phone", 1000, 60, url), handler());
            // Each song must be the renderer's URI and playing before the next one is opened.
            waitFor(song.name + " playing", () -> url.equals(renderer.uri()) && "PLAYING".equals(renderer.transportState()));
        }
        // the second URI was refused (705 Transport is locked), then sent again after Stop
        waitFor("both opened", () -> countMsg(OPEN_OK) == 2);
        // Exactly two OPEN_OK messages and no OPEN_FAILED.
        assertFalse(seen(OPEN_FAILED, null));
    }

    // ---- helpers ----

    private byte[] addSong(String name, int size) throws Exception {
        // The provider is registered once per test instance, on the first song added.
        if (!providerSet) {
            Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
            providerSet = true;
        }
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Bytes depend on position and name length, so files with different names differ and
            // ranges can be compared byte for byte; for "One.mp3" (7 characters) byte 2 is 2 * 7 +
            // 7 = 21.
            data[i] = (byte) (i * 7 + name.length());
        }
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), data);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, name);
        v.put(MediaStore.Audio.AudioColumns.TITLE, name);
        v.put(MediaStore.Audio.AudioColumns.ALBUM, "Phone");
        v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // DATA points at the file written to the cache directory, from which the app serves the
        // bytes.
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.SIZE, size);
        // Every song gets 183000 ms, which is where 0:03:03 comes from.
        v.put(MediaStore.Audio.AudioColumns.DURATION, 183000L);
        // DATE_ADDED and DATE_MODIFIED hold seconds, hence the division by 1000.
        v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return data;
    }

    private static List<MusicSongInfo> phoneSongs(int count) throws Exception {
        // Waits for exactly count songs, not at least that many.
        waitFor(count + " phone songs", () -> LocalMusicFile.getInstance().getSongList().size() == count);
        return LocalMusicFile.getInstance().getSongList();
    }

    private static AndroidUpnpService upnp() throws Exception {
        waitFor("UPnP service", () -> DLNAManager.getInstance().getUpnpService() != null);
        return DLNAManager.getInstance().getUpnpService();
    }

    /**
     * Browses direct children with every property, from index 0 with RequestedCount 0, which in
     * ContentDirectory asks for all. It then blocks on the returned Future. The callbacks do
     * nothing, and the outcome is read from inv, which must carry no failure.
     */
    private static ActionInvocation browse(AndroidUpnpService upnp, Service cd, String id) throws Exception {
        ActionInvocation inv = new ActionInvocation(cd.getAction("Browse"));
        for (Object[] in : new Object[][]{{"ObjectID", id}, {"BrowseFlag", "BrowseDirectChildren"}, {"Filter", "*"},
                {"StartingIndex", 0L}, {"RequestedCount", 0L}, {"SortCriteria", ""}}) {
            inv.setInput((String) in[0], in[1]);
        }
        upnp.getControlPoint().execute(new ActionCallback(inv) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get();
        assertNull(inv.getFailure());
        return inv;
    }

    /**
     * One handler shared by every call in a test, made lazily on the main looper; each message is
     * copied with Message.obtain because the looper recycles the original after handling.
     */
    private Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    got.add(Message.obtain(msg));
                }
            };
        }
        return handler;
    }

    private boolean seen(int what, Object value) {
        for (Message m : got) {
            // With value null any message with that what matches; otherwise value must equal obj
            // or the boxed arg1, so 35 matches arg1 35.
            if (m.what == what && (value == null || value.equals(m.obj) || value.equals(m.arg1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first message with that what, or null.
     */
    private Message msg(int what) {
        for (Message m : got) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    private int countMsg(int what) {
        int n = 0;
        for (Message m : got) {
            n += m.what == what ? 1 : 0;
        }
        return n;
    }

    private void waitForMsg(int what, Object value) throws Exception {
        waitFor("message " + what + " " + value, () -> seen(what, value));
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A full 200 response is expected here, not a partial one.
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read blocks until at least one byte is available or the stream ends, so the loop stops
        // only at end of stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
