/*
 * Gives each back-stack screen three shared services. The host passes entry data through onEnter,
 * and getInputData returns it later. Registered LifeCycleComponents are forwarded onResume, onStop
 * and onDestroy. setTitle and setMusicMenu wire a fragment's own title bar and bottom player bar
 * to the host activity; each must be given a root view that holds the ids it looks up. The player
 * bar subscribes to the host's player events, so its song and play button stay current until the
 * view is destroyed, when the subscription is removed.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.HTBaseActivity;
import com.ixbelia.soundbox.ui.activity.MainActivity;
import com.ixbelia.soundbox.ui.activity.SearchSongsActivity;
import com.ixbelia.soundbox.ui.activity.onPlayerMsgUpdate;
import com.ixbelia.soundbox.ui.window.MusicPlayListWindow;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens HTBaseActivity keeps in its back stack: the data it was entered with, the
 * title bar (common_title) inside the fragment's own view, and the bottom player bar.
 */
public class BaseFragment extends Fragment implements ICubeFragment, IComponentContainer {

    /**
     * Title bar modes for setTitle: a plain title, a tab radio group, a title with a confirm text,
     * and a title with a search icon.
     */
    protected static final int MODE_TEXT = 0;
    protected static final int MODE_RADIOGROUP = 1;
    protected static final int MODE_TEXT_SURE = 2;
    protected static final int MODE_TEXT_SEARCH = 3;

    /** HTBaseActivity animates the push of a fragment that sets this. */
    public boolean isStartAnimation;
    /** The play queue the bottom bar's list window shows. */
    public List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();

    /**
     * Set by onEnter; it stays null until then, or when the host passes no data.
     */
    private Object mInputData;
    private View mTitleRoot;
    /**
     * Created on the first addComponent call; it stays null for a fragment with no components, and
     * every lifecycle loop is then skipped.
     */
    private List<LifeCycleComponent> mComponents;

    private View vBottom;
    private ImageView ivBottomPlay;
    private ImageView ivBottomPoster;
    private TextView tvBottomName;
    private TextView tvBottomInfo;
    private MusicPlayListWindow menuWindow;
    /**
     * Held so that onDestroyView can unregister this same instance from the host.
     */
    private onPlayerMsgUpdate mBottomListener;

    public BaseFragment() {
    }

    public HTBaseActivity getContext() {
        // Casts the host activity, so callers rely on it being an HTBaseActivity.
        return (HTBaseActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public Object getInputData() {
        return mInputData;
    }

    @Override
    public void onEnter(Object data) {
        mInputData = data;
    }

    @Override
    public void onLeave() {
    }

    @Override
    public void onBack() {
    }

    @Override
    public void onBackWithData(Object data) {
    }

    @Override
    public boolean processBackPressed() {
        // The base returns false for every press; subclasses may override this.
        return false;
    }

    public void onBackPressed() {
        // The title bar's back icon leads here, so it acts like the system back key on the host.
        getActivity().onBackPressed();
    }

    @Override
    public void addComponent(LifeCycleComponent com) {
        if (mComponents == null) {
            mComponents = new ArrayList<LifeCycleComponent>();
        }
        mComponents.add(com);
    }

    @Override
    public void onResume() {
        // Components get onBecomesVisible on every resume, not just the first one, for example
        // after returning from another activity.
        super.onResume();
        if (mComponents != null) {
            for (LifeCycleComponent com : mComponents) {
                com.onBecomesVisible();
            }
        }
    }

    @Override
    public void onStop() {
        // This uses onStop rather than onPause, so a component is told only once the fragment is
        // fully hidden.
        super.onStop();
        if (mComponents != null) {
            for (LifeCycleComponent com : mComponents) {
                com.onBecomesTotallyInvisible();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the views go away, so player events stop reaching the bar's old
        // views. The field is cleared, so a second call does nothing.
        if (mBottomListener != null && getActivity() instanceof HTBaseActivity) {
            ((HTBaseActivity) getActivity()).removeOnPlayerMsg(mBottomListener);
            mBottomListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mComponents != null) {
            for (LifeCycleComponent com : mComponents) {
                com.onDestroy();
            }
        }
    }

    /** Dims (alpha below 1) or restores the activity's window behind a popup. */
    public void backgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Alpha applies to the whole window: 0.5f halves its opacity, and 1f restores it.
        lp.alpha = bgAlpha;
        activity.getWindow().setAttributes(lp);
    }

    protected void setTitle(View root, int mode, int titleRes) {
        setTitle(root, mode, getString(titleRes));
    }

    /**
     * The title bar of the fragment's layout. Its left icon goes back (pops this fragment) in every
     * mode but MODE_RADIOGROUP, where the caller gives it and the setting icon their own jobs.
     */
    protected void setTitle(View root, int mode, String titleTxt) {
        // Kept so that setTvTitle can find the title view later.
        mTitleRoot = root;
        ImageView ivBack = (ImageView) root.findViewById(R.id.iv_song_box_add);
        ImageView ivSetting = (ImageView) root.findViewById(R.id.iv_song_box_setting);
        RadioGroup rgTag = (RadioGroup) root.findViewById(R.id.rg);
        RadioGroup rgSpotify = (RadioGroup) root.findViewById(R.id.rg_spotify);
        TextView tvTitle = (TextView) root.findViewById(R.id.tv_title);
        TextView tvSure = (TextView) root.findViewById(R.id.tv_sure);
        ImageView ivSearch = (ImageView) root.findViewById(R.id.iv_search);

        // The second radio group is hidden in every mode.
        rgSpotify.setVisibility(View.GONE);
        if (mode == MODE_RADIOGROUP) {
            ivBack.setImageResource(R.drawable.icon_song_box_add);
            ivSetting.setVisibility(View.VISIBLE);
            rgTag.setVisibility(View.VISIBLE);
            tvTitle.setVisibility(View.GONE);
            tvSure.setVisibility(View.GONE);
            ivSearch.setVisibility(View.GONE);
            // With this early return, no click listener is set on either icon here; the caller
            // attaches its own.
            return;
        }
        ivBack.setImageResource(R.drawable.common_icon_back);
        ivSetting.setVisibility(View.GONE);
        rgTag.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(titleTxt);
        // The confirm text is only made visible here, and its click handling is left to the
        // caller.
        tvSure.setVisibility(mode == MODE_TEXT_SURE ? View.VISIBLE : View.GONE);
        ivSearch.setVisibility(mode == MODE_TEXT_SEARCH ? View.VISIBLE : View.GONE);
        if (mode == MODE_TEXT_SEARCH) {
            ivSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SearchSongsActivity.class));
                }
            });
        }
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, so a subclass that overrides it changes the icon's
                // behaviour too.
                onBackPressed();
            }
        });
    }

    /** Changes the title text of the bar setTitle set up. */
    public void setTvTitle(String title) {
        // Does nothing before setTitle has run.
        if (mTitleRoot != null) {
            ((TextView) mTitleRoot.findViewById(R.id.tv_title)).setText(title);
        }
    }

    /** The bottom player bar of the fragment's layout: open the player, play/pause, the queue. */
    protected void setMusicMenu(View root) {
        vBottom = root.findViewById(R.id.player_label);
        ImageView ivBottomMenu = (ImageView) root.findViewById(R.id.iv_bottom_menu);
        ivBottomPlay = (ImageView) root.findViewById(R.id.iv_bottom_play);
        ivBottomPoster = (ImageView) root.findViewById(R.id.iv_bottom_icon);
        tvBottomName = (TextView) root.findViewById(R.id.tv_bottom_name);
        tvBottomInfo = (TextView) root.findViewById(R.id.tv_bottom_info);
        vBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().enterPlayer();
            }
        });
        ivBottomPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the button first and then passes the new state; for example, an
                // unselected button becomes selected and changePlayStatus(true) is sent.
                v.setSelected(!v.isSelected());
                getContext().changePlayStatus(v.isSelected());
            }
        });
        ivBottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMusicMenu();
            }
        });
        // The listener is registered only in an HTBaseActivity, which matches the check in
        // onDestroyView.
        if (getActivity() instanceof HTBaseActivity) {
            HTBaseActivity activity = (HTBaseActivity) getActivity();
            mBottomListener = new onPlayerMsgUpdate() {
                @Override
                public void onSongChange(MusicSongInfo songInfo) {
                    setBottomInfo(songInfo);
                }

                @Override
                public void onPlayStatusChange(boolean isPlaying) {
                    ivBottomPlay.setSelected(isPlaying);
                }
            };
            activity.registerOnPlayerMsg(mBottomListener);
            // The current song and play state are read only while the player binder exists;
            // otherwise the bar keeps its layout defaults until the first player event arrives.
            if (activity.mBinder != null) {
                setBottomInfo(activity.getCurrentPlaySong());
                ivBottomPlay.setSelected(activity.isPlaying());
            }
        }
    }

    private void showMusicMenu() {
        List<MusicSongInfo> list = getContext().getSongList();
        // Takes the host's list as it is, or an empty list when it is null, so songList is never
        // null.
        songList = list != null ? list : new ArrayList<MusicSongInfo>();
        if (menuWindow == null) {
            // The window is built once and reused, and later openings only hand it the fresh list.
            menuWindow = new MusicPlayListWindow(getActivity(), this);
        } else {
            menuWindow.updateSongList(songList);
        }
        // Anchored to the host's R.id.main view, at the bottom centre.
        menuWindow.showAtLocation(getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    public int getCurrentIdx() {
        return getContext().getCurrentPlayIdx();
    }

    /** The queue window's "clear": asks, then empties the play queue. */
    public void onListClearClicked() {
        getContext().showConfirmDialog();
    }

    public void setBottomInfo(MusicSongInfo info) {
        // The views are null until setMusicMenu has found them, so calls made before that are
        // ignored.
        if (tvBottomName == null) {
            return;
        }
        if (info != null) {
            tvBottomName.setText(info.name);
            tvBottomInfo.setText(info.singer);
            // Without a poster the previous image is left in place; with one, the placeholder
            // shows while loading and again if loading fails.
            if (info.posters != null && !info.posters.isEmpty()) {
                ImageOptions op = new ImageOptions.Builder()
                        .setLoadingDrawableId(R.drawable.icon_no_pic)
                        .setFailureDrawableId(R.drawable.icon_no_pic)
                        .build();
                x.image().bind(ivBottomPoster, info.posters, op);
            }
        } else {
            // When there is no current song, the bar shows placeholder texts.
            tvBottomName.setText(R.string.none_song);
            tvBottomInfo.setText(R.string.none_song_info);
        }
    }
}
