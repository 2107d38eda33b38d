/*
 * Shows the songs of a playlist or singer passed in through intent extras, loading them from a
 * server API in pages of 20 and letting the user play, download, favorite, share or add songs to
 * song lists. Page requests go to an XDnldThreadPool and their results come back on mHandler,
 * which appends them to mSongList; the list adapter asks for the next page when its last row is
 * drawn. mHandler also carries the play, download and favorite steps, so a click usually posts a
 * message instead of acting at once. A manager mode swaps in a second adapter with checkboxes,
 * whose selection map feeds batch play, download, favorite and add-to-list actions. Favorite
 * changes for the whole list post a code to the handler when their request ends, and the handler
 * refetches favorites and then relabels the favorite buttons.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.FavorAddBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.LocalSongPlayWindow;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.soundbox.utils.XLanvitiaCom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Activity that holds all list, paging, selection and favorite state for one playlist or singer;
 * it also serves as click listener for the header buttons and as item listener for the ListView.
 */
public class MusicMenuDetailActivity extends HTBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Same object as this, kept as a Context for adapters, toasts and API calls.
     */
    private Context mActivity;
    private ListView mItemListView;
    private MediaListViewAdapter mItemListAdapter;
    private LinearLayout mWaitProgressInit;
    private LinearLayout mWaitProgressDownloadMore;
    private ImageView mAlbumImageView;
    private RelativeLayout rlSongInfo;
    private TextView tvSongName;
    private TextView tvSongInfo;
    private ImageView ivSongBg;
    private ImageButton ibtnInfoDetail;
    private CheckBox cb;
    private TextView tvSelectNum;
    /**
     * Floating copy of the button header, shown by the scroll listener once the image header has
     * scrolled off.
     */
    private LinearLayout lLayout;
    /**
     * Image header inflated into the ListView; its first child is the ImageView that receives the
     * album cover.
     */
    private View imgHead;
    /**
     * Button header in the ListView holding cb2 and the *2 buttons; each control there is kept in
     * step with its twin in the floating bar.
     */
    private View btnHead;
    private CheckBox cb2;
    private TextView tvSelectNum2;
    private Button btnManager2;
    private Button btnCancleFavor2;
    private Button btnPallAll2;
    private Button btnDownload;

    private final int MESSAGE_CONTINUE_DOWNLOAD = 256;
    private final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
    private final int MESSAGE_DELAY_DOWNLOAD_BMP = 258;
    private final int MESSAGE_RESET_PAGE = 259;
    private static final int MESSAGE_START_PLAY = 265;
    private static final int MESSAGE_PREPARE_PLAY_SONG = 264;
    protected static final int MESSAGE_PREPARE_DNLD = 272;
    protected static final int MESSAGE_START_DNLD = 273;
    private final int MESSAGE_FAVOR_STAT_CHANGED = 262;
    /**
     * Key used with PictureDownload for the album cover; at 1048576 it lies above any list index,
     * so the callback can tell the cover apart.
     */
    private final int ALBUM_IMAGE_DOWNLOAD_POSITION = 1024 * 1024;

    /**
     * A page shorter than this marks the end of data; it is also sent as the "ps" query value.
     */
    private final int PAGE_SIZE = 20;
    private String mBaseUrl = null;
    private String mAlbumIconUrl = null;
    private String mType = null;
    private String mId = null;
    private String title;

    /**
     * Zero-based page index sent as "pn"; it stays 0 for the first request and rises by one each
     * time the adapter asks for more.
     */
    private int mCurPageNum = 0;
    private int mAlbumType = -1;
    /**
     * When true, the adapter never asks for another page.
     */
    private boolean mNotPage = false;
    /**
     * Set once a short or failed page arrives; after that gotoDownloadOnePage does nothing.
     */
    private boolean mIsEof = false;
    /**
     * Guards against a second page request while one is in flight; cleared when the result message
     * is handled.
     */
    private boolean mIsDownloading = false;

    /**
     * All loaded songs in server order; both adapters read from it and every selection index
     * points into it.
     */
    private List<MusicSongInfo> mSongList;
    private XDnldThreadPool mDnldThread;
    private PictureDownload mPicDownload;
    private int notificationId = 0;
    private NotificationManager manager;
    private Button btnManager;
    private Button btnPallAll;
    private Button btnCancleFavor;
    /**
     * True while ManagerAdapter is the list adapter and the checkbox selection is active.
     */
    private boolean isManager;
    /**
     * Whether the whole playlist or singer is a favorite, as last read by favor().
     */
    private boolean isFavor;
    /**
     * Songs chosen for playback in manager mode, built by play() before MESSAGE_PREPARE_PLAY_SONG
     * is sent.
     */
    private ArrayList<MusicSongInfo> list;
    private ManagerAdapter mManagerAdapter;
    private SingerManagerWindow managerWindow;
    private FavorSingerDetailWindow detailWindow;
    private ShareWindow shareWindow;
    private boolean isSongFavor;
    private AddSongListWindow addSongListWindow;
    /**
     * Index into mSongList of the song the single-song actions work on; set by a row tap or by
     * that row's more button.
     */
    private int mCurPosition;
    private AddSongsListWindow addsWindow;
    private LocalSongPlayWindow playWindow;
    protected MusicPlayUtils mPlayUtil;
    protected MusicDownUtils mDnldUtil;
    /**
     * Passed to MusicPlayUtils.playSong; true for the play-all buttons and batch play, false for
     * single-song taps.
     */
    private boolean mIsPlayAll;

    /**
     * Runs on the main thread and connects the download pool, picture loader, play and download
     * helpers and the favorite API callbacks to the UI; the numeric cases are codes posted from
     * within this activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CONTINUE_DOWNLOAD:
                    gotoDownloadOnePage();
                    break;
                // Page result: arg1 says whether the download succeeded and obj holds the JSON
                // text. A page of 13 songs, for example, is under PAGE_SIZE, so mIsEof is set and
                // no further page is requested.
                case 1:
                    switch(msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:
                            String txtJson = (String) msg.obj;
                            List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
                            MusicParser.parseSongList(txtJson, songList);
                            if (songList.size() < PAGE_SIZE) {
                                mIsEof = true;
                            }
                            if (songList.size() > 0) {
                                mSongList.addAll(songList);
                            }
                            mItemListAdapter.notifyDataSetChanged();
                            mIsDownloading = false;
                            hideWaitDialog();
                            break;
                        // A failed page also sets mIsEof, so scrolling does not retry; the rows
                        // already loaded stay shown.
                        case XDnldThreadPool.DOWNLOAD_FAILED:
                            mIsEof = true;
                            mItemListAdapter.notifyDataSetChanged();
                            mIsDownloading = false;
                            hideWaitDialog();
                            break;
                    }
                    break;
                case 204: // play the selected songs from the start
                    mPlayUtil.playSong(list, 0, 0, true);
                    break;
                case MESSAGE_VIEWHOLDER_RESETBMP:
                    Bitmap bmp = (Bitmap) msg.obj;
                    // Only the cover key is applied, to the image header; results for any other
                    // key are ignored here.
                    if (ALBUM_IMAGE_DOWNLOAD_POSITION == msg.arg1) {
                        ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
                        BitmapUtils.setBitmap(MusicMenuDetailActivity.this, iv, bmp);
                    }
                    break;
                case MESSAGE_DELAY_DOWNLOAD_BMP: // 下载专辑封面图片
                    // Queued after the 200 ms delay posted in onCreate, under the cover key so the
                    // listener can route the bitmap back here.
                    if (null != mAlbumIconUrl) {
                        mPicDownload.add(ALBUM_IMAGE_DOWNLOAD_POSITION, mAlbumIconUrl);
                    }
                    break;
                case MESSAGE_FAVOR_STAT_CHANGED: // reset favor stat
                    mItemListAdapter.notifyDataSetChanged();
                    break;
                case MESSAGE_START_DNLD:
                    // Downloads the song at mCurPosition; arg1 is the value chosen in the device
                    // dialog, or 0 when no dialog was shown.
                    if (mDnldUtil.startDnldMusic(mSongList.get(mCurPosition), null, msg.arg1)) {
                        ToastSNS.show(mActivity, R.string.downloading);
                    }
                    break;
                case MESSAGE_PREPARE_PLAY_SONG:  // 播放歌曲
                    // MusicPlayUtils is created lazily and given this handler and
                    // MESSAGE_START_PLAY, so it can post the start message after its dialog.
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(MusicMenuDetailActivity.this, mHandler, MESSAGE_START_PLAY);
                    }
                    // arg1 8 is posted by the single-song more window; it turns on the device list
                    // in the play dialog.
                    if (msg.arg1 == 8) {
                        mPlayUtil.setShowDevList(true);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        // With no valid device the dialog is skipped and playback starts at once
                        // with arg1 0.
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_PLAY: // start play
                    // In normal mode plays mSongList from mCurPosition; in manager mode it first
                    // leaves manager mode, which clears the selection map, and then plays the list
                    // built by play(), which is unaffected by that clear.
                    if (!isManager) {
                        mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                    } else {
                        manager();
                        mPlayUtil.playSong(list, 0, msg.arg1, mIsPlayAll);
                    }
                    break;
                case MESSAGE_PREPARE_DNLD:
                    if (mDnldUtil == null) {
                        mDnldUtil = new MusicDownUtils(MusicMenuDetailActivity.this, mHandler, MESSAGE_START_DNLD);
                    }
                    if (mDnldUtil.isDeviceValid()) {
                        mDnldUtil.showPlayDialog();
                    } else {
                        // Inside the Handler these unqualified calls are the Handler's own
                        // obtainMessage and sendMessage, so this acts like the mHandler calls in
                        // the play branch.
                        Message go = obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_DNLD;
                        sendMessage(go);
                    }
                    break;
                // Posted when the add request from AddOrDeteleFavor ends; updateFavor then
                // refetches favorites, which ends with the refresh code below.
                case 34952: // add favor
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    updateFavor();
                    break;
                case 30583: // delete favor
                    ToastSNS.show(mActivity, R.string.delete_success);
                    updateFavor();
                    break;
                // Reached only after updateFavor's fetch ends, so favor() reads the favorite state
                // after the refetch.
                case 26214: // favor list refreshed
                    favor();
                    break;
            }
        }
    };


    /**
     * Reads the id, cover URL, type and title extras, builds both header views and the adapter,
     * starts the picture loader and page pool, labels the favorite buttons, then requests page 0.
     * mType and mId must hold numbers, because favor() parses them with Integer.parseInt and
     * Long.parseLong and throws otherwise.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.fragment_music_menu_detail);
        mActivity = this;

        Intent intent = getIntent();
        mId = intent.getStringExtra("recommend_id");
        mAlbumIconUrl = intent.getStringExtra("recommend_img");
        mType = intent.getStringExtra("recommend_type");
        title = intent.getStringExtra("recommend_title");

        setTitle(0, title);

        mItemListView = (ListView) findViewById(R.id.lv_song_list);
        mWaitProgressInit = (LinearLayout) findViewById(R.id.mediaItemListWaitforInit);
        mWaitProgressDownloadMore = (LinearLayout) findViewById(R.id.mediaItemListMoreDowning);
        mAlbumImageView = (ImageView) findViewById(R.id.iv_song_photo);
        rlSongInfo = (RelativeLayout) findViewById(R.id.rl_song_info);
        tvSongName = (TextView) findViewById(R.id.tv_song_name);
        tvSongInfo = (TextView) findViewById(R.id.tv_song_info);
        ivSongBg = (ImageView) findViewById(R.id.iv_song_bg);
        ibtnInfoDetail = (ImageButton) findViewById(R.id.ibtn_info_detail);
        cb = (CheckBox) findViewById(R.id.cb);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
        mSongList = new ArrayList<MusicSongInfo>();
        mItemListAdapter = new MediaListViewAdapter(mActivity);
        lLayout = (LinearLayout) findViewById(R.id.llayout);
        imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        btnCancleFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnPallAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
        // Two headers come before the songs, so ListView positions are song index plus 2, which
        // onItemClick undoes.
        mItemListView.addHeaderView(imgHead);
        mItemListView.addHeaderView(btnHead);
        mItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem 0 means the image header is still on screen; from 1 on it has
                // scrolled off and the floating button bar takes the place of the scrolled-away
                // button header.
                if(firstVisibleItem >= 1) {
                    lLayout.setVisibility(View.VISIBLE);
                } else {
                    lLayout.setVisibility(View.GONE);
                }
            }
        });
        mItemListView.setAdapter(mItemListAdapter);
        mItemListView.setOnItemClickListener(this);


        // Picture loader with 3 workers; its results go through OnMediaPictureDownloadListener to
        // mHandler.
        mPicDownload = new PictureDownload(3);
        mPicDownload.setOnPictureDownloadListener(new OnMediaPictureDownloadListener());
        // 开始Delay后图片下载
        mPicDownload.delayExec(300);
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        btnManager = (Button) findViewById(R.id.btn_manager);
        btnPallAll = (Button) findViewById(R.id.btn_play_all);
        btnDownload = (Button) findViewById(R.id.btn_download);
        btnCancleFavor = (Button) findViewById(R.id.btn_cancle_favor);

        ibtnInfoDetail.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        btnPallAll.setOnClickListener(this);
        btnCancleFavor.setOnClickListener(this);
        cb.setOnClickListener(this);

        btnManager2.setOnClickListener(this);
        btnPallAll2.setOnClickListener(this);
        btnCancleFavor2.setOnClickListener(this);
        cb2.setOnClickListener(this);

        // Must run after the favorite buttons are looked up, since it sets their text.
        favor();

        manager = (NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE);

        // For type "2" the paging state is reset to its start values before the first request;
        // type "3" keeps the values as they are.
        if (mType.equalsIgnoreCase("2")) {
            mSongList.clear();
            mCurPageNum = 0;
            mIsDownloading = false;
            mIsEof = false;
        } else if (mType.equalsIgnoreCase("3")) {

        }

        // The cover request is posted 200 ms later through the handler, not added directly to
        // mPicDownload.
        if (null != mAlbumIconUrl) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_DOWNLOAD_BMP, 200);
        }

        gotoDownloadOnePage();
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    /**
     * Starts one page request for mCurPageNum unless the end was reached, the pool is gone or a
     * request is running; returns whether a request was queued, and the result comes back to
     * mHandler.
     */
    private boolean gotoDownloadOnePage() {
        boolean bRet = false;

        if (!mIsEof && null != mDnldThread && !mIsDownloading) {
            mIsDownloading = true;
            showWaitDialog();
            mDnldThread.addDownloadTask(mHandler, getCurDownloadUrl(), mCurPageNum, 1);
            bRet = true;
        }

        return bRet;
    }

    /**
     * On page 0 the full-list spinner is shown; for later pages the smaller load-more indicator is
     * shown instead.
     */
    private void showWaitDialog() {
        if (0 == mCurPageNum) {
            if (mWaitProgressInit.getVisibility() != View.VISIBLE)
                mWaitProgressInit.setVisibility(View.VISIBLE);
        } else {
            if (mWaitProgressDownloadMore.getVisibility() != View.VISIBLE)
                mWaitProgressDownloadMore.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitDialog() {
        if (mWaitProgressDownloadMore.getVisibility() != View.GONE)
            mWaitProgressDownloadMore.setVisibility(View.GONE);
        if (mWaitProgressInit.getVisibility() != View.GONE)
            mWaitProgressInit.setVisibility(View.GONE);
    }

    /**
     * Builds the page URL from mType: "2" uses the playlist API with mId as text, "3" the singer
     * API with mId parsed as a long, and other types start from mBaseUrl. Then "ps" and "pn" are
     * set, so page 2 carries ps=20 and pn=2.
     */
    private String getCurDownloadUrl() {

        String apiUrl = mBaseUrl;

        if (mType.equalsIgnoreCase("2")) {
            apiUrl = ApiUtils.getApiGeDanSongList(mId);
        } else if (mType.equalsIgnoreCase("3")) {
            apiUrl = ApiUtils.getApiSingerSongList(Long.valueOf(mId));
        }

        apiUrl = XLanvitiaCom.checkUrlKeyValue(apiUrl, "ps", Integer.toString(PAGE_SIZE));
        apiUrl = XLanvitiaCom.checkUrlKeyValue(apiUrl, "pn", Integer.toString(mCurPageNum));

        LogUtils.d(MusicMenuDetailActivity.class, "go down :" + apiUrl);

        return apiUrl;
    }


    /**
     * Opens the single-song action window for mCurPosition, first reading whether that song is a
     * favorite with media type 1 so the window's favor button matches.
     */
    private void showMoreWindow() {
        if (detailWindow == null) {
            detailWindow = new FavorSingerDetailWindow(this, itemsOnClick);
        }
        detailWindow.setTitle(mSongList.get(mCurPosition).name);
        // Kept in isSongFavor so songAddFavor knows whether to remove or add.
        isSongFavor = IHTUserMng.getInstance().isFavorMedia(1, mSongList.get(mCurPosition).id);
        detailWindow.setFavor(isSongFavor);
        detailWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The window closes first, so each action runs with it already dismissed.
            detailWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:
                    mIsPlayAll = false;
                    Message msg = mHandler.obtainMessage();
                    msg.what = MESSAGE_PREPARE_PLAY_SONG;
                    msg.arg1 = 8;
                    mHandler.sendMessage(msg);
                    break;
                case R.id.btn_download:
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
                    break;
                case R.id.btn_cancle_favor:
                    songAddFavor();
                    break;
                case R.id.btn_share:
                    share();
                    break;
                case R.id.btn_add2songlist:
                    addSongList();
                    break;
            }
        }
    };

    /**
     * Toggles the favorite of the song at mCurPosition as isSongFavor says; both branches end by
     * starting a favorites fetch without a listener, so this activity's buttons are not relabeled
     * here.
     */
    private void songAddFavor() {
        final MusicSongInfo info = mSongList.get(mCurPosition);
        if (isSongFavor) {
            // Removing needs the server favorId, looked up in IHTUserMng's favorites for type 1
            // and the song id.
            MusicFavorInfo favorInfo = IHTUserMng.getInstance().findFavor(1, info.id);
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, favorInfo.favorId);
            remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    ToastSNS.show(mActivity, R.string.success);
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.startSearch();
                }
            });
            remove.startSearch();
        } else {
            FavorAddBean bean = new FavorAddBean(1, info.id, info.name, info.posters, -1, null);
            List<FavorAddBean> beans = new ArrayList<FavorAddBean>();
            beans.add(bean);
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, bean.type, bean.mid, bean.title, bean.imgurl, -1, null);
            add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.startSearch();
                }
            });
            add.startSearch();
        }
    }

    private void addSongList() {
        if (addSongListWindow == null) {
            addSongListWindow = new AddSongListWindow(this);
        }
        addSongListWindow.setMusicSong(mSongList.get(mCurPosition));
        addSongListWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Shares the song at mCurPosition with the URL of its first resource, or an empty string when
     * it has none.
     */
    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(this);
        }
        String url = "";
        MusicSongInfo info = mSongList.get(mCurPosition);
        if (info.reses.size() == 0) {
            url = "";
        } else {
            url = info.reses.get(0).url;
        }
        Log.i("123", url);
        shareWindow.setShareContent(url, info.name, info.posters, 5);
        shareWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }


    /**
     * Each button and checkbox exists twice, in the floating bar and in the list header, so both
     * ids of a pair lead to the same action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb:
            case R.id.cb2:
                select(v);
                break;
            case R.id.btn_play_all:
            case R.id.btn_play_all2:
                // Outside manager mode, play-all starts at index 0 with mIsPlayAll set; in manager
                // mode it plays only the checked songs.
                if (!isManager) {
                    mCurPosition = 0;
                    mIsPlayAll = true;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                } else {
                    play();
                }
                break;
            case R.id.btn_cancle_favor:
            case R.id.btn_cancle_favor2:
                AddOrDeteleFavor();
                break;
            case R.id.btn_manager:
            case R.id.btn_manager2:
                manager();
                break;

            case R.id.ibtn_return:
                returnMain();
                break;
        }
    }

    /**
     * Mirrors the tapped checkbox onto both checkboxes. Checking marks every index loaded so far,
     * for example 0 to 39 after two pages; unchecking empties the map. Labels, count and rows are
     * then refreshed.
     */
    private void select(View v) {
        CheckBox cb = (CheckBox) v;
        this.cb.setChecked(cb.isChecked());
        this.cb2.setChecked(cb.isChecked());
        if (cb.isChecked()) {
            for (int i = 0; i < mSongList.size(); i++) {
                mManagerAdapter.map.put(i, true);
            }
        } else {
            mManagerAdapter.map.clear();
        }
        setSelectNum();
        // The label shows the action the next tap will do: "cancel" while checked and "check all"
        // while unchecked.
        this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        this.cb2.setText(!cb.isChecked() ? R.string.check_all : R.string.cancel);
        mManagerAdapter.notifyDataSetChanged();
    }

    /**
     * Collects checked songs in ascending index order, since the map is a TreeMap, then starts the
     * play flow; with nothing checked it only shows a prompt.
     */
    private void play() {

        list = new ArrayList<>();
        for(Map.Entry<Integer, Boolean> entry : mManagerAdapter.map.entrySet()) {
            if (entry.getValue()) {
                list.add(mSongList.get(entry.getKey()));
            }
        }
        if (list.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
        }
    }

    /**
     * Toggles manager mode. Entering swaps in ManagerAdapter, hides play-all and favorite, shows
     * the checkboxes and count, and opens the batch window. Leaving clears the selection and
     * restores the normal adapter and buttons. Only MediaListViewAdapter asks for more pages, so
     * none load while manager mode is on.
     */
    private void manager() {
        if (!isManager) {
            isManager = true;
            if (mManagerAdapter == null) {
                mManagerAdapter = new ManagerAdapter();
            }
            btnPallAll.setVisibility(View.GONE);
            btnPallAll2.setVisibility(View.GONE);
            btnManager.setText(R.string.cancel);
            btnManager2.setText(R.string.cancel);
            tvSelectNum.setVisibility(View.VISIBLE);
            tvSelectNum2.setVisibility(View.VISIBLE);
            btnCancleFavor.setVisibility(View.GONE);
            btnCancleFavor2.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.VISIBLE);
            mItemListView.setAdapter(mManagerAdapter);
            showManagerWindow();
            setSelectNum();

        } else {
            cb.setChecked(false);
            cb2.setChecked(false);
            mManagerAdapter.map.clear();
            tvSelectNum.setVisibility(View.GONE);
            tvSelectNum2.setVisibility(View.GONE);
            isManager = false;
            btnPallAll.setVisibility(View.VISIBLE);
            btnPallAll2.setVisibility(View.VISIBLE);
            btnManager.setText(R.string.Management);
            btnManager2.setText(R.string.Management);
            btnCancleFavor.setVisibility(View.VISIBLE);
            btnCancleFavor2.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            cb2.setVisibility(View.GONE);
            mItemListView.setAdapter(mItemListAdapter);

            if (managerWindow != null) {
                managerWindow.dismiss();
            }
        }
    }

    /**
     * Does nothing outside manager mode, when the count view is hidden. Entries can hold false
     * after a row is tapped twice, so only true values are counted; a count of 0 disables play in
     * the batch window.
     */
    private void setSelectNum() {
        if (tvSelectNum.getVisibility() == View.VISIBLE) {
            int count = 0;
            for (Map.Entry<Integer, Boolean> e : mManagerAdapter.map.entrySet()) {
                if (e.getValue()) {
                    count++;
                }
            }
            String selectedText = getString(R.string.selected);
            tvSelectNum.setText(selectedText + count);
            tvSelectNum2.setText(selectedText + count);
            if (managerWindow != null) {
                if (count == 0) {
                    managerWindow.setPlayEnable(false);
                } else {
                    managerWindow.setPlayEnable(true);
                }
            }

        }

    }

    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new SingerManagerWindow(mActivity, listener);
        }
        managerWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CLIP_HORIZONTAL, 0, 0);
    }

    /**
     * Reads whether this playlist or singer is a favorite under its own type and id, and labels
     * both favorite buttons to match.
     */
    private void favor() {
        isFavor = IHTUserMng.getInstance().isFavorMedia(Integer.parseInt(mType), Long.parseLong(mId));
        btnCancleFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
        btnCancleFavor2.setText(!isFavor ? R.string.add_favor : R.string.cancel_favor);
    }

    /**
     * Hands the checked songs, in index order, to DownloadUtils; with none checked it only shows a
     * prompt.
     */
    protected void download() {
        List<MusicSongInfo> list = new ArrayList<>();
        for(Map.Entry<Integer, Boolean> e : mManagerAdapter.map.entrySet()) {
            if (e.getValue()) {
                list.add(mSongList.get(e.getKey()));
            }
        }
        if (list.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            DownloadUtils utils = new DownloadUtils();
            utils.download(this, list);
        }
    }

    /**
     * Opens the add-to-song-list window for the checked songs; with none checked the window is not
     * shown.
     */
    protected void showAddsWindow() {
        if (addsWindow == null) {
            addsWindow = new AddSongsListWindow(this);
        }
        List<MusicSongInfo> list = new ArrayList<>();
        for(Map.Entry<Integer, Boolean> entry : mManagerAdapter.map.entrySet()) {
            if (entry.getValue()) {
                list.add(mSongList.get(entry.getKey()));
            }
        }
        if (list.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            addsWindow.setMusicSongs(list);
            addsWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * Click handler for the batch window opened in manager mode; each action reads the same
     * selection map.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    List<MusicSongInfo> list = new ArrayList<>();
                    for(Map.Entry<Integer, Boolean> entry : mManagerAdapter.map.entrySet()) {
                        if (entry.getValue()) {
                            list.add(mSongList.get(entry.getKey()));
                        }
                    }
                    // With nothing checked the favor action does nothing and shows no prompt.
                    if (list.size() != 0) {
                        ToastSNS.show(mActivity, R.string.waiting);
                        favor(list, list.size() - 1);
                    }
                    break;
                case R.id.btn_add:
                    showAddsWindow();
                    break;
                case R.id.btn_play:
                    mIsPlayAll = true;
                    play();
                    break;
                case R.id.btn_download:
                    download();
                    break;
            }
        }
    };

    /**
     * Adds favorites one at a time, from index i down to 0, starting each request only after the
     * previous one ends. For three songs it runs i=2, then 1, then 0; when index 0 ends, position
     * becomes -1, so it shows the success toast and refetches favorites.
     */
    protected void favor(final List<MusicSongInfo> list, final int i) {
        final MusicSongInfo info = list.get(i);
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, info.id, info.name, info.posters, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                int position = i - 1;
                if (position == -1) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.startSearch();
                } else {
                    Log.i("123", "position-->" + position);
                    favor(list, position);
                }
            }
        });
        add.startSearch();
    }

    /**
     * Adds or removes this whole playlist or singer as a favorite as isFavor says. The end
     * callback posts a code to mHandler instead of touching views, and the handler shows the toast
     * and refetches.
     */
    private void AddOrDeteleFavor() {
        if (isFavor) {
            // Removing needs the favorId stored for this type and id in IHTUserMng.
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(Integer.parseInt(mType), Long.parseLong(mId)) ;
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
            remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {

                }

                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    mHandler.sendEmptyMessage(30583);
                }
            });
            remove.startSearch();
        } else {
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, Integer.parseInt(mType), Long.parseLong(mId), title, mAlbumIconUrl, -1, null);
            add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {

                }

                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    mHandler.sendEmptyMessage(34952);
                }
            });
            add.startSearch();
        }
    }

    /**
     * Refetches favorites and posts the refresh code when the fetch ends, so favor() relabels the
     * buttons only after the fetch has finished.
     */
    private void updateFavor() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(26214);
            }
        });
        get.startSearch();
    }

    private void returnMain() {
    }


    /**
     * ListView positions 0 and 1 are the two headers and are ignored; position 5 becomes song
     * index 3. In manager mode a tap flips that index in the selection map, an absent entry
     * becoming true; otherwise it plays that song alone.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 2) {
            position -= 2;
            if (isManager) {

                mManagerAdapter.map.put(position,
                        mManagerAdapter.map.containsKey(position) ?
                                !mManagerAdapter.map.get(position) : true);
                setSelectNum();
                mManagerAdapter.notifyDataSetChanged();
            } else {
                mCurPosition = position;
                mIsPlayAll = false;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            }
        }
    }

    /**
     * Receives each loaded bitmap and forwards it to mHandler with its key in arg1; once onDestroy
     * has cleared mHandler, no view can take the bitmap, so it is recycled.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {
        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if (null != mHandler) {
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.arg1 = position;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            } else {
                bmp.recycle();
            }
        }
    }

    /**
     * Removes all pending handler messages before clearing mHandler, so delayed page loads and the
     * delayed cover request never run. The picture loader, player helper and batch window are then
     * released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (null != mPicDownload) {
            mPicDownload.release();
            mPicDownload = null;
        }
        if (mDnldThread != null) {
            // Stops the pool started in onCreate; no page is loaded after this.
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        if (mPlayUtil != null) {
            mPlayUtil.releaseRes();
            mPlayUtil = null;
        }
        if (managerWindow != null) {
            managerWindow.dismiss();
            managerWindow = null;
        }

    }

    /**
     * The row's more button carries its song index as tag, set in getView, so mCurPosition is set
     * without the header offset.
     */
    private class OnMoreButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mCurPosition = (int) v.getTag();
            showMoreWindow();
        }
    }

    /**
     * Normal adapter over mSongList; drawing the last row is what starts loading the next page.
     */
    private class MediaListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MediaListViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mSongList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSongList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.local_song_list_item, null);
                holder = new ViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.textViewDesc = (TextView) convertView.findViewById(R.id.tv_song_infro);
                holder.btnMore = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                // The listener is attached once per inflated row; the tag set on each bind tells
                // it which song is shown.
                holder.btnMore.setOnClickListener(new OnMoreButtonClickListener());

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MusicSongInfo songInfo = mSongList.get(position);
            holder.textView.setText(songInfo.name);
            // The singer line is filled unless mAlbumType is 3; in that case a recycled row keeps
            // its earlier text.
            if (mAlbumType != 3) {
                holder.textViewDesc.setText(songInfo.singer);
            }
            holder.btnMore.setTag(position);

            // When the last loaded row is drawn and no load is running, pending or finished, the
            // page number rises and the load is posted after 200 ms. Checking hasMessages keeps
            // repeated redraws from raising mCurPageNum more than once per load.
            if (!mNotPage && !mIsEof && !mIsDownloading && !mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD)
                    && position >= (mSongList.size() - 1)) {
                mCurPageNum++;
                mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
            }

            return convertView;
        }
    }

    private class ViewHolder {
        TextView textView;
        TextView textViewDesc;
        ImageButton btnMore;
    }

    /**
     * Checkbox adapter for manager mode over the same mSongList, so indices match the normal list.
     */
    private class ManagerAdapter extends BaseAdapter {

        /**
         * Selection keyed by index into mSongList; an absent key means unchecked and a key can
         * also hold false. Being a TreeMap, it iterates in ascending index order.
         */
        private Map<Integer, Boolean> map = new TreeMap<>();

        @Override
        public int getCount() {
            return mSongList.size();
        }

        @Override
        public Object getItem(int position) {
            return mSongList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);

            }
            holder.tvName.setText(mSongList.get(position).name);
            // The checkbox is set on every bind, so recycled rows do not keep the state of the
            // song they last showed.
            holder.cb.setChecked(map.containsKey(position)? map.get(position) : false);
            holder.tvSinger.setText(mSongList.get(position).singer);
            return convertView;
        }

        private class ViewHolder {
            CheckBox cb;
            TextView tvName;
            TextView tvSinger;
        }
    }

}
