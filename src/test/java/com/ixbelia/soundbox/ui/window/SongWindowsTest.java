/*
 * Tests two song pop-ups on their own: ShareWindow built on an empty activity, and the static
 * id-list builder of AddSongsListWindow. The share test taps the button, reads the chooser
 * Robolectric recorded as the next started activity and unwraps the ACTION_SEND intent inside it.
 * The add test builds lists that carry only ids.
 */
package com.ixbelia.soundbox.ui.window;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.UserSongMenuItem;
import com.ixbelia.soundbox.ui.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J32 on a song: share hands title and link to the phone's apps; adding songs keeps the list's own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SongWindowsTest {

    @Test
    public void shareSendsTitleAndLinkThroughAChooser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareWindow window = new ShareWindow(activity);
        // Title and link come out as one text, joined by a newline.
        window.setShareContent("http://127.0.0.1/a.mp3", "Song A", "", 5);
        window.getContentView().findViewById(R.id.btn_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Song A\nhttp://127.0.0.1/a.mp3", send.getStringExtra(Intent.EXTRA_TEXT));

        // With link equal to title and last argument 1, the text is just "Singer B", with no link
        // on a second line.
        window.setShareContent("Singer B", "Singer B", "", 1);
        assertEquals("Singer B", window.getShareIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addedSongsFollowTheListsOwnWithoutRepeats() {
        UserSongMenuItem menu = new UserSongMenuItem();
        menu.mMusicItemList.add(item(4));
        menu.mMusicItemList.add(item(9));
        // The list's own ids come first, in order 4 then 9; of the new songs, 9 is already there
        // and is dropped and 12 is added, giving "4,9,12". An empty list gives only the new ids,
        // "7".
        assertEquals("4,9,12", AddSongsListWindow.musicIds(menu, Arrays.asList(song(9), song(12))));
        assertEquals("7", AddSongsListWindow.musicIds(new UserSongMenuItem(), Arrays.asList(song(7))));
    }

    private static UserSongMenuItem.UserSongMenuMusicItem item(int id) {
        UserSongMenuItem.UserSongMenuMusicItem item = new UserSongMenuItem.UserSongMenuMusicItem();
        item.id = id;
        return item;
    }

    private static MusicSongInfo song(long id) {
        MusicSongInfo song = new MusicSongInfo();
        song.id = id;
        return song;
    }
}
