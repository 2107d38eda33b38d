/*
 * Hosts a back stack of fragments keyed by class name, binds to the player service to relay
 * playback commands, and turns the volume keys into phone and player volume changes. A push reuses
 * a fragment already held under the same tag or creates a new one, runs the onLeave and onEnter
 * hooks, and records it as the current fragment. After each pop, the current fragment is read back
 * from the top back stack entry. The service is bound from onStart and onResume and unbound in
 * onPause. Once it connects, the binder gets the activity's handler, and MyHandler polls the play
 * position and tells the registered listeners about song and status changes.
 */
package com.ixbelia.soundbox.ui.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbelia.fplay.device.FplayDevice;
import com.ixbelia.fplay.device.FplayDeviceMng;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.api.parser.MusicUserDevice;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.HTApplication;
import com.ixbelia.soundbox.player.PlayerService;
import com.ixbelia.soundbox.player.PlayerStatus;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.BaseFragment;
import com.ixbelia.soundbox.ui.fragment.FragmentParam;
import com.ixbelia.soundbox.utils.CLog;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the view id that fragments go into and the toast text that guards exiting, and
 * may consume back presses through processBackPressed.
 */
public abstract class HTBaseActivity extends BaseActivity {

    /**
     * Gates only the CLog tracing of stack operations in goToThisFragment.
     */
    public static boolean DEBUG = true;

    private final static String LOG_TAG = "ht-fragment";

    /**
     * Set once the close-warning toast has been shown, so the next back press at the root exits.
     * Any push and any back press that pops clears it.
     */
    private boolean mCloseWarned;
    private Dialog mBackDialog;
    /**
     * Receives the back-press hook and the onBack callbacks. It is updated on push, in
     * goToFragment and after each pop.
     */
    protected BaseFragment mCurrentFragment;
    /**
     * Null until the service connects, and null again after onPause unbinds or the service
     * disconnects.
     */
    public PlayerService.MusicPlayBinder mBinder;
    /**
     * Local copy of the binder's playlist. getCurrentPlayList, reGetSongList and getSongList
     * refresh it.
     */
    private ArrayList<MusicSongInfo> mSongList;
    /**
     * Selected track position in the playlist. notifiyPlayerMsg and message 2057 overwrite it with
     * the binder's index.
     */
    public int mCurSelectTrackIndex;
    /**
     * Chosen in startBindPlayerService: 3 when a recent device is found, otherwise 2. It is passed
     * to the binder on connect and to startMedia.
     */
    private int mCurrentPlayType;
    /**
     * Recent device id, or -1. It goes to the service with the play type.
     */
    private long mDeviceId;
    public PlayerConnection conn;
    /**
     * The what-code of the position-polling message that MyHandler reschedules itself.
     */
    public static final int MESSAGE_GET_POSITION = 0;
    public boolean forceVolume = false;
    protected TextView tvSure;
    /**
     * Created in onStart if absent, handed to the binder on connect, and cleared in onDestroy.
     */
    private Handler mHandler;
    private Dialog mDialog;

    private AudioManager mAudioManager;
    /**
     * When true, setVolume uses FLAG_SHOW_UI. onStart sets it to true and setVolumeFlag changes
     * it.
     */
    private boolean isVolmueFlagOn;
    /**
     * Holds a 0-100 level after onStart, but onKeyDown overwrites it with the step of plus or
     * minus 5.
     */
    private int mCurrentVolume;
    private List<onVolumeChange> mVolumeListener;
    private List<onPlayerMsgUpdate> mListener;

    /**
     * Set only by the three-argument push and never cleared by pops.
     */
    private Fragment preFragment;

    /**
     * The data reaches the fragment through onEnter during the push.
     */
    public void pushFragmentToBackStack(Class<?> cls, Object data) {
        FragmentParam param = new FragmentParam();
        param.cls = cls;
        param.data = data;
        goToThisFragment(param);
    }

    public void pushFragmentToBackStack(Class<?> cls, Object data, Fragment preFragment) {
        pushFragmentToBackStack(cls, data);
        // Assigned after the push finishes, so the new fragment's onEnter still sees the previous
        // value from getPreFragment.
        this.preFragment = preFragment;
    }

    public Fragment getPreFragment() {
        return preFragment;
    }

    public void pushFragmentToBackStack(Class<?> cls) {
        pushFragmentToBackStack(cls, null);
    }

    /**
     * 同一个Fragment只能加入BackStack一次,即不允许出现同一个界面
     */
    protected String getFragmentTag(FragmentParam param) {
        // The tag is Class.toString(), for example "class a.b.FooFragment", so each class has
        // exactly one tag. getFragment and goToFragment rebuild the same string, so any change
        // here must be made there too.
        StringBuilder sb = new StringBuilder(param.cls.toString());
        LogUtils.d(HTBaseActivity.class, "param.cls.toString() " + param.cls.toString());
        return sb.toString();
    }

    /**
     * Returns null when the class was never pushed or its fragment has since been removed.
     */
    public BaseFragment getFragment(Class<?> cls) {
        StringBuilder builder = new StringBuilder(cls.toString());
        String fragmentTag = builder.toString();
        FragmentManager fm = getSupportFragmentManager();
        BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            LogUtils.d(HTBaseActivity.class, "fragment is null... tag is " + fragmentTag);
        }
        return fragment;
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * A null class does nothing, and mCloseWarned is then left as it was.
     */
    private void goToThisFragment(FragmentParam param) {
        int containerId = getFragmentContainerId();
        if (param.cls != null) {
            try {
                String fragmentTag = getFragmentTag(param);
                FragmentManager fm = getSupportFragmentManager();
                if (DEBUG)
                    CLog.d(LOG_TAG, "before operate, stack entry count: %s", fm.getBackStackEntryCount());

                // Reusing the fragment found by tag keeps at most one instance per class.
                // newInstance needs an accessible no-argument constructor, and its two reflection
                // exceptions are only printed.
                BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
                if (fragment == null)
                    fragment = (BaseFragment) param.cls.newInstance();

                // Re-pushing the current fragment skips onLeave but still calls onEnter with the
                // new data.
                if (mCurrentFragment != null && mCurrentFragment != fragment) {
                    mCurrentFragment.onLeave();
                }

                // For a new instance, onEnter runs before the fragment is added, so the data
                // arrives before its view is created.
                fragment.onEnter(param.data);

                FragmentTransaction ft = fm.beginTransaction();
                // The same pair of animations is used for entering, exiting and popping.
                if (fragment.isStartAnimation) {
                    ft.setCustomAnimations(R.anim.activity_in,
                            R.anim.activity_out,
                            R.anim.activity_in,
                            R.anim.activity_out);
                }
                // A fragment that is already added is not re-added: the entries above it are
                // popped and it is shown again. Adding it twice with the same tag would throw.
                if (fragment.isAdded()) {
                    if (DEBUG)
                        CLog.d(LOG_TAG, "%s has been added, will be shown again.", fragmentTag);
                    // Pops every entry above the one named by this tag and keeps that entry.
                    // Example: with stack A,B,C, pushing B pops C, shows B and leaves A,B.
                    fm.popBackStackImmediate(fragmentTag, 0);
                    ft.show(fragment);
                } else {
                    if (DEBUG)
                        CLog.d(LOG_TAG, "%s is added.", fragmentTag);
                    // Only newly added fragments get a back stack entry, and its name is the tag,
                    // which tryToUpdateCurrentAfterPop relies on.
                    ft.add(containerId, fragment, fragmentTag);
                    ft.addToBackStack(fragmentTag);
                }
                mCurrentFragment = fragment;
                // commitAllowingStateLoss does not throw when called after the activity state has
                // been saved, which commit would.
                ft.commitAllowingStateLoss();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            mCloseWarned = false;
        }
    }

    /**
     * Returns to an existing entry for the class. onBackWithData runs before the pop. For a class
     * never pushed, no fragment is found and no entry matches the name, so nothing changes.
     */
    public void goToFragment(Class<?> cls, Object data) {
        if (cls != null) {
            BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(cls.toString());
            if (fragment != null) {
                mCurrentFragment = fragment;
                fragment.onBackWithData(data);
            }
            getSupportFragmentManager().popBackStackImmediate(cls.toString(), 0);
        }
    }

    /**
     * Pops one entry and then makes the new top entry current. The data is delivered only if an
     * entry remains; otherwise mCurrentFragment still points at the fragment just popped.
     */
    public void popTopFragment(Object data) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate();
        if (tryToUpdateCurrentAfterPop() && mCurrentFragment != null) {
            mCurrentFragment.onBackWithData(data);
        }
    }

    /**
     * The body is empty and super is not called, so nothing from the framework's fragment or view
     * state is written into outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Example: with stack A,B,C, the loop pops C and B, then popTopFragment pops A as well, which
     * leaves zero entries and skips onBackWithData.
     */
    public void popToRoot(Object data) {
        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 1) {
            fm.popBackStackImmediate();
        }
        popTopFragment(data);
    }

    /**
     * Hook for subclasses: returning true consumes the back press before the current fragment or
     * the stack logic sees it.
     */
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "BACK PRESSED");
        // Order: the activity hook first, then the current fragment's processBackPressed (true
        // consumes the press), then the stack logic.
        if (!processBackPressed()) {
            int cnt;
            boolean enableBackPressed = true;
            if (mCurrentFragment != null) {
                if (!mCurrentFragment.processBackPressed())
                    enableBackPressed = true;
                else
                    enableBackPressed = false;
                Log.d(LOG_TAG, "enable BackPressed" + enableBackPressed);
            }
            Log.d(LOG_TAG, "enable BackPressed 2" + enableBackPressed);

            if (enableBackPressed) {
                cnt = getSupportFragmentManager().getBackStackEntryCount();
                // At the task root with at most one entry, a non-empty warning makes the first
                // press show a toast and the second one leave. A null or empty warning leaves on
                // the first press.
                if (cnt <= 1 && isTaskRoot()) {
                    String closeWarningHint = getCloseWarning();
                    if (!mCloseWarned && !TextUtils.isEmpty(closeWarningHint)) {
                        Toast toast = Toast.makeText(this, closeWarningHint, Toast.LENGTH_SHORT);
                        toast.show();
                        mCloseWarned = true;
                    } else {
                        doReturnBack();
                    }
                } else {
                    mCloseWarned = false;
                    doReturnBack();
                }
            }
        }
    }

    /**
     * Returns true while any entry remains. The top entry's name equals its fragment tag, so the
     * fragment is found by that name. If the lookup fails or finds something other than a
     * BaseFragment, the current fragment is kept.
     */
    private boolean tryToUpdateCurrentAfterPop() {
        boolean isOk = false;
        FragmentManager fm = getSupportFragmentManager();
        int cnt = fm.getBackStackEntryCount();
        if (cnt > 0) {
            isOk = true;
            String name = fm.getBackStackEntryAt(cnt - 1).getName();
            Fragment fragment = fm.findFragmentByTag(name);
            if (fragment != null && fragment instanceof BaseFragment) {
                mCurrentFragment = (BaseFragment) fragment;
            }
        }
        return isOk;
    }

    /**
     * With at most one entry the activity is left: MainActivity through its exit(), any other
     * subclass through finish(). Otherwise one entry is popped and the new top gets onBack.
     */
    protected void doReturnBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            if (this instanceof MainActivity) {
                MainActivity activity = (MainActivity) this;
                activity.exit();
            } else
                finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
            if (tryToUpdateCurrentAfterPop() && mCurrentFragment != null)
                mCurrentFragment.onBack();
        }
    }

    public void hideKeyboardForCurrentFocus() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides through the focused view's window token when a view has focus.
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        // Also hides with HIDE_IMPLICIT_ONLY, so an implicitly shown keyboard is hidden even
        // when nothing has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void showKeyboardAtView(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void forceShowKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput toggles the keyboard, so calling this while the keyboard is showing can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    protected void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so the status bar is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * The view id that pushed fragments are added into.
     */
    protected abstract int getFragmentContainerId();

    /**
     * Toast text for the first back press at the root. Null or empty turns the two-press exit off.
     */
    protected abstract String getCloseWarning();

    /**
     * Title-bar layouts for setTitle. MODE_TEXT_SEARCH is handled only by the int overload.
     */
    protected static final int MODE_TEXT = 0;
    protected static final int MODE_RADIOGROUP = 1;
    protected static final int MODE_TEXT_SURE = 2;
    protected static final int MODE_TEXT_SEARCH = 3;

    /**
     * Looks the title-bar views up in the activity layout, so that layout must contain every one
     * of these ids. An unknown mode changes nothing. The local tvSure hides the field, so this
     * overload leaves the field as it was.
     */
    protected void setTitle(int mode, String titleTxt) {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_song_box_add);
        ImageView ivSetting = (ImageView) findViewById(R.id.iv_song_box_setting);
        RadioGroup rgTag = (RadioGroup) findViewById(R.id.rg);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvSure = (TextView) findViewById(R.id.tv_sure);

        switch (mode) {
            case MODE_TEXT:
                ivBack.setImageResource(R.drawable.common_icon_back);
                ivSetting.setVisibility(View.GONE);
                rgTag.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvSure.setVisibility(View.GONE);
                tvTitle.setText(titleTxt);
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            // The same image view becomes the add icon here, and no click listener is set, so a
            // listener attached by an earlier call stays in place.
            case MODE_RADIOGROUP:
                ivBack.setImageResource(R.drawable.icon_song_box_add);
                ivSetting.setVisibility(View.VISIBLE);
                rgTag.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                tvSure.setVisibility(View.GONE);
                break;
            case MODE_TEXT_SURE:
                ivBack.setImageResource(R.drawable.common_icon_back);
                ivSetting.setVisibility(View.GONE);
                rgTag.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvSure.setVisibility(View.VISIBLE);
                tvTitle.setText(titleTxt);
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Unlike the String overload, this one stores tvSure in the field so subclasses can attach its
     * click handler, and it also hides the rg_spotify group. The search icon is made visible only
     * in MODE_TEXT_SEARCH and is not hidden by the other modes.
     */
    protected void setTitle(int mode, int titleTxt) {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_song_box_add);
        ImageView ivSetting = (ImageView) findViewById(R.id.iv_song_box_setting);
        RadioGroup rgTag = (RadioGroup) findViewById(R.id.rg);
        RadioGroup rgSpotify = (RadioGroup) findViewById(R.id.rg_spotify);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvSure = (TextView) findViewById(R.id.tv_sure);
        final ImageView ivSearch = (ImageView) findViewById(R.id.iv_search);

        switch (mode) {
            case MODE_TEXT:
                ivBack.setImageResource(R.drawable.common_icon_back);
                ivSetting.setVisibility(View.GONE);
                rgTag.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvSure.setVisibility(View.GONE);
                tvTitle.setText(titleTxt);
                rgSpotify.setVisibility(View.GONE);
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            case MODE_RADIOGROUP:
                ivBack.setImageResource(R.drawable.icon_song_box_add);
                ivSetting.setVisibility(View.VISIBLE);
                rgTag.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                tvSure.setVisibility(View.GONE);
                rgSpotify.setVisibility(View.GONE);
                break;
            case MODE_TEXT_SURE:
                ivBack.setImageResource(R.drawable.common_icon_back);
                ivSetting.setVisibility(View.GONE);
                rgTag.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvSure.setVisibility(View.VISIBLE);
                tvTitle.setText(titleTxt);
                rgSpotify.setVisibility(View.GONE);
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            case MODE_TEXT_SEARCH:
                ivBack.setImageResource(R.drawable.common_icon_back);
                ivSetting.setVisibility(View.GONE);
                rgTag.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvSure.setVisibility(View.GONE);
                tvTitle.setText(titleTxt);
                ivSearch.setVisibility(View.VISIBLE);
                rgSpotify.setVisibility(View.GONE);
                ivSearch.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Opens SearchSongsActivity on top of this activity
                                                    // and does not finish it.
                                                    startActivity(new Intent(HTBaseActivity.this, SearchSongsActivity.class));
                                                }
                                            }
                );
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
        }
    }

    /**
     * Does nothing while a binder exists. Binding is asynchronous, so mBinder is set later in
     * onServiceConnected. The device id and play type travel as extras and are also kept for
     * setDevice and startMedia.
     */
    protected void startBindPlayerService(Handler handler) {
        if (mBinder == null) {
            mHandler = handler;
            Intent intent = new Intent(this, PlayerService.class);
            conn = new PlayerConnection();
            long did = getRecentDevice();
            int type = 2;
            if (did > 0)
                type = 3;
            mCurrentPlayType = type;
            mDeviceId = did;
            intent.putExtra("DEVICE_ID", did);
            intent.putExtra("PLAY_TYPE", type);

            bindService(intent, conn, BIND_AUTO_CREATE);
        }
    }

    /**
     * Returns true and refreshes the cached list when the binder has a playlist. Otherwise it asks
     * the binder to query one only when the cached list exists but is empty, and returns false.
     */
    public boolean getCurrentPlayList() {
        if (mBinder != null && mBinder.getPlayList() != null) {
            mSongList = mBinder.getPlayList();
            return true;
        } else {
            if (mSongList != null && mSongList.size() == 0 && mBinder != null) {
                mBinder.queryPlayList(-1, -1L);
                LogUtils.d(MainActivity.class, "binder query playlist");
            } else {
                LogUtils.d(MainActivity.class, "has list");
            }
            return false;
        }
    }


    /**
     * Picks the device and play type the same way the binding does, then opens
     * MusicPlayerActivity.
     */
    public void enterPlayer() {
        Intent intent = new Intent();
        long did = getRecentDevice();
        int type = 2;
        if (did > 0)
            type = 3;
        LogUtils.i(MainActivity.class, "dididididid == " + did);
        intent.putExtra("DEVICE_ID", did);
        intent.putExtra("PLAY_TYPE", type);
        intent.setClass(HTBaseActivity.this, MusicPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Returns the last saved device id only if FplayDeviceMng currently lists a device with that
     * id, otherwise -1. The user device list is fetched and only its size is logged.
     */
    private long getRecentDevice() {
        Long did = IHTPreferencesUser.getInstance().getLastDid();
        LogUtils.d(MainActivity.class, "did" + did);
        if (did > 0) {
            List<FplayDevice> mDeviceList = FplayDeviceMng.getInstance().getDevicesList();
            List<MusicUserDevice> userDevice = new ArrayList<>();
            IHTUserMng.getInstance().getUserDeviceList(userDevice);
            LogUtils.d(MainActivity.class, "userDevice size :" + userDevice.size());
            for (FplayDevice dev : mDeviceList) {
                if (dev.getDid() == did.longValue()) {
                    return did;
                }
            }
        }

        return -1;
    }

    public void changePlayStatus(boolean isPlay) {
        if (mBinder != null) {
            if (isPlay)
                mBinder.resumeMedia();
            else
                mBinder.pauseMedia();
        }
    }

    /**
     * The dialog is built on first use and reused afterwards. Yes clears the whole playlist and No
     * only dismisses.
     */
    public void showConfirmDialog() {
        if (mDialog == null) {
            mDialog = new Dialog(HTBaseActivity.this, R.style.draw_dialog);
            mDialog.setContentView(R.layout.dialog_delete_local_music);
            TextView tvTitle = (TextView) mDialog.findViewById(R.id.tv_title);
            TextView tvInfo = (TextView) mDialog.findViewById(R.id.tv_info);
            Button btnYes = (Button) mDialog.findViewById(R.id.btn_yes);
            Button btnNO = (Button) mDialog.findViewById(R.id.btn_no);
            tvTitle.setText(R.string.clear);
            tvInfo.setText(R.string.Are_you_sure_to_clear_list);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletSongByIdx(0, true);
                    mDialog.dismiss();
                }
            });
            btnNO.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
        mDialog.show();
    }

    /**
     * Removal by position first refreshes mSongList from the binder so the index points into the
     * current list. Message 2049 then makes the handler notify the listeners. Nothing happens when
     * the service is unbound.
     */
    public void deletSongByIdx(int position, boolean isClearALL) {
        if (mBinder != null) {
            if (isClearALL) {
                mBinder.clearPlayList();
            } else {
                ArrayList<MusicSongInfo> list = new ArrayList<>();
                getCurrentPlayList();
                list.add(mSongList.get(position));
                mBinder.remPlayList(list);
            }
            mHandler.sendEmptyMessage(2049);
        }
    }

    public void reGetSongList() {
        if (mBinder != null) {
            mSongList = mBinder.getPlayList();
        }
    }

    public void getPosition() {
        if (mBinder != null) {
            mBinder.getPosition();
        }
    }

    public List<MusicSongInfo> getSongList() {
        if (mBinder != null) {
            mSongList = mBinder.getPlayList();
        }
        return mSongList;
    }


    public boolean isPlaying() {
        if (mBinder != null && mBinder.getplaystatus() == PlayerStatus.PLAYER_STAT_PLAYING)
            return true;
        return false;
    }

    /**
     * 播放用户选择的歌曲
     */
    public void playSongByIdx(int sel) {
        // Positions past the end wrap to 0, and a null or empty list also gives 0. Example: with 5
        // songs, sel 7 becomes 0. Negative values are passed on unchanged.
        if (mBinder != null) {
            mCurSelectTrackIndex = sel;
            if (mSongList != null && mSongList.size() > 0) {
                int total = mSongList.size();
                if (mCurSelectTrackIndex > total - 1) {
                    mCurSelectTrackIndex = 0;
                }
            } else {
                mCurSelectTrackIndex = 0;
            }
            mBinder.setPlayIndex(mCurSelectTrackIndex);
            openMediaURL();
        }
        // Sent even when the service is unbound, so the listeners are refreshed either way.
        mHandler.sendEmptyMessage(2049);
    }

    /**
     * Moves the selected index so it still points at the right song after removal. Example with 4
     * songs: current 2, remove 0 gives current 1. Current 2, remove 2: it moves to 3 and then
     * drops back to 2, which is the next song's position after removal. Current 3, remove 3: it
     * wraps to 0.
     */
    public void rmvSongByIdx(int position) {
        ArrayList<MusicSongInfo> tmpList = new ArrayList<>();
        tmpList.add(mSongList.get(position));

        if (position == mCurSelectTrackIndex) {
            mCurSelectTrackIndex++;
            if (mCurSelectTrackIndex >= mSongList.size()) {
                mCurSelectTrackIndex = 0;
            }
            // The next song starts while the removed one is still in the list, using its position
            // from before the removal.
            if (isPlaying()) {
                playSongByIdx(mCurSelectTrackIndex);
            }

        }
        //更新当前播放索引
        if (position < mCurSelectTrackIndex) {
            mCurSelectTrackIndex--;
        }
        rmvSongList(tmpList);
    }

    /**
     * 从播放列表中删除传递的歌曲
     */
    public void rmvSongList(ArrayList<MusicSongInfo> tmpList) {
        if (mBinder != null) {
            mBinder.remPlayList(tmpList);
        }
    }

    /**
     * Plays the first resource of the binder's current song, using its url, the selected index and
     * the stored play type and device.
     */
    private void openMediaURL() {
        MusicSongInfo songInfo = mBinder.getCurrentSongInfo();
        MusicResourceInfo resInfo = songInfo != null ? songInfo.reses.get(0) : null;
        if (songInfo != null && resInfo != null && mBinder != null) {
            mBinder.startMedia(resInfo.url, songInfo, resInfo, mCurSelectTrackIndex, mCurrentPlayType, mDeviceId);
        }
    }

    /**
     * Returns 0 while unbound.
     */
    public int getCurrentPlayIdx() {
        return mBinder != null ? mBinder.getplayIndex() : 0;
    }

    public MusicSongInfo getCurrentPlaySong() {
        return mBinder.getCurrentSongInfo();
    }

    /**
     * On connect, gives the binder the device and play type, starts the position polling,
     * registers the handler and syncs the playlist.
     */
    class PlayerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (PlayerService.MusicPlayBinder) service;
            if (mBinder != null) {
                LogUtils.d(MainActivity.class, "send message MESSAGE_GET_POSITION");
                mBinder.setDevice(mCurrentPlayType, mDeviceId);
                mHandler.sendEmptyMessage(MESSAGE_GET_POSITION);
                mBinder.setHandler(mHandler);
                getCurrentPlayList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBinder = null;
        }
    }

    /**
     * Stops the polling and unbinds, so mBinder is null while paused. Clearing conn lets onResume
     * rebind.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(MainActivity.class, "startBindServer");
        if (mHandler != null) {
            LogUtils.d(MainActivity.class, "stop get position");
            mHandler.removeMessages(MESSAGE_GET_POSITION);
        }
        if (conn != null) {
            unbindService(conn);
            conn = null;
            mBinder = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After onStart, conn is already set while the first binding is pending, so this rebinds
        // only after onPause has cleared it.
        if (conn == null && mHandler != null) {
            startBindPlayerService(mHandler);
        }
    }

    /**
     * One step is maxVolume / 15 phone levels. For example, a maximum of 15 gives 1 and 30 gives
     * 2, while a maximum below 15 gives 0, so the phone volume does not move. The result is
     * clamped to 0..maxVolume.
     */
    public boolean setVolume(int offset) {
        int flag = AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
        // Shows the system volume UI when the flag is on or the binder reports play type 2.
        // Otherwise no sound or vibration is played.
        if (isVolmueFlagOn || (mBinder != null && mBinder.getPlayType() == 2)) {
            flag = AudioManager.FLAG_SHOW_UI;
        }

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取最大音量
        int curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量
        int div = maxVolume / 15;
        if (offset > 0)
            curVolume += div;
        else
            curVolume -= div;

        curVolume = Math.min(Math.max(curVolume, 0), maxVolume);
        LogUtils.d(HTBaseActivity.class, "MaxVolume:" + maxVolume + " curVolume :" + curVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, flag);

        if (mVolumeListener != null) {
            for (int i = 0; i < mVolumeListener.size(); i++) {
                mVolumeListener.get(i).onPhoneVolumeChange(offset);
            }
        }
        if (mBinder != null) {
            // The player gets the phone level as a percent plus the raw offset, clamped to 0..100.
            // Example: maximum 15 and new level 8 with offset 5 give 8*100/15 = 53, plus 5 = 58.
            curVolume = Math.min(curVolume * 100 / maxVolume + offset, 100);
            curVolume = Math.max(curVolume, 0);
            LogUtils.d(HTBaseActivity.class, "set acture volume :" + curVolume);
            return mBinder.setVolume(curVolume);
        }
        // Returns the binder's result when bound, and true otherwise.
        return true;
    }

    @Override
    protected void onStart() {
        // Creates the handler only once so that one instance survives restarts. Binding starts
        // here, and the hardware volume keys are set to control the music stream.
        super.onStart();
        if (mHandler == null) {
            mHandler = new MyHandler();
        }
        ((HTApplication) getApplication()).addActivity(this);
        LogUtils.d(MainActivity.class, "startBindServer");
        startBindPlayerService(mHandler);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int curVolum = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获取当前音量
        int total = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取最大音量
        // Initial volume as an integer percent, for example 7 of 15 gives 46.
        mCurrentVolume = curVolum * 100 / total;
        isVolmueFlagOn = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The volume keys go to setVolume with an offset of -5 or +5, and its result is
            // returned instead of the default key handling.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mCurrentVolume = -5;
                return setVolume(mCurrentVolume);
            case KeyEvent.KEYCODE_VOLUME_UP:
                mCurrentVolume = 5;
                return setVolume(mCurrentVolume);
            case KeyEvent.KEYCODE_BACK:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setVolumeFlag(boolean Flag) {
        isVolmueFlagOn = Flag;
    }

    /**
     * A listener already in the list is not added again. Listeners are called in the order they
     * registered.
     */
    public void registerVolumeListener(onVolumeChange l) {
        if (mVolumeListener == null)
            mVolumeListener = new ArrayList<>();
        if (!mVolumeListener.contains(l))
            mVolumeListener.add(l);
    }

    public void removeVolumeListener(onVolumeChange l) {
        if (mVolumeListener != null)
            mVolumeListener.remove(l);
    }

    public void registerOnPlayerMsg(onPlayerMsgUpdate l) {
        if (mListener == null)
            mListener = new ArrayList<>();
        if (!mListener.contains(l))
            mListener.add(l);
    }

    public void removeOnPlayerMsg(onPlayerMsgUpdate l) {
        if (mListener != null && mListener.contains(l))
            mListener.remove(l);
    }


    /**
     * Reads the current song, status and index from the binder and passes the song and a playing
     * flag to each listener. Nothing happens without listeners or a binder.
     */
    private void notifiyPlayerMsg() {
        LogUtils.i(MainActivity.class, "mListener == " + mListener);
        LogUtils.i(MainActivity.class, "mBinder == " + mBinder);
        if (mListener != null && mBinder != null) {
            MusicSongInfo info = mBinder.getCurrentSongInfo();
            PlayerStatus status = mBinder.getPlaystatus();
            mCurSelectTrackIndex = mBinder.getplayIndex();
            Log.d("HTBaseActivity", "STATUS " + status);
            boolean isPlay = status == PlayerStatus.PLAYER_STAT_PLAYING;
            for (onPlayerMsgUpdate l : mListener) {
                l.onSongChange(info);
                l.onPlayStatusChange(isPlay);
            }

        }
    }

    private void updateBottomMenu() {
        notifiyPlayerMsg();
    }


    /**
     * Starts the polling loop. Because the handler removes pending copies before it reschedules,
     * repeated calls still leave a single chain of polls.
     */
    public void startGetPosition() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MESSAGE_GET_POSITION);
        }
    }


    /**
     * Inner class, so it holds the activity; HandlerLeak lint is suppressed for it.
     */
    @SuppressLint("HandlerLeak")
    class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_GET_POSITION:
                    if (mBinder != null) {
                        mBinder.getPosition();
                    }
                    // Removing pending copies keeps one polling chain, which reschedules every
                    // 1100 ms. It keeps running while unbound until onPause or onDestroy removes
                    // it.
                    removeMessages(MESSAGE_GET_POSITION);
                    sendEmptyMessageDelayed(MESSAGE_GET_POSITION, 1100);
                    break;
                case 2057:
                    try {
                        // A null binder throws here, and the empty catch swallows the exception so
                        // the handler keeps running.
                        mCurSelectTrackIndex = mBinder.getplayIndex();
                        updateBottomMenu();
                    } catch (Exception e) {
                    }

                    break;
                case 2058:
                    Log.e("HTBaseActivity","MESSAGE_PLAY_SONG_LIST_CHANGED");
                    // Refreshes the cached playlist and asks the binder for the position.
                    reGetSongList();
                    getPosition();
                    break;
                case 2051:
                // 2049 is also sent locally after playlist edits and selections. Both codes only
                // notify the listeners.
                case 2049:
                    Log.d("HTBaseActivity","update potion!!!");
                    notifiyPlayerMsg();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            // Removes every pending message, which ends the polling loop, and drops the handler.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
