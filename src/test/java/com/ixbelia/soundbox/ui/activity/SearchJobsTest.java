/*
 * Drives the music room's search screen through its UI: openSearch walks from the main screen to
 * SearchSongsActivity, and enter types a word and sends a whole Enter key press. The first test
 * reads the hot words, checks that a blank query starts nothing, and follows finished searches
 * into the recent-search list, where a removal must also persist. The second test points the
 * static ApiUtils.XMLY_API_PREFIX at a local XimalayaServer and searches from two different boxes.
 * It reads each category's ListView out of the fragments of ActivitySearch and scrolls the
 * talking-book list to its end to fetch its second page.
 */
package com.ixbelia.soundbox.ui.activity;

import static com.ixbelia.soundbox.ui.activity.OnlineMusicJobsTest.rows;
import static com.ixbelia.soundbox.ui.activity.OnlineMusicJobsTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongListInfo;
import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.RadioSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SingerSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SongListSearchFragment;
import com.ixbelia.soundbox.ui.fragment.SongSearchFragment;
import com.ixbelia.soundbox.ui.fragment.WalkingBookSearchFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.ximalaya.XimalayaServer;

/** Search from the title's search icon: hot words, the history of searches, results in five categories. */
public class SearchJobsTest extends AppTestBase {

    /** Main screen -> Music tab -> the music room -> the title's search icon. */
    private SearchSongsActivity openSearch() throws Exception {
        // Each later screen is built from the Intent its predecessor fired, which waitForStarted
        // returns, so the steps run in the order of the taps.
        MainActivity main = start(MainActivity.class);
        ((RadioButton) main.findViewById(R.id.rb_music)).setChecked(true);
        ((ListView) main.findViewById(R.id.lv_music_entry)).performItemClick(null, 0, 0);
        MusicRoomActivity room = start(MusicRoomActivity.class, waitForStarted(MusicRoomActivity.class));
        room.findViewById(R.id.iv_search).performClick();
        return start(SearchSongsActivity.class, waitForStarted(SearchSongsActivity.class));
    }

    /** Types text into the box and presses Enter (down and up), as the keyboard does. */
    private static void enter(EditText box, String text) {
        box.setText(text);
        // A whole key press is sent, down and then up, so the box starts its search whichever of
        // the two actions its listener reacts to.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void j33_hotWordsHistoryAndRecentSearchesAndAnEmptySearchRefused() throws Exception {
        final SearchSongsActivity search = openSearch();
        final ViewGroup hot = (ViewGroup) search.findViewById(R.id.fl_hot_search);
        // The hot words arrive asynchronously, so the test polls until all eight children exist
        // and only then reads their texts in layout order.
        waitFor("hot words", () -> hot.getChildCount() == 8);
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < hot.getChildCount(); i++) {
            words.add(((TextView) hot.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Lin Yue", "Ocean Drive", "Movie Themes", "Anna Reed", "Cherry Rain", "Top Hits", "Jazz",
                "Blue Harbor"), words);

        // Three spaces count as an empty query: no activity may start, which
        // getNextStartedActivity shows by returning null.
        enter((EditText) search.findViewById(R.id.et_search_word), "   ");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Child 3 is the fourth word in the asserted order, so the ActivitySearch Intent must
        // carry that word as its search extra.
        hot.getChildAt(3).performClick();
        Intent searching = waitForStarted(ActivitySearch.class);
        assertEquals("Anna Reed", searching.getStringExtra("search"));
        // leaving the results keeps the search among the recent ones
        start(ActivitySearch.class, searching).onBackPressed();
        // A second search, typed this time, gives the recent list two entries from the two ways of
        // searching.
        enter((EditText) search.findViewById(R.id.et_search_word), "Jazz");
        start(ActivitySearch.class, waitForStarted(ActivitySearch.class)).onBackPressed();

        search.findViewById(R.id.iv_time).performClick();
        ActivityLatelySearch recent = start(ActivityLatelySearch.class, waitForStarted(ActivityLatelySearch.class));
        ListView lv = (ListView) recent.findViewById(R.id.lv);
        // Recent searches are listed in the order they were made: the hot-word search comes before
        // the typed one.
        assertEquals(Arrays.asList("Anna Reed", "Jazz"), rows(lv));
        // Tapping row 1 reruns that search, and ActivitySearch gets the word as its search extra.
        lv.performItemClick(null, 1, 1);
        assertEquals("Jazz", waitForStarted(ActivitySearch.class).getStringExtra("search"));
        // the x of the first removes it, also for the next time
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_cuo).performClick();
        assertEquals(Arrays.asList("Jazz"), rows(lv));
        // A freshly started ActivityLatelySearch must show the same single entry, so the removal
        // was stored and not only applied to the open list.
        assertEquals(Arrays.asList("Jazz"), rows((ListView) start(ActivityLatelySearch.class).findViewById(R.id.lv)));
    }

    @Test
    public void j34_resultsInFiveCategoriesWithMoreAndTheirDetails() throws Exception {
        // The server's base URL replaces the static API prefix, so every Ximalaya request from the
        // app reaches this server until it is stopped in the finally block.
        XimalayaServer xmly = XimalayaServer.start(0);
        try {
            ApiUtils.XMLY_API_PREFIX = xmly.baseUrl();
            enter((EditText) openSearch().findViewById(R.id.et_search_word), "Harbor");
            ActivitySearch results = start(ActivitySearch.class, waitForStarted(ActivitySearch.class));
            // The three lists are looked up once; the same ListView objects are read again after
            // the word changes, so the fragments are expected to keep their views.
            ListView songs = list(results, SongSearchFragment.class);
            ListView singers = list(results, SingerSearchFragment.class);
            ListView lists = list(results, SongListSearchFragment.class);
            // Only the song list is awaited; the singer and song-list results are asserted right
            // after it, so they must have arrived by the time the songs have.
            waitRows(songs, 4);
            assertEquals(Arrays.asList("Quiet Harbor", "Ocean Drive", "Wild Heart", "Neon Sky"), rows(songs));
            assertEquals(Arrays.asList("Blue Harbor"), rows(singers));
            // The song-list category is checked through its MusicSongListInfo item, whose title
            // field holds the list's name.
            assertEquals("Blue Harbor Live", ((MusicSongListInfo) lists.getItemAtPosition(0)).title);

            singers.performItemClick(null, 0, 0);
            ActivitySearchSingerDetail singer = start(ActivitySearchSingerDetail.class, waitForStarted(ActivitySearchSingerDetail.class));
            waitRows((ListView) singer.findViewById(R.id.lv), 3);
            // Both list references still belong to ActivitySearch, so its song-list row can be
            // clicked after the singer detail screen has started.
            lists.performItemClick(null, 0, 0);
            ActivitySearchSongListDetail list = start(ActivitySearchSongListDetail.class, waitForStarted(ActivitySearchSongListDetail.class));
            ListView listSongs = (ListView) list.findViewById(R.id.lv);
            waitRows(listSongs, 3);
            assertEquals(Arrays.asList("Ocean Drive", "Wild Heart", "Neon Sky"), rows(listSongs));

            // talking books from the box, 20 a page: the second page when the list is scrolled to its end
            enter((EditText) results.findViewById(R.id.et_search), "雾城");
            ListView books = list(results, WalkingBookSearchFragment.class);
            // The new word replaces every category's results: the books fill a first page of 20
            // while the song list drops to zero rows.
            waitRows(books, 20);
            waitRows(songs, 0);
            // Reaching the end of the list requests the next page, taking it from 20 to 25 rows.
            scrolledToEnd(books);
            waitRows(books, 25);

            // A third search from the same box fills the radio category with four stations.
            enter((EditText) results.findViewById(R.id.et_search), "之声");
            waitRows(list(results, RadioSearchFragment.class), 4);
        } finally {
            // Stopping in finally shuts the server down even when an assertion has failed.
            xmly.stop();
        }
    }

    /** The list of the result page of that category. */
    private static ListView list(ActivitySearch results, Class<? extends Fragment> category) {
        // Returns the first fragment of the activity's support FragmentManager that is an instance
        // of the category; that fragment needs a view already, or getView() returns null.
        for (Fragment f : results.getSupportFragmentManager().getFragments()) {
            if (category.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.lv);
            }
        }
        // The error carries the class's simple name, so a failure says which category had no page.
        throw new AssertionError(category.getSimpleName());
    }

    /** Scrolls to the last row and lets the list come to rest there, as a finger's scroll does. */
    private static void scrolledToEnd(ListView lv) throws Exception {
        // setSelection moves to the last row, and idling the main looper lets the pending layout
        // and posted work run before the scroll state is reported.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // setSelection alone does not report an idle scroll state, so the private
        // mOnScrollListener of AbsListView is read by reflection and handed SCROLL_STATE_IDLE
        // directly, as a finished finger scroll would do.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }
}
