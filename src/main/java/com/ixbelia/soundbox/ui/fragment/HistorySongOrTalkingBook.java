/*
 * Shows one category of the user's listening history, chosen by mPagerType, and lets the user
 * play, download, share, favor, add to a song list or delete entries. initData copies the matching
 * entries from IHTUserMng into mHistoryList, which both list adapters read: SongAdapter for normal
 * browsing and ManagerAdapter for multi-select, swapped in and out by manager(). Replies from
 * xUtils requests, the IHTAPI classes and XDnldThreadPool are passed back to mHandler as messages.
 * Those messages run the play pipeline (MESSAGE_GET_SONG_LIST or MESSAGE_GET_SONG_INFO, then
 * MESSAGE_PREPARE_PLAY_SONG, then MESSAGE_START_PLAY) and the matching download pipeline.
 * mCurPosition, mSongList, bean and mIsPlayAll are shared between these steps, so each step sets
 * them before sending the message the next step reads. setPagerType has to be called before the
 * view is created, because onViewCreated calls initData.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIHistoryRemove;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicHistoryInfo;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.HistoryEditWindow;
import com.ixbelia.soundbox.ui.window.ManagerWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.IHTAPIXmlyRadioInfo;
import com.ixbelia.ximalaya.api.IHTAPIXmlyTrackInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 我听过的歌
 */
public class HistorySongOrTalkingBook extends HistoryBaseFragment {

    /**
     * Message codes for mHandler; the handler also switches on the literal codes 0, 1, 21845, 4369
     * and 8738, which the code below sends.
     */
    protected static final int MESSAGE_HISTORY_REMOVE_SUCCESS = 0x00000101;
    protected static final int MESSAGE_HISTORY_REMOVE_FAILED = 0x00000102;
    protected static final int MESSAGE_GET_SONG_INFO = 0x00000801;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x00000804;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x00000101;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x00000800;
    protected static final int MESSAGE_START_DNLD = 0x00000807;
    protected static final int MESSAGE_START_PLAY = 0x00000805;
    protected static final int MESSAGE_UPDATE_FAVOR_INFO = 0x00000808;
    protected static final int MESSAGE_GET_SONG_LIST = 0x00000803;
    protected static final int MESSAGE_PREPARE_DNLD = 0x00000806;
    protected static final int MESSAGE_SONGLIST_GETTED = 0x00000802;
    protected boolean mIsDnld;
    /**
     * 下载工具
     */
    protected MusicDownUtils mDnldUtil;
    /**
     * 播放工具
     */
    protected MusicPlayUtils mPlayUtil;
    /**
     * Media id of the row tapped in normal mode; the pager type 1 branch of MESSAGE_GET_SONG_INFO
     * builds its request from it.
     */
    private long mSongId;
    /**
     * Chooses between playing a single entry and a whole list: case 1 of the handler,
     * MESSAGE_START_PLAY and the playSong calls all branch on it.
     */
    private boolean mIsPlayAll;
    /**
     * Song parsed by getSongInfoAndDownload; MESSAGE_START_DNLD hands it to MusicDownUtils, so it
     * must be set before MESSAGE_PREPARE_DNLD is sent.
     */
    private MusicSongInfo mSongInfo;
    /**
     * Index into mHistoryList of the row acted on by the edit menu or a tap, and the start index
     * passed to playSong; case 1 of the handler also uses it as a counter while building a list.
     */
    private int mCurPosition;
    /**
     * Selects the history category in initData: 0 keeps type 5 entries, 1 keeps type 1 and 2 keeps
     * type 12, while any other value leaves the list empty. It stays 0 until setPagerType is
     * called.
     */
    private int mPagerType;
    /**
     * Filtered history shown by both adapters; positions held in adapter.map, mCurPosition and
     * ViewHolder.position are indexes into this list.
     */
    private List<MusicHistoryInfo> mHistoryList;
    /**
     * Worker pool created and started in onViewCreated; only the type 1 branch of
     * MESSAGE_GET_SONG_INFO queues work on it.
     */
    private XDnldThreadPool mDnldThread;
    /**
     * 根视图
     */
    public View mRootView;
    /**
     * list
     */
    public ListView mList;
    /**
     * 管理
     */
    public Button btnEditAll;
    /**
     * 全部播放
     */
    public Button btnPalyAll;

    /**
     * When true, SongAdapter rows show their selector button; otherwise the button is hidden.
     */
    public boolean isEditAll;
    /**
     * Bottom popup shown while ManagerAdapter is installed; showManagerWindow creates it lazily
     * and manager() dismisses it when leaving that mode.
     */
    public ManagerWindow managerWindow;
    /**
     * Shows how many rows are checked; setSelectNum only updates it while it is visible.
     */
    public TextView tvSelectNum;
    public CheckBox cb;

    /**
     * Captured in onViewCreated and used as the context for every API call, popup and toast here,
     * so none of those paths work before the view exists.
     */
    private Activity mActivity;
    /**
     * 删除编辑界面
     */
    private HistoryEditWindow menuWindow;
    // 为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The popup is dismissed before any action, so it closes whichever branch runs; every
            // branch acts on the entry at mCurPosition, which SingleEditListener set before the
            // menu opened.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:// 播放
                    // Single-entry mode is set, but MESSAGE_GET_SONG_LIST fetches the whole
                    // category and its callbacks set mIsPlayAll back to true, so playback of that
                    // list starts at mCurPosition.
                    mIsPlayAll = false;
                    mHandler.sendEmptyMessage(MESSAGE_GET_SONG_LIST);
                    break;
                case R.id.btn_download:// 下载
                    getSongInfoAndDownload();
                    break;
                case R.id.btn_delete:// 删除
                    startRemoveHistory();
                    break;
                case R.id.btn_share:// 分享
                    share();
                    break;
                case R.id.btn_add2songlist:// 加入歌单
                    MusicHistoryInfo info = mHistoryList.get(mCurPosition);
                    // Only type 1 entries can be added to a song list; type 5 gets an error toast
                    // and any other type does nothing.
                    if (info.type == 1) {
                        addSongList(info);
                    } else if (info.type == 5) {
                        ToastSNS.show(mActivity,R.string.format_error);
                    }
                    break;
                case R.id.btn_add_favor:// 加入我喜欢
                    // Toggles the favor state: a media already among the user's favors is removed,
                    // otherwise it is added.
                    if (IHTUserMng.getInstance().isFavorMedia(mHistoryList.get(mCurPosition).type, mHistoryList.get(mCurPosition).mediaId)) {
                        startRemoveFavor();
                    } else {
                        startAddFavor();
                    }
            }
        }
    };

    /**
     * 播放list
     */
    private List<MusicSongInfo> mSongList;
    /**
     * Song list parsed by playSong or playAll; for type 1 lists in list mode MESSAGE_START_PLAY
     * prefers bean.list over mSongList, which is why the MESSAGE_GET_SONG_LIST callback clears it.
     */
    private SongsBean bean;
    /**
     * Adapter for normal browsing; the check mList.getAdapter() == mAdapter is how the code tells
     * normal mode from manager mode.
     */
    public SongAdapter mAdapter;
    /**
     * Multi-select adapter, created the first time manager mode is entered and reused afterwards;
     * adapter.map holds the selection.
     */
    private ManagerAdapter adapter;

    /**
     * Created without an explicit Looper, so it runs on the Looper of the thread that constructs
     * the fragment; the network callbacks post here to continue the play, download and removal
     * flows.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                // Error toast sent by MESSAGE_GET_SONG_INFO when a track lookup returns no songs.
                case 0:
                    ToastSNS.show(mActivity, R.string.format_error);
                    break;

                case 1: {// 解析单曲
                    // Reply from the XDnldThreadPool task queued by MESSAGE_GET_SONG_INFO, which
                    // passes 1, the value of this case; arg1 holds the download status and obj the
                    // JSON text.
                    if (msg.arg1 == XDnldThreadPool.DOWNLOAD_SUCCESS) {
                        String textJson = (String) msg.obj;
                        if (textJson != null) {
                            MusicSongInfo songInfo = new MusicSongInfo();
                            songInfo.parse(textJson);
                            if (mSongList == null) {
                                mSongList = new ArrayList<>();
                            }
                            // 把获取到的历史歌曲放到播放列表第一个
                            if (mIsPlayAll == true && mCurPosition != 0) {
                                mSongList.add(msg.arg2, songInfo);
                            } else {
                                mSongList.clear();
                                mCurPosition = 0;
                                mSongList.add(0, songInfo);
                            }

                            // In list mode each parsed song advances mCurPosition. With 3 history
                            // entries it goes 1, 2, 3, and at 3, past the last index 2, fetching
                            // stops and playback is prepared after 100 ms; below that, the next
                            // fetch is requested with arg1 set to the new index.
                            if (mIsPlayAll == true) {
                                // 获取一首播放一首
                                // 刚开始获取到第一首，后面的数据会一个个累加进来
                                mCurPosition++;

                                if (mCurPosition > mHistoryList.size() - 1) {
                                    mHandler.sendEmptyMessageDelayed(MESSAGE_PREPARE_PLAY_SONG, 100);
                                } else {
                                    Message nextMsg = obtainMessage();
                                    nextMsg.what = MESSAGE_GET_SONG_LIST;
                                    nextMsg.arg1 = mCurPosition;
                                    mHandler.sendMessage(nextMsg);
                                }
                            } else {
                                // Single mode prepares playback of the one-song list after a 100
                                // ms delay.
                                mHandler.sendEmptyMessageDelayed(MESSAGE_PREPARE_PLAY_SONG, 100);
                            }
                        }
                    }
                }
                break;

                case MESSAGE_HISTORY_REMOVE_SUCCESS: {
                    // Looks the removed entry up by object rather than by position, so the right
                    // row goes even if the list changed while the request ran; if it is not found,
                    // nothing changes and no toast appears.
                    int removeIndex = mHistoryList.indexOf(msg.obj);
                    if (removeIndex >= 0) {
                        mHistoryList.remove(removeIndex);
                        mAdapter.notifyDataSetChanged();
                        ToastSNS.show(mActivity, R.string.success);
                    }
                }
                break;

                case MESSAGE_HISTORY_REMOVE_FAILED: {
                    // Only a non-null server message is shown; a failure without one stays silent.
                    if (msg.obj != null) {
                        ToastSNS.show(mActivity, (String) msg.obj);
                    }

                }
                break;

                case MESSAGE_GET_SONG_LIST:// 获取所有歌曲播放
                    LogUtils.i(HistorySongOrTalkingBook.class, "mPagerType == " + mPagerType);
                    // Each branch builds an id array from every history entry in list order and
                    // replaces mSongList with the reply; only the type 1 branch checks for an
                    // empty history first.
                    if (mPagerType == 1) {
                        if (mHistoryList.size() == 0) {
                            ToastSNS.show(getContext(),R.string.play_select);
                        } else {
                            long[] ids = new long[mHistoryList.size()];
                            for (int i = 0; i < mHistoryList.size(); i++) {
                                ids[i] = mHistoryList.get(i).mediaId;
                            }
                            RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(ids));
                            x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    LogUtils.i(HistorySongOrTalkingBook.class, "why?");
                                    // This local bean shadows the field. The field is cleared so
                                    // MESSAGE_START_PLAY plays mSongList from mCurPosition instead
                                    // of bean.list with its manager() toggle.
                                    SongsBean bean = new SongsBean(result);
                                    HistorySongOrTalkingBook.this.bean = null;
                                    HistorySongOrTalkingBook.this.mSongList = bean.list;
                                    mIsPlayAll = true;
                                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                                }

                                @Override
                                public void onFinished() {

                                }
                            });
                        }
                    } else if (mPagerType == 0) {
                        // 获取喜马拉雅曲目
                        long[] ids = new long[mHistoryList.size()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = mHistoryList.get(i).mediaId;
                        }
                        // Requests track info for all ids in one call; the listener replaces
                        // mSongList with whatever the lookup returns.
                        IHTAPIXmlyTrackInfo info = new IHTAPIXmlyTrackInfo(mActivity, ids);
                        info.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                            @Override
                            public void onIHTCallEnd(IHTAPIBase searcher) {
                                IHTAPIXmlyTrackInfo info = (IHTAPIXmlyTrackInfo) searcher;
                                mSongList = info.getSongInfos();
                                mIsPlayAll = true;
                                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                            }

                            @Override
                            public void onIHTCallBegin(IHTAPIBase searcher) {

                            }
                        });
                        info.startSearch();
                    } else {
                        // 获取 iheartRadio
                        long[] ids = new long[mHistoryList.size()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = mHistoryList.get(i).mediaId;
                        }
                        // Any pager type other than 0 and 1 resolves its ids through
                        // ApiUtils.getIheartRadioById.
                        RequestParams params = new RequestParams(ApiUtils.getIheartRadioById(ids));
                        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                LogUtils.d(HistorySongOrTalkingBook.class, "result is :" + result);
                                //============解析jsonArray-iheartRadio
                                mSongList = new ArrayList<>();
                                // paraseIheartRadio adds at most one song, taken from the first
                                // element of the reply's res array, so this branch plays a list of
                                // zero or one entries.
                                paraseIheartRadio(result, mSongList);
                                //============解析完毕
                                mIsPlayAll = true;
                                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {

                            }

                            @Override
                            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                    break;

                case MESSAGE_PREPARE_PLAY_SONG:
                    // Re-enables the play-all button that playAll disables before its request.
                    btnPalyAll.setClickable(true);
                    // MusicPlayUtils is built once and told to report back with
                    // MESSAGE_START_PLAY.
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        // With no valid device the dialog is skipped and MESSAGE_START_PLAY is
                        // sent directly with arg1 0, which playSong receives as its third
                        // argument.
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;

                case MESSAGE_START_PLAY:
                    // Type 1 lists fetched by playSong or playAll arrive in bean and play from
                    // index 0 after manager() toggles the list mode; everything else plays
                    // mSongList from mCurPosition.
                    if (mPagerType == 1 && mIsPlayAll == true) {
                        if (bean != null && bean.list != null) {
                            manager();
                            mPlayUtil.playSong(bean.list, 0, msg.arg1, mIsPlayAll);
                        } else {
                            mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                        }
                    } else {
                        mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                    }
                    break;

                case MESSAGE_SONGLIST_GETTED:
                    hideWaitDialog();
                    // arg1 carries the position sent by checkSearchFinished but is not read
                    // further; a null or empty list starts no playback.
                    int arg1 = msg.arg1;// 点击的position
                    List<MusicSongInfo> songList = (List<MusicSongInfo>) msg.obj;
                    if (songList != null && songList.size() > 0) {
                        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    }
                    break;

                case MESSAGE_PREPARE_DNLD:
                    // Mirrors MESSAGE_PREPARE_PLAY_SONG for downloads: MusicDownUtils is built
                    // once and reports back with MESSAGE_START_DNLD, or that message is sent
                    // directly with arg1 0.
                    if (mDnldUtil == null) {
                        mDnldUtil = new MusicDownUtils(mActivity, mHandler, MESSAGE_START_DNLD);
                    }
                    if (mDnldUtil.isDeviceValid()) {
                        mDnldUtil.showPlayDialog();
                    } else {
                        Message go = obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_DNLD;
                        sendMessage(go);
                    }
                    break;

                case MESSAGE_START_DNLD:
                    // Downloads mSongInfo, which getSongInfoAndDownload set; the waiting toast
                    // appears only when startDnldMusic returns true.
                    if (mDnldUtil.startDnldMusic(mSongInfo, null, msg.arg1)) {
                        ToastSNS.show(mActivity, R.string.waiting);
                    }
                    break;

                case MESSAGE_UPDATE_FAVOR_INFO:
                    // Re-reads the user's favors after a favor was added or removed.
                    updateFavorInfo();
                    break;
                case MESSAGE_GET_SONG_INFO:
                    // Single-entry play started by OnSongItemClick. Type 1 goes through the thread
                    // pool and comes back as case 1, type 0 looks up the track at mCurPosition,
                    // and every other type queries by arg2.
                    if (mPagerType == 1) {
                        mDnldThread.addDownloadTask(mHandler,
                                ApiUtils.getApiSongInfo(mSongId),
                                msg.arg1,
                                1);
                    } else if (mPagerType == 0) {
                        long[] ids = new long[]{mHistoryList.get(mCurPosition).mediaId};
                        IHTAPIXmlyTrackInfo info = new IHTAPIXmlyTrackInfo(mActivity, ids);
                        info.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                            @Override
                            public void onIHTCallEnd(IHTAPIBase searcher) {
                                IHTAPIXmlyTrackInfo info = (IHTAPIXmlyTrackInfo) searcher;
                                List<MusicSongInfo> infos = info.getSongInfos();
                                // An empty result triggers the error toast of case 0; otherwise
                                // the list goes to case 21845 to be played.
                                if (infos.size() == 0) {
                                    mHandler.sendEmptyMessage(0);
                                } else {
                                    Message msg = mHandler.obtainMessage();
                                    msg.obj = infos;
                                    msg.what = 21845;
                                    mHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onIHTCallBegin(IHTAPIBase searcher) {

                            }
                        });
                        info.startSearch();
                    } else {
                        // arg2 carries the mediaId cast to int in OnSongItemClick, so only its low
                        // 32 bits reach this request.
                        long[] ids = new long[]{msg.arg2};
                        RequestParams params = new RequestParams(ApiUtils.getIheartRadioById(ids));
                        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                LogUtils.d(HistorySongOrTalkingBook.class, "result is :" + result);
                                //============解析jsonArray-iheartRadio
                                List<MusicSongInfo> infos = new ArrayList<MusicSongInfo>();
                                paraseIheartRadio(result, infos);
                                //============解析完毕
                                if (infos.size() == 0) {
                                    mHandler.sendEmptyMessage(0);
                                } else {
                                    Message msg = mHandler.obtainMessage();
                                    msg.obj = infos;
                                    msg.what = 21845;
                                    mHandler.sendMessage(msg);
                                }
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {

                            }

                            @Override
                            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                    break;
                case 21845:
                    // Replaces the play list with the single-entry lookup result and starts at its
                    // first song.
                    mSongList = (List) msg.obj;
                    mCurPosition = 0;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;

                case 4369:
                    // Reached after playBook's lookup. manager() toggles the list mode, the
                    // window's play button is re-enabled, and the selected tracks play from index
                    // 0, through the device dialog when a device is valid.
                    mCurPosition = 0;
                    manager();
                    if (managerWindow != null) {
                        managerWindow.setPlayClickable(true);
                    }
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        // Direct play passes 0 as the third argument and true for list mode.
                        mPlayUtil.playSong(mSongList, 0, 0, true);
                    }
                    break;

                case 8738:
                    // Refreshes both adapters so whichever list is showing reflects the deletion.
                    ToastSNS.show(mActivity, R.string.delete_success);
                    adapter.notifyDataSetChanged();
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }

        }

        ;
    };
    private ShareWindow shareWindow;
    private AddSongListWindow addSongListWindow;
    protected boolean mEditAllEnable =false;

    /**
     * Starts a favor fetch without attaching a listener, so nothing here reads its result.
     */
    protected void updateFavorInfo() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.startSearch();
    }

    /**
     * Click handler for the ManagerWindow buttons; both actions work on the rows checked in
     * adapter.map.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:// 播放
                    mIsPlayAll = true;
                    // The window's play button stays disabled until a reply arrives; playSong
                    // re-enables it in its callbacks, and case 4369 does so after playBook.
                    managerWindow.setPlayClickable(false);
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    // Any pager type other than 1 goes through playBook's track lookup.
                    if (mPagerType == 1) {
                        playSong();
                    } else {
                        playBook();
                    }
                    break;
                case R.id.btn_delete:// 删除
                    List<MusicHistoryInfo> list = new ArrayList<>();
                    // adapter.map is a TreeMap, so checked entries are gathered in ascending row
                    // order; keys mapped to false are skipped.
                    Iterator<Map.Entry<Integer, Boolean>> iterator = adapter.map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, Boolean> entry = iterator.next();
                        if (entry.getValue()) {
                            list.add(mHistoryList.get(entry.getKey()));
                        }
                    }
                    // delete starts a chain of server calls from index 0; with nothing checked,
                    // only a prompt is shown.
                    if (list.size() != 0) {
                        ToastSNS.show(mActivity, R.string.waiting);
                        delete(list, 0);
                    } else {
                        ToastSNS.show(mActivity, R.string.play_select);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_music_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Order matters here: mHistoryList and mDnldThread exist before any click can reach them,
        // and initData runs last so that the adapter installed just before it gets refreshed.
        mActivity = getActivity();
        mList = (ListView) view.findViewById(R.id.lv_song_list);
        mList.setOnItemClickListener(new OnSongItemClick());
        // 管理
        btnEditAll = (Button) view.findViewById(R.id.btn_edit_all);

        // 全部播放
        btnPalyAll = (Button) view.findViewById(R.id.btn_playall);

        cb = (CheckBox) view.findViewById(R.id.cb);
        tvSelectNum = (TextView) view.findViewById(R.id.tv_select_num);
        // The select-all checkbox marks or clears every row through select().
        cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select();
            }
        });
        mHistoryList = new ArrayList<MusicHistoryInfo>();

        mDnldThread = new XDnldThreadPool();
        // The pool is started once per view creation; MESSAGE_GET_SONG_INFO queues its requests on
        // it.
        mDnldThread.startTask();

        btnEditAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manager();
            }
        });

        btnPalyAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 全部播放
                if (mList.getAdapter() == mAdapter) {
                    mIsPlayAll = true;
                    mCurPosition = 0;
                    mHandler.sendEmptyMessage(MESSAGE_GET_SONG_LIST);
                } else {
                    // 播选中的部分歌曲
                    if (mPagerType == 1) {
                        playSong();
                    } else {
                        playBook();
                    }
                }
            }
        });
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
        initData();
    }

    protected void select() {
        // Checking the box marks every index of mHistoryList as selected, and unchecking clears
        // the map, which reads as nothing selected; the count, the label and the rows are
        // refreshed afterwards.
        if (cb.isChecked()) {
            for (int i = 0; i < mHistoryList.size(); i++) {
                adapter.map.put(i, true);
            }
        } else {
            adapter.map.clear();
        }
        setSelectNum();
        cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        adapter.notifyDataSetChanged();
    }

    /**
     * Collects the mediaIds of checked rows in ascending row order and asks IHTAPIXmlyTrackInfo
     * for their tracks; the result becomes mSongList and case 4369 plays it. With no row checked,
     * only a prompt is shown.
     */
    protected void playBook() {
        List<Long> ids = new ArrayList<>();
        Iterator<Map.Entry<Integer, Boolean>> iterator = adapter.map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (entry.getValue()) {
                ids.add(mHistoryList.get(entry.getKey()).mediaId);
            }
        }
        if (ids.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            long[] id = new long[ids.size()];
            for (int i = 0; i < id.length; i++) {
                id[i] = ids.get(i);
            }
            IHTAPIXmlyTrackInfo http = new IHTAPIXmlyTrackInfo(mActivity, id);
            http.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    IHTAPIXmlyTrackInfo info = (IHTAPIXmlyTrackInfo) searcher;
                    mSongList = info.getSongInfos();
                    mHandler.sendEmptyMessage(4369);
                }

                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {

                }
            });
            http.startSearch();
        }
    }

    /**
     * Parses a reply shaped like {"res":[{...}]}, reading only the first element of res. Its std,
     * title, image, subtitle and orgurl values fill one song of type 11 with a single resource
     * holding orgurl.
     */
    private void paraseIheartRadio(String result, List<MusicSongInfo> list) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray res = json.getJSONArray("res");
            if (res != null && res.length() > 0) {
                JSONObject item = res.getJSONObject(0);
                MusicSongInfo info = new MusicSongInfo();
                info.id = item.getInt("std");
                info.name = item.getString("title");
                info.posters = item.getString("image");
                info.compose = item.getString("subtitle");
                MusicResourceInfo reso = new MusicResourceInfo();
                reso.url = item.getString("orgurl");
                info.reses.add(reso);
                info.type = 11;
                list.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests song info for every history entry in one call and stores the parsed SongsBean in
     * bean before preparing playback; the play-all button stays unclickable until
     * MESSAGE_PREPARE_PLAY_SONG re-enables it.
     */
    private void playAll() {
        btnPalyAll.setClickable(false);
        if (mHistoryList.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            long[] id = new long[mHistoryList.size()];
            for (int i = 0; i < id.length; i++) {
                id[i] = mHistoryList.get(i).mediaId;
            }
            String url = ApiUtils.getApiSongInfo(id);
            RequestParams params = new RequestParams(url);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    LogUtils.i(HistorySongOrTalkingBook.class, result);
                    bean = new SongsBean(result);
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                }
            });
        }
    }

    /**
     * Same selection walk as playBook, but the ids are resolved with one song-info request. The
     * parsed SongsBean goes into bean, which MESSAGE_START_PLAY plays from index 0 when mIsPlayAll
     * is set.
     */
    protected void playSong() {
        List<Long> ids = new ArrayList<>();
        Iterator<Map.Entry<Integer, Boolean>> iterator = adapter.map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Boolean> entry = iterator.next();
            if (entry.getValue()) {
                ids.add(mHistoryList.get(entry.getKey()).mediaId);
            }
        }
        if (ids.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            long[] id = new long[ids.size()];
            for (int i = 0; i < id.length; i++) {
                id[i] = ids.get(i);
            }
            String url = ApiUtils.getApiSongInfo(id);
            RequestParams params = new RequestParams(url);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    if (managerWindow != null) {
                        managerWindow.setPlayClickable(true);
                    }
                    bean = new SongsBean(result);
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {
                    // onFinished re-enables the button as well, covering requests that never reach
                    // onSuccess.
                    if (managerWindow != null) {
                        managerWindow.setPlayClickable(true);
                    }
                }
            });
        }
    }

    /**
     * Toggles between normal and manager mode by checking which adapter is installed. Entering
     * installs ManagerAdapter and shows the select controls and the window; leaving clears every
     * selection, hides them and restores mAdapter, so selections never survive a mode switch.
     */
    protected void manager() {
        if (mList.getAdapter() == mAdapter) {
            if (adapter == null) {
                adapter = new ManagerAdapter();
            }
            mList.setAdapter(adapter);
            btnEditAll.setText(R.string.cancel);
            btnPalyAll.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            tvSelectNum.setVisibility(View.VISIBLE);
            showManagerWindow();
            setSelectNum();
        } else {
            cb.setChecked(false);
            adapter.map.clear();
            tvSelectNum.setVisibility(View.GONE);
            managerWindow.dismiss();
            btnPalyAll.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            btnEditAll.setText(R.string.Management);
            mList.setAdapter(mAdapter);
        }
    }

    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new ManagerWindow(mActivity, listener);
        }
        // The popup is anchored to the activity view with id main, so the hosting activity layout
        // must contain that view.
        managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Counts the true values in adapter.map. For {0:true, 2:false, 3:true} the label reads
     * selected followed by 2 and the window's play button is enabled; a count of 0 disables it,
     * and nothing happens while the label is hidden.
     */
    private void setSelectNum() {
        if (tvSelectNum.getVisibility() == View.VISIBLE) {
            int count = 0;
            Iterator<Map.Entry<Integer, Boolean>> iterator = adapter.map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, Boolean> e = iterator.next();
                if (e.getValue()) {
                    count++;
                }
            }
            tvSelectNum.setText(getString(R.string.selected) + count);
            if (managerWindow != null) {
                if (count == 0) {
                    managerWindow.setPlayEnable(false);
                } else {
                    managerWindow.setPlayEnable(true);
                }
            }
        }
    }

    @Override
    public void initData() {
        // Rebuilds mHistoryList in place from the manager's full history, keeping that list's
        // order and only the entries whose type matches mPagerType.
        List<MusicHistoryInfo> mAllHistory = IHTUserMng.getInstance().getHistoryList();
        if (mHistoryList == null) {
            mHistoryList = new ArrayList<>();
        }
        mHistoryList.clear();
        for (MusicHistoryInfo historyInfo : mAllHistory) {
            if (mPagerType == 0) {
                if (historyInfo.type == 5) {
                    mHistoryList.add(historyInfo);
                }
            } else if (mPagerType == 1) {
                if (historyInfo.type == 1) {
                    mHistoryList.add(historyInfo);
                }
            } else if (mPagerType == 2) {
                if (historyInfo.type == 12) {
                    mHistoryList.add(historyInfo);
                }
            }

        }
        // The adapter is notified whenever it exists, even when no entry matched.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes the given entries one server call at a time, and each call's main-thread callback
     * invokes delete with i + 1. For two entries the calls run delete(list, 0), delete(list, 1),
     * delete(list, 2); at i == list.size() the entries leave mHistoryList and the selection is
     * cleared. The chain moves on after every reply whatever it reports.
     */
    protected void delete(List<MusicHistoryInfo> list, int i) {
        if (list.size() == i) {
            mHistoryList.removeAll(list);
            adapter.map.clear();
            adapter.notifyDataSetChanged();
            mAdapter.notifyDataSetChanged();
            setSelectNum();
            ToastSNS.show(mActivity, R.string.delete_success);
        } else {
            IHTAPIHistoryRemove remove = new IHTAPIHistoryRemove(mActivity, list.get(i).historyId);
            remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    delete(list, i + 1);
                }
            });
            remove.startSearch();
        }

    }

    /**
     * Row adapter for normal mode, reading titles and times straight from mHistoryList.
     */
    public class SongAdapter extends BaseAdapter {

        private ViewHolder mholder;

        SongAdapter() {
        }

        @Override
        public int getCount() {
            return mHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is created on each call, but the tagged one replaces it when the row
            // is recycled.
            mholder = new ViewHolder();// 创建ViewHolder
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.local_song_list_item, null);
                mholder.selector = (Button) convertView.findViewById(R.id.btn_selector);
                mholder.songName = (TextView) convertView.findViewById(R.id.tv_song_name);
                mholder.singer = (TextView) convertView.findViewById(R.id.tv_song_infro);
                mholder.singleEdit = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                // The listener is attached once per inflated row; it finds the current row through
                // the holder tag, which is set again on every bind below.
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                // 将ViewHolder与视图控件绑定
                convertView.setTag(mholder);
            } else {
                mholder = (ViewHolder) convertView.getTag();
            }
            if (isEditAll) {
                mholder.selector.setVisibility(View.VISIBLE);
            } else {
                mholder.selector.setVisibility(View.GONE);
            }
            // Updated on every bind, so a recycled row's edit button reports the position that row
            // shows now.
            mholder.position = position;
            // Ends up holding the last position bound.
            mCurrposition = position;
            mholder.singleEdit.setTag(mholder);

            String songName = mHistoryList.get(position).title;
            String time = mHistoryList.get(position).tm;
            mholder.songName.setText(songName);
            // The second line of the row shows the entry's tm field.
            mholder.singer.setText(time);

            return convertView;
        }

    }

    /**
     * Must be called before onViewCreated, because initData filters by this value when the view is
     * created.
     */
    public void setPagerType(int type) {
        this.mPagerType = type;
    }

    /**
     * position stays -1 until getView binds the row.
     */
    class ViewHolder {

        int position = -1;

        Button selector;
        TextView songName;
        TextView singer;
        ImageButton singleEdit;
    }

    private int mCurrentEdit;
    private int mCurrposition;

    protected void hideWaitDialog() {
    }

    /**
     * Opens the edit menu for the row whose edit button was pressed; mCurPosition is set first
     * because every menu action reads it.
     */
    private class SingleEditListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ViewHolder holder = ((ViewHolder) v.getTag());
            mCurPosition = holder.position;
            showEditDialog();
        }

    }

    /**
     * The menu is created once and refreshed on each open with the entry's title and whether the
     * entry is already a favor.
     */
    private void showEditDialog() {

        if (menuWindow == null) {
            menuWindow = new HistoryEditWindow(mActivity, itemsOnClick);
        }
        menuWindow.setTitle(mHistoryList.get(mCurPosition).title);
        MusicHistoryInfo info = mHistoryList.get(mCurPosition);
        menuWindow.setFavorEnable(IHTUserMng.getInstance().isFavorMedia(info.type, info.mediaId));
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Fetches the song info and then starts the download flow through MESSAGE_PREPARE_DNLD, which
     * reads mSongInfo.
     */
    private void getSongInfoAndDownload() {

        // Builds the song-info request from the entry's mediaId whatever its type; mSongInfo is
        // overwritten on every successful call.
        final MusicHistoryInfo info = mHistoryList.get(mCurPosition);
        RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.mediaId));
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                mSongInfo = new MusicSongInfo();
                mSongInfo.parse(result);
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Fetches full song info for the entry and opens the add-to-song-list window with it.
     */
    protected void addSongList(MusicHistoryInfo info) {
        RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.mediaId));
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // This local mSongInfo shadows the field, so the song waiting for download is not
                // touched.
                MusicSongInfo mSongInfo = new MusicSongInfo();
                mSongInfo.parse(result);
                showAddSongList(mSongInfo);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * The window is created once and reused; each call replaces its song before showing it.
     */
    protected void showAddSongList(MusicSongInfo songInfo) {
        if (addSongListWindow == null) {
            addSongListWindow = new AddSongListWindow(mActivity);
        }
        addSongListWindow.setMusicSong(songInfo);
        addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

    }

    class OnSongItemClick implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In normal mode a tap plays that single entry through MESSAGE_GET_SONG_INFO, with the
            // position in arg1 and the mediaId in arg2; in manager mode it toggles the row's
            // checked state.
            if (mList.getAdapter() == mAdapter) {
                mIsPlayAll = false;
                mSongId = mHistoryList.get(position).mediaId;
                mCurPosition = position;
                Message msg = new Message();
                msg.what = MESSAGE_GET_SONG_INFO;
                msg.arg1 = mCurPosition;
                msg.arg2 = (int) mHistoryList.get(position).mediaId;
                mHandler.sendMessage(msg);
            } else {
                // A missing or false value becomes true and true becomes false, so the first tap
                // on a row selects it.
                adapter.map.put(position, adapter.map.containsKey(position) ? (adapter.map.get(position) ? false : true) : true);
                setSelectNum();
                // Marks list mode, so a later MESSAGE_START_PLAY plays bean.list.
                mIsPlayAll = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void startRemoveFavor() {
        // Looks up the favor record of the current entry so that its favorId can be removed on the
        // server; success refreshes the favors and shows a toast.
        MusicFavorInfo info = IHTUserMng.getInstance().findFavor(mHistoryList.get(mCurPosition).type, mHistoryList.get(mCurPosition).mediaId);
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
        remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    mHandler.sendEmptyMessage(MESSAGE_UPDATE_FAVOR_INFO);
                    ToastSNS.show(mActivity, R.string.delete_success);
                } else {
                    ToastSNS.show(mActivity, R.string.format_error);
                }
            }
        });
        remove.startSearch();
    }

    /**
     * Adds only type 1 entries to the favors, sending their type, mediaId, title and image; type 5
     * shows an error toast, other types do nothing, and a failed add shows nothing.
     */
    protected void startAddFavor() {
        MusicHistoryInfo info = mHistoryList.get(mCurPosition);
        if (info.type == 1) {
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, info.type, info.mediaId, info.title, info.imgUrl, -1, null);
            add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    if (searcher.isSuccess()) {
                        ToastSNS.show(mActivity, R.string.add_favor_success);
                        mHandler.sendEmptyMessage(MESSAGE_UPDATE_FAVOR_INFO);
                    }
                }
            });
            add.startSearch();
        } else if (info.type == 5) {
            ToastSNS.show(mActivity,R.string.format_error);
        }
    }

    /**
     * Type 5 entries are shared straight from the history data. Type 1 entries first fetch song
     * info and share the first resource url, or an empty string when the song has none; other
     * types do nothing.
     */
    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        final MusicHistoryInfo info = mHistoryList.get(mCurPosition);
        if (info.type == 5) {
            shareWindow.setShareContent(info.title, info.title, info.imgUrl, 1);
            shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
        } else if (info.type == 1) {
            RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.mediaId));
            x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    MusicSongInfo mSongInfo = new MusicSongInfo();
                    mSongInfo.parse(result);
                    String url = (mSongInfo.reses.size() == 0) ? "" : mSongInfo.reses.get(0).url;
                    shareWindow.setShareContent(url, mSongInfo.name, info.imgUrl, 5);
                    shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * 逐个查询喜马拉雅电台信息，全部返回后通知播放
     */
    private void startGetXmlyRadioListAndPlay(final List<MusicHistoryInfo> bookInfoList, final int position) {
        // mSongList gets one null slot per entry, so each reply is stored at its own index
        // whatever order replies arrive in; checkSearchFinished treats any remaining null as still
        // pending.
        if (mSongList == null) {
            mSongList = new ArrayList();
        } else {
            mSongList.clear();
        }
        for (int j = 0; j < bookInfoList.size(); ++j) {
            mSongList.add(null);
        }

        int i = 0;
        for (; i < bookInfoList.size(); ++i) {
            // iFavor pins the index for the listener, because the loop variable moves on before
            // the reply arrives.
            final int iFavor = i;
            MusicHistoryInfo favor = bookInfoList.get(iFavor);
            if (null != favor) {
                IHTAPIXmlyRadioInfo searchRadioInfo = new IHTAPIXmlyRadioInfo(mActivity, favor.title, (int) favor.mediaId);
                searchRadioInfo.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                    @Override
                    public void onIHTCallEnd(IHTAPIBase searcher) {
                        IHTAPIXmlyRadioInfo s = (IHTAPIXmlyRadioInfo) searcher;
                        MusicSongInfo songInfo = s.getSongInfo();
                        if (null != songInfo) {
                            mSongList.set(iFavor, songInfo);
                        } else {
                            // A lookup without a song still fills its slot with an empty song, so
                            // completion can be detected; checkSearchFinished later drops entries
                            // whose id is 0.
                            mSongList.set(iFavor, new MusicSongInfo());
                        }

                        checkSearchFinished(position);
                    }

                    @Override
                    public void onIHTCallBegin(IHTAPIBase searcher) {

                    }
                });
                searchRadioInfo.startSearch();
            }
        }
    }

    /**
     * Runs after each reply. Only once no slot is null does it remove entries with id 0 and send
     * the list as MESSAGE_SONGLIST_GETTED with position in arg1. It walks backwards so removals do
     * not shift indexes still to be checked: [a, x, b] with x.id 0 becomes [a, b].
     */
    private void checkSearchFinished(int position) {
        boolean allSearched = true;
        for (int j = 0; j < mSongList.size(); ++j) {
            if (null == mSongList.get(j)) {
                allSearched = false;
                break;
            }
        }

        if (allSearched) {
            for (int j = mSongList.size() - 1; j >= 0; --j) {
                if (mSongList.get(j).id == 0) {
                    mSongList.remove(j);
                }
            }

            if (mHandler != null) {
                Message msg = new Message();
                msg.what = MESSAGE_SONGLIST_GETTED;
                msg.arg1 = position;
                msg.obj = mSongList;
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * 删除history
     */
    protected void startRemoveHistory() {
        // The entry is removed from IHTUserMng before the server call, whatever the server
        // replies; the captured object is what the handler removes from mHistoryList on success.
        final MusicHistoryInfo removed = mHistoryList.get(mCurPosition);
        final int historyId = removed.historyId;
        IHTUserMng.getInstance().removeHistory(historyId);
        IHTAPIHistoryRemove remove = new IHTAPIHistoryRemove(mActivity, historyId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    if (mHandler != null) {
                        mHandler.obtainMessage(MESSAGE_HISTORY_REMOVE_SUCCESS, removed).sendToTarget();
                    }
                } else {
                    // A failure without a message string sends nothing to the handler.
                    if (searcher.getMsgString() != null) {
                        Message msg = new Message();
                        msg.what = MESSAGE_HISTORY_REMOVE_FAILED;
                        msg.obj = searcher.getMsgString();
                        mHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        remove.startSearch();
    }

    // 适配器
    private class ManagerAdapter extends BaseAdapter {
        //创建一个map用来存放所有的checkbox的key和value
        private Map<Integer, Boolean> map = new TreeMap<>();

        @Override
        public int getCount() {
            return mHistoryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 创建ViewHolder
            // 创建视图
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = ((TextView) convertView.findViewById(R.id.tv_name));
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
            }
            holder.tvName.setText(mHistoryList.get(position).title);
            holder.tvSinger.setText(mHistoryList.get(position).tm);
            // Rows missing from map show unchecked; map keys are row positions, so they follow
            // mHistoryList indexes.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
            return convertView;
        }


        private class ViewHolder {
            TextView tvName;
            TextView tvSinger;
            CheckBox cb;
        }
    }
}
