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
import com.ixbelia.soundbox.ui.activity.MusicRoomActivity;
import com.ixbelia.soundbox.ui.activity.RadioActivity;
import com.ixbelia.soundbox.ui.activity.SettingActivity;
import com.ixbelia.soundbox.ui.activity.TalkingBookActivity;
import com.ixbelia.soundbox.ui.activity.TuneinRadioActivity;
import com.ixbelia.soundbox.utils.LanguageUtils;

/**
 * 主界面: the root of MainActivity. The title's left icon adds a speaker, the gear opens the
 * settings, and the tabs show the speakers, the content entries (by app language) and the
 * personal centre.
 */
public class SongBoxListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    private static final String TAG_SPEAKER = "tab_speaker";
    private static final String TAG_MINE = "tab_mine";

    private ListView lvMusic;
    private boolean isZh;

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
                getContext().pushFragmentToBackStack(BindFragment.class, null);
            }
        });
        view.findViewById(R.id.iv_song_box_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingActivity.class));
            }
        });

        isZh = LanguageUtils.isZh(getActivity()) == 0;
        int[] entries = isZh
                ? new int[]{R.string.music_room, R.string.talking_book, R.string.radio}
                : new int[]{R.string.tunein, R.string.iheartradio, R.string.spotify, R.string.alexa};
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = getString(entries[i]);
        }
        lvMusic = (ListView) view.findViewById(R.id.lv_music_entry);
        lvMusic.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        lvMusic.setOnItemClickListener(this);

        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        rg.check(R.id.rb_speaker);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment speaker = fm.findFragmentByTag(TAG_SPEAKER);
        Fragment mine = fm.findFragmentByTag(TAG_MINE);
        if (speaker != null) {
            ft.hide(speaker);
        }
        if (mine != null) {
            ft.hide(mine);
        }
        lvMusic.setVisibility(checkedId == R.id.rb_music ? View.VISIBLE : View.GONE);
        if (checkedId == R.id.rb_speaker) {
            if (speaker == null) {
                ft.add(R.id.fl_song_box_list, new SpeakerFragment(), TAG_SPEAKER);
            } else {
                ft.show(speaker);
            }
        } else if (checkedId == R.id.rb_mine) {
            if (mine == null) {
                ft.add(R.id.fl_song_box_list, new PresonFragment(), TAG_MINE);
            } else {
                ft.show(mine);
            }
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isZh) {
            Class<?>[] screens = {MusicRoomActivity.class, TalkingBookActivity.class, RadioActivity.class};
            startActivity(new Intent(getActivity(), screens[position]));
            return;
        }
        switch (position) {
            case 0:
                startActivity(new Intent(getActivity(), TuneinRadioActivity.class));
                break;
            case 1:
                getContext().pushFragmentToBackStack(IheartRadioTrackFragment.class, null);
                break;
            case 2:
                getContext().pushFragmentToBackStack(spotifyBrowserFragment.class, null);
                break;
            case 3:
                startActivity(new Intent(getActivity(), LoginWithAmazonActivity.class));
                break;
        }
    }
}
