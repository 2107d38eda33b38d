/*
 * Builds the main screen: a title with add and settings buttons, three tab buttons, and a list of
 * content entries chosen by app language. The speaker and mine tabs are child fragments kept in
 * fl_song_box_list and switched with show and hide by tag. The music tab is the lvMusic list
 * itself, visible only while its button is checked. mEntryNames and mEntryScreens are filled
 * together, so one list position gives both the label and the screen to open. onItemClick starts
 * activities or pushes fragments depending on the class stored for that row.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.LoginWithAmazonActivity;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.TuneinRadioActivity;
import com.ixbelia.soundbox.ui.activity.RadioActivity;
import com.ixbelia.soundbox.ui.activity.TalkingBookActivity;
import com.ixbelia.soundbox.ui.activity.SettingActivity;
import com.ixbelia.soundbox.ui.activity.MusicRoomActivity;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.spotify.api.SpotifyShare;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面: the root of MainActivity. The title's left icon adds a speaker, the gear opens the
 * settings, and the tabs show the speakers, the content entries (by app language) and the
 * personal centre.
 */
public class SongBoxListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    /**
     * Tags under which the two tab fragments are found again in the child fragment manager;
     * showTab walks exactly these two.
     */
    private static final String TAG_SPEAKER = "tab_speaker";
    private static final String TAG_MINE = "tab_mine";

    private ListView lvMusic;
    /**
     * Parallel to mEntryScreens: addEntry appends to both, so index i describes one row.
     */
    private final List<String> mEntryNames = new ArrayList<String>();
    private final List<Class<?>> mEntryScreens = new ArrayList<Class<?>>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_box_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view, MODE_RADIOGROUP, "");
        view.findViewById(R.id.iv_song_box_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens BindFragment on the back stack with no entry data.
                getContext().pushFragmentToBackStack(BindFragment.class, null);
            }
        });
        view.findViewById(R.id.iv_song_box_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        // the screens nothing else opens, by app language
        if (LanguageUtils.isZh(getActivity()) == 0) {
            addEntry(R.string.music_room, MusicRoomActivity.class);
            addEntry(R.string.talking_book, TalkingBookActivity.class);
            addEntry(R.string.radio, RadioActivity.class);
        } else {
            // Rows here mix activity and fragment classes; onItemClick tells them apart by type,
            // not by position.
            addEntry(R.string.tunein, TuneinRadioActivity.class);
            addEntry(R.string.iheartradio, IheartRadioTrackFragment.class);
            addEntry(R.string.spotify, spotifyBrowserFragment.class);
            addEntry(R.string.alexa, LoginWithAmazonActivity.class);
        }
        lvMusic = (ListView) view.findViewById(R.id.lv_music_entry);
        // ArrayAdapter works on mEntryNames itself, so every entry must be added before this line,
        // or the adapter must be notified afterwards.
        lvMusic.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mEntryNames));
        lvMusic.setOnItemClickListener(this);

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        // Called after the listener is set, so the first tab is shown and lvMusic is hidden
        // through onCheckedChanged.
        rg.check(R.id.rb_speaker);
    }

    /** A row of the Music tab: an activity to start, or a fragment to push. */
    private void addEntry(int name, Class<?> screen) {
        mEntryNames.add(getString(name));
        mEntryScreens.add(screen);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The entry list shows only on the music tab.
        lvMusic.setVisibility(checkedId == R.id.rb_music ? View.VISIBLE : View.GONE);
        if (checkedId == R.id.rb_speaker) {
            showTab(TAG_SPEAKER, SpeakerFragment.class);
        } else if (checkedId == R.id.rb_mine) {
            showTab(TAG_MINE, PresonFragment.class);
        } else {
            // The music button, or any other id, hides both tab fragments and leaves only lvMusic
            // visible.
            showTab(null, null);
        }
    }

    /** Shows the tab fragment of that tag (made from cls the first time) and hides the other; null hides both. */
    private void showTab(String tag, Class<? extends Fragment> cls) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Every existing tab except the requested one is hidden; when tag is null, both are
        // hidden.
        for (String t : new String[]{TAG_SPEAKER, TAG_MINE}) {
            Fragment f = fm.findFragmentByTag(t);
            if (f != null && !t.equals(tag)) {
                ft.hide(f);
            }
        }
        if (tag != null) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null) {
                ft.show(f);
            } else {
                try {
                    // On the first visit the fragment is built through its no-argument
                    // constructor. A reflection failure is rethrown unchecked, because the tab
                    // cannot be shown without it.
                    ft.add(R.id.fl_song_box_list, cls.newInstance(), tag);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        // at once: RadioGroup.check calls the listener twice, and a second add must find the first
        ft.commitNowAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mEntryScreens, which runs parallel to the names shown in the list.
        Class<?> screen = mEntryScreens.get(position);
        // Only the Spotify row without an access token takes the sign-in path. With a token it
        // falls through to the fragment branch below.
        if (screen == spotifyBrowserFragment.class && SpotifyShare.getInstance().getAccessToken() == null) {
            // signs in first; MainActivity hands the result to onActivityResult, which opens the screen, signed in or not
            getActivity().startActivityForResult(SpotifyShare.getInstance().loginIntent(getActivity()), MainActivity.REQUEST_CODE);
        } else if (Fragment.class.isAssignableFrom(screen)) {
            getContext().pushFragmentToBackStack(screen, null);
        } else {
            startActivity(new Intent(getActivity(), screen));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MainActivity.REQUEST_CODE) {
            // Other request codes are ignored here. The runnable pushes spotifyBrowserFragment
            // whenever SpotifyShare.keep runs it.
            SpotifyShare.getInstance().keep(resultCode, data, new Runnable() {
                @Override
                public void run() {
                    getContext().pushFragmentToBackStack(spotifyBrowserFragment.class, null);
                }
            });
        }
    }
}
