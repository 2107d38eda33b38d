/*
 * Shows one song list: it loads the list's songs over HTTP into mSongList and shows them in a
 * ListView under two header rows. The first header row holds the album image and the second holds
 * a copy of the action buttons; the user can play, favourite, share or manage the songs. The
 * activity-level controls and their header copies (the fields ending in 2) share one click handler
 * and are updated in pairs. A single Handler runs the asynchronous steps: the delayed album-image
 * load, continuing the paging, refreshing the favourite state and the two-step play flow (prepare,
 * then start). Management mode swaps the list adapter to ManagerAdapter, whose index-to-checked
 * map drives select-all, play-selected and delete, and leaving the mode clears that map.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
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
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.IHTAPIUserGet;
import com.ixbelia.headend.api.IHTAPIUserSongMenuGet;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.ManagerWindow;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Acts as the click listener for every action button and checkbox, and as the item-click listener
 * for the song rows.
 */
public class MyMusicMenuDetailActivity extends HTBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ImageView mAlbumImageView;
    private ListView mItemListView;

    private LinearLayout lLayout;
    private View imgHead;
    private View btnHead;
    private Button btnPallAll;
    private Button btnDownload;
    private Button btnManager;

    private CheckBox cb;

    private Button btnPallAll2;
    private Button btnDownload2;
    private Button btnManager2;
    private CheckBox cb2;

    private TextView tvSelectNum;
    private TextView tvSelectNum2;

    private LinearLayout mWaitProgressInit;            //请稍候显示 是否显示.
    private LinearLayout mWaitProgressDownloadMore;    //加载更多提示   showWaitDialog设置显示质疑，hideWaitDialog影藏

    /**
     * Codes dispatched by mHandler.handleMessage; MESSAGE_START_PLAY is also passed to
     * MusicPlayUtils together with the handler, so the play helper can post back into the same
     * switch.
     */
    private final int MESSAGE_CONTINUE_DOWNLOAD = 0x0100;
    private final int MESSAGE_VIEWHOLDER_RESETBMP = 0x0101;
    private final int MESSAGE_DELAY_DOWNLOAD_BMP = 0x0102;
    private final int MESSAGE_RESET_PAGE = 0x0103;
    private static final int MESSAGE_PREPARE_PLAY_SONG = 0x0108;
    private static final int MESSAGE_START_PLAY = 0x0109;
    private final int MESSAGE_FAVOR_STAT_CHANGED = 0x0106;
    private final int MESSAGE_PLAY_SINGLE_SONGS = 0x0107;

    /**
     * A parsed page holding fewer songs than this marks the end of the list; for example, 13 songs
     * returned sets mIsEof and stops further paging.
     */
    private final int PAGE_SIZE = 20;

    /**
     * Read from the "list_url" extra; when it is null the delayed album-image load is never
     * scheduled and the handler case also skips it.
     */
    private String mAlbumIconUrl = null;
    /**
     * Parsed from the "list_id" extra; it is the media id for favourite type 2 and the song-list
     * id sent by delete().
     */
    private long id;
    private XDnldThreadPool mDnldThread;

    /**
     * Raised by the paging check in getView; showWaitDialog uses it to choose which wait indicator
     * to show.
     */
    private int mCurPageNum = 0;
    private int mAlbumType = -1;
    /**
     * initData sets this to true, and while it stays true the paging check in getView never
     * schedules another page.
     */
    private boolean mNotPage = false;

    private List<MusicSongInfo> mSongList;            //当前歌单列表    全部显示数据，都放在这里面
    private MediaListViewAdapter mItemListAdapter;    //媒体列表视图适配器        全部显示时的适配器
    /**
     * Once true, gotoDownloadOnePage starts no more requests.
     */
    private boolean mIsEof = false;
    /**
     * Lets only one page request run at a time; it is cleared on success or error.
     */
    private boolean mIsDownloading = false;
    /**
     * Passed as the last argument of playSong: true for play-all and play-selected, false for a
     * single tapped song.
     */
    private boolean mIsPlayAll;

    /**
     * 播放界面用到的一些数据
     */
    protected MusicPlayUtils mPlayUtil;
    /**
     * Holds this activity so inner classes and listeners can use it as a Context.
     */
    private Activity mActivity;

    /**
     * Cached favourite state of this song list; only favor() refreshes it, so the button labels
     * and updateFavor read the value from the last refresh.
     */
    private boolean isFavor;
    private ImageOptions options;

    /**
     * Builds the image options once: FIT_XY scaling, with the same placeholder drawable used while
     * loading and on failure.
     */
    public MyMusicMenuDetailActivity() {
        mActivity = this;
        options = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .setLoadingDrawableId(R.drawable.icon_no_pic_long)
                .setFailureDrawableId(R.drawable.icon_no_pic_long)
                .build();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 19 and later the status bar becomes translucent so the layout can draw behind it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.pager_song_list_item);
        mItemListView = (ListView) findViewById(R.id.lv_song_list);
        mWaitProgressInit = (LinearLayout) findViewById(R.id.mediaItemListWaitforInit);
        mWaitProgressDownloadMore = (LinearLayout) findViewById(R.id.mediaItemListMoreDowning);
        mAlbumImageView = (ImageView) findViewById(R.id.iv_song_photo);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
        mSongList = new ArrayList<>();
        mItemListAdapter = new MediaListViewAdapter(mActivity);
        mItemListView.setAdapter(mItemListAdapter);
        mItemListView.setOnItemClickListener(this);
        btnPallAll = (Button) findViewById(R.id.btn_play_all);
        btnDownload = (Button) findViewById(R.id.btn_download);
        btnManager = (Button) findViewById(R.id.btn_manager);
        cb = (CheckBox) findViewById(R.id.cb);
        lLayout = (LinearLayout) findViewById(R.id.llayout);
        // Both header rows are inflated without a parent and added to the list, which pushes every
        // song row down by two positions; onItemClick subtracts that offset.
        imgHead = LayoutInflater.from(this).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(this).inflate(R.layout.listview_btn_head, null);
        btnPallAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        btnDownload2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
        mItemListView.addHeaderView(imgHead);
        mItemListView.addHeaderView(btnHead);
        mItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Once the image header row has scrolled off (firstVisibleItem is 1 or more), the
            // activity-level button bar lLayout is shown in its place; scrolling back to the top
            // hides it again.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem >= 1) {//用于隐藏和显示头部按钮
                    lLayout.setVisibility(View.VISIBLE);
                } else {
                    lLayout.setVisibility(View.GONE);
                }
            }
        });
        btnPallAll.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        cb.setOnClickListener(this);

        btnPallAll2.setOnClickListener(this);
        btnDownload2.setOnClickListener(this);
        btnManager2.setOnClickListener(this);
        cb2.setOnClickListener(this);

        initData();
    }

    /**
     * Resets the paging state and starts the download pool before the first page is requested. The
     * album image is scheduled 200 ms later, after the header views exist. The list id is parsed
     * after the request starts, and Long.parseLong throws if the "list_id" extra is missing or not
     * numeric.
     */
    public void initData() {
        manager = (NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE);
        setTitle(0, getIntent().getStringExtra("list_name"));
        mSongList.clear();
        mIsDownloading = false;
        mNotPage = true;
        mIsEof = false;
        mAlbumIconUrl = getIntent().getStringExtra("list_url");
        this.mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        if (mAlbumIconUrl != null) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_DOWNLOAD_BMP, 200l);
        }
        this.gotoDownloadOnePage();
        id = Long.parseLong(getIntent().getStringExtra("list_id"));
        favor();
    }

    /**
     * Both favourite buttons get the same label: "cancel favour" when the list is already a
     * favourite, otherwise "add favour".
     */
    private void favor() {
        // 2: 歌单收藏类型
        isFavor = IHTUserMng.getInstance().isFavorMedia(2, id);
        btnDownload.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
        btnDownload2.setText(!isFavor ? R.string.add_favor : R.string.cancel_favor);
    }

    /**
     * 获取下页数据
     *
     * @return boolean 开始获取时返回true
     */
    private boolean gotoDownloadOnePage() {
        boolean result = false;
        if (!mIsEof && mDnldThread != null && !mIsDownloading) {
            mIsDownloading = true;
            showWaitDialog();
            // The URL comes from ActivityMyMusicMenu.ids, not from this activity's id field.
            x.http().get(new RequestParams(getCurDownloadUrl()), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The JSON body is parsed by SongsBean and its list is appended to the
                    // existing songs; this path never sets mIsEof.
                    SongsBean bean = new SongsBean(result);
                    mSongList.addAll(bean.list);
                    mItemListAdapter.notifyDataSetChanged();
                    mIsDownloading = false;
                    hideWaitDialog();
                }

                // On error only the busy flag and the indicators are reset, so a later call can
                // try again.
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    mIsDownloading = false;
                    hideWaitDialog();
                }

                @Override
                public void onCancelled(CancelledException cex) {
                }

                @Override
                public void onFinished() {
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * With mCurPageNum at 0 this shows mWaitProgressDownloadMore, otherwise mWaitProgressInit;
     * each visibility is set only when it differs from the current one.
     */
    private void showWaitDialog() {
        if (mCurPageNum == 0) {
            if (mWaitProgressDownloadMore.getVisibility() != View.VISIBLE) {
                mWaitProgressDownloadMore.setVisibility(View.VISIBLE);
            }
        } else {
            if (mWaitProgressInit.getVisibility() != View.VISIBLE) {
                mWaitProgressInit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides both indicators whichever one was shown.
     */
    private void hideWaitDialog() {
        if (mWaitProgressDownloadMore.getVisibility() != View.GONE) {
            mWaitProgressDownloadMore.setVisibility(View.GONE);
        }
        if (mWaitProgressInit.getVisibility() != View.GONE) {
            mWaitProgressInit.setVisibility(View.GONE);
        }
    }

    private String getCurDownloadUrl() {
        return ApiUtils.getApiSongInfo(ActivityMyMusicMenu.ids);
    }

    /**
     * Returns false without asking IHTUserMng when the id is zero or negative or the type is -1.
     */
    private boolean isFavor(int type, long id) {
        if (id <= 0 || type == -1) {
            return false;
        }
        return IHTUserMng.getInstance().isFavorMedia(type, id);
    }

    /**
     * Passes a downloaded bitmap and its row position to mHandler as MESSAGE_VIEWHOLDER_RESETBMP;
     * when there is no handler it recycles the bitmap right away.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {
        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if (mHandler != null) {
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
     * Runs on the thread that created the activity, so every branch below can touch views and the
     * song list directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CONTINUE_DOWNLOAD:
                    gotoDownloadOnePage();
                    break;
                case MESSAGE_DELAY_DOWNLOAD_BMP:
                    if (mAlbumIconUrl != null) {
                        // The album ImageView is taken as the first child of the image header row,
                        // so that layout must keep the image at index 0.
                        final ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
                        x.image().bind(iv, mAlbumIconUrl, options, new org.xutils.common.Callback.CommonCallback<Drawable>() {
                            @Override
                            public void onSuccess(Drawable result) {
                                // Assumes xUtils delivers a BitmapDrawable; the bitmap is then
                                // handed to BitmapUtils.setBitmap for display.
                                Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
                                BitmapUtils.setBitmap(mActivity, iv, bitmap);
                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                            }

                            @Override
                            public void onCancelled(CancelledException cex) {
                            }

                            @Override
                            public void onFinished() {
                            }
                        });
                    }
                    break;
                case MESSAGE_FAVOR_STAT_CHANGED:
                    mItemListAdapter.notifyDataSetChanged();
                    break;
                // Creates the play helper lazily, on first use. When the device is valid the
                // helper's dialog is shown; otherwise START_PLAY is posted directly with arg1 set
                // to 0.
                case MESSAGE_PREPARE_PLAY_SONG:
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MyMusicMenuDetailActivity.MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                // isPlaySelect picks the source: the checked songs in playList, starting at index
                // 0, or the whole list, starting at mCurPosition. arg1 is passed through
                // unchanged.
                case MESSAGE_START_PLAY:
                    if (isPlaySelect) {
                        mPlayUtil.playSong(playList, 0, msg.arg1, mIsPlayAll);
                    } else {
                        mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                    }
                    break;
                case 1: // 媒体列表获取结果
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:
                            String txtJson = (String) msg.obj;
                            List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
                            MusicParser.parseSongList(txtJson, songList);
                            // Any page with fewer than PAGE_SIZE songs ends the paging, including
                            // an empty page; the songs are appended only when there are some.
                            if (songList.size() < PAGE_SIZE) { //除第一页以外其它每次统一获取PAGE_SIZE个歌曲
                                mIsEof = true;
                            }
                            if (songList.size() > 0) {
                                mSongList.addAll(songList);
                            }
                            mItemListAdapter.notifyDataSetChanged();
                            mIsDownloading = false;
                            hideWaitDialog();
                            break;
                        // A failed download also sets mIsEof, so no retry is made from this path.
                        case XDnldThreadPool.DOWNLOAD_FAILED:
                            mIsEof = true;
                            mItemListAdapter.notifyDataSetChanged();
                            mIsDownloading = false;
                            hideWaitDialog();
                            break;
                    }
                    break;
                // Posted by updateFavor after the favourite list has been fetched again, so
                // favor() re-reads the state and relabels the buttons.
                case 26214: // 收藏列表已刷新
                    favor();
                    break;
            }
        }
    };

    /**
     * 列表视图适配器
     */
    private class MediaListViewAdapter extends BaseAdapter {
        /**
         * Row views in normal mode, with one row per entry of mSongList.
         */
        private LayoutInflater mInflater;

        public MediaListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.local_song_list_item, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.textViewDesc = (TextView) convertView.findViewById(R.id.tv_song_infro);
                holder.btnMore = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                holder.btnMore.setOnClickListener(new OnMoreButtonClickListener());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MusicSongInfo songInfo = mSongList.get(position);
            holder.textView.setText(songInfo.name);
            // The singer line is set only when mAlbumType is not 3.
            if (mAlbumType != 3) {
                holder.textViewDesc.setText(songInfo.singer);
            }
            holder.btnMore.setTag(position);

            // When the last song row is bound and paging is allowed, the page counter rises and a
            // load is scheduled 200 ms later; any pending load is removed first, so repeated binds
            // of the last row cause only one request.
            if (!mNotPage && !mIsEof && !mIsDownloading && position >= mSongList.size() - 1) {
                mCurPageNum++;
                mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200L);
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
     * Stores the tapped row's index, read from the button tag set in getView, as mCurPosition
     * before opening the popup.
     */
    private class OnMoreButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            mCurPosition = (Integer) v.getTag();
            showWindow();
        }
    }

    /**
     * Index into mSongList of the song that single play, share, favour and the popup title act on.
     */
    private int mCurPosition;
    private PlayOrFavorWindow moreWindow;

    /**
     * Creates the popup once and reuses it, setting its title to the current song's name each time
     * before showing it at the bottom of R.id.main.
     */
    public void showWindow() {
        if (moreWindow == null) {
            moreWindow = new PlayOrFavorWindow(mActivity, itemsOnClick);
        }
        moreWindow.setTitle(mSongList.get(mCurPosition).name);
        moreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Each popup action clears the play-all and play-selected flags as needed, and the popup is
     * dismissed after any choice, including an unknown id.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_play:
                    mIsPlayAll = false;
                    isPlaySelect = false;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;
                case R.id.tv_download://  下载
                    download(mSongList.get(mCurPosition));
                    break;
                case R.id.tv_share:
                    share();
                    break;
                case R.id.tv_favor:
                    addFavor();
                    break;
                default:
                    break;
            }
            moreWindow.dismiss();
        }
    };

    /**
     * 更新歌单收藏状态
     */
    private void updateFavor() {
        IHTAPIBase base = null;
        if (isFavor) {
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(2, id);
            base = new IHTAPIUserFavorRemove(mActivity, info.favorId);
        } else {
            base = new IHTAPIUserFavorAdd(mActivity, 2, id, getIntent().getStringExtra("list_name"), mAlbumIconUrl, -1, null);
        }
        base.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if (isFavor) {
                    ToastSNS.show(mActivity, R.string.delete_success);
                } else {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                }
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
        });
        base.startSearch();
    }
    private ShareWindow shareWindow;

    /**
     * Creates the share window once and reuses it. The shared URL is the song's first resource
     * URL, or an empty string when the song has none.
     */
    protected void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        MusicSongInfo info = mSongList.get(mCurPosition);
        String url = info.reses.size() == 0 ? "" : info.reses.get(0).url;
        shareWindow.setShareContent(url, info.name, info.posters, 5);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void download(MusicSongInfo info) {
    }

    private NotificationManager manager;

    private int notificationId;
    private boolean isManager;

    private void createNotification(Notification notification, String name) {
    }

    /**
     * 收藏当前歌曲
     */
    protected void addFavor() {
        // 1: 歌曲收藏类型
        boolean isfavor = IHTUserMng.getInstance().isFavorMedia(1, mSongList.get(mCurPosition).id);
        if (isfavor) {
            ToastSNS.show(mActivity, mSongList.get(mCurPosition).name + getString(R.string.isExist));
            return;
        }
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, mSongList.get(mCurPosition).id, mSongList.get(mCurPosition).name, mSongList.get(mCurPosition).posters, -1, null);
        add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                ToastSNS.show(mActivity, R.string.add_favor_success);
                IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                get.startSearch();
            }
        });
        add.startSearch();
    }

    /**
     * Chooses which list START_PLAY plays: true for playList, false for mSongList.
     */
    private boolean isPlaySelect;

    /**
     * 播放选中的歌曲
     */
    private void play() {
        mIsPlayAll = true;
        isPlaySelect = true;
        if (playList == null) {
            playList = new ArrayList<>();
        }
        playList.clear();
        for (Map.Entry<Integer, Boolean> entry : adapter.map.entrySet()) {
            if (entry.getValue()) {
                playList.add(mSongList.get(entry.getKey()));
            }
        }
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }

    /**
     * Created on the first entry into management mode and kept afterwards; its map is cleared
     * whenever the mode is left.
     */
    private ManagerAdapter adapter;

    /**
     * 点击管理
     */
    private void manager() {
        if (!isManager) {
            isManager = true;
            if (adapter == null) {
                adapter = new ManagerAdapter();
            }
            btnManager.setText(R.string.cancel);
            btnPallAll.setVisibility(View.GONE);
            btnDownload.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            btnManager2.setText(R.string.cancel);
            btnPallAll2.setVisibility(View.GONE);
            btnDownload2.setVisibility(View.GONE);
            cb2.setVisibility(View.VISIBLE);
            mItemListView.setAdapter(adapter);
            tvSelectNum.setVisibility(View.VISIBLE);
            tvSelectNum2.setVisibility(View.VISIBLE);
            showManagerWindow();
            setSelectNum();
        } else {
            cb.setChecked(false);
            cb2.setChecked(false);
            adapter.map.clear();
            isManager = false;
            btnManager.setText(R.string.Management);
            btnPallAll.setVisibility(View.VISIBLE);
            btnDownload.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);
            btnManager2.setText(R.string.Management);
            btnPallAll2.setVisibility(View.VISIBLE);
            btnDownload2.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.GONE);
            mItemListView.setAdapter(mItemListAdapter);
            tvSelectNum.setVisibility(View.GONE);
            tvSelectNum2.setVisibility(View.GONE);
            managerWindow.dismiss();
        }
    }

    /**
     * Counts only entries whose value is true; for example, {0:true, 2:false, 5:true} shows 2.
     * Play in the manager window is enabled only when the count is above 0.
     */
    private void setSelectNum() {
        int count = 0;
        for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
            if (e.getValue()) {
                count++;
            }
        }
        tvSelectNum.setText(getString(R.string.selected) + count);
        tvSelectNum2.setText(getString(R.string.selected) + count);
        if (managerWindow != null) {
            if (count == 0) {
                managerWindow.setPlayEnable(false);
            } else {
                managerWindow.setPlayEnable(true);
            }
        }
    }


    /**
     * Bottom window shown in management mode; it offers play-selected and delete.
     */
    public ManagerWindow managerWindow;

    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new ManagerWindow(mActivity, listener);
        }
        managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // play() must run before manager(), because leaving management mode clears the
                // selection map that play() reads.
                case R.id.btn_play:
                    play();
                    manager();
                    break;
                case R.id.btn_delete:
                    delete();
                    break;
                default:
                    break;
            }
        }
    };

    private List<MusicSongInfo> playList;

    private void returnMain() {
    }

    protected void delete() {
        List<String> infos = new ArrayList<>();
        final List<Integer> indexs = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> entry : adapter.map.entrySet()) {
            if (entry.getValue()) {
                indexs.add(entry.getKey());
            }
        }
        for (int i = 0; i < mSongList.size(); i++) {
            infos.add(mSongList.get(i).id + "");
        }
        for (int i = indexs.size() - 1; i >= 0; i--) {
            infos.remove(indexs.get(i).intValue());
        }
        // An unchanged size means nothing was checked, so the user is asked to select songs and no
        // request is sent.
        if (infos.size() == mSongList.size()) {//判断用户是否未选择任何数据;
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            // The list id is turned into an int through its string form, so an id outside the int
            // range makes Integer.parseInt throw.
            IHTAPIUserGet get = new IHTAPIUserGet(mActivity, ApiUtils.getUserSonglistAdd(Integer.parseInt(id + ""), infos));
            get.setOnCallBackInMain(new IHTAPIUserGet.OnCallBackInMain() {
                @Override
                public void onBack(String value) {
                    List<MusicSongInfo> songInfos = new ArrayList<>();
                    // On success the same indexes are removed from mSongList, again from the end
                    // backwards. The selection is then cleared, the count is reset and the user's
                    // song lists are fetched again.
                    for (int i = indexs.size() - 1; i >= 0; i--) {
                        mSongList.remove(indexs.get(i).intValue());
                    }
                    adapter.map.clear();
                    adapter.notifyDataSetChanged();
                    setSelectNum();
                    ToastSNS.show(mActivity, R.string.delete_success);

                    IHTAPIUserSongMenuGet get = new IHTAPIUserSongMenuGet(mActivity);
                    get.startSearch();
                }
            });
            get.startSearch();
        }
    }

    /**
     * Checkbox rows for management mode; map records by list index whether a row is checked, and
     * an index with no entry counts as unchecked.
     */
    private class ManagerAdapter extends BaseAdapter {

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
            ViewHolder holder = null;
            if (convertView != null) {// 可以复用
                holder = (ManagerAdapter.ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
            }

            // The checkbox state comes only from map, so recycled rows never keep a stale check.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
            holder.tvName.setText(mSongList.get(position).name);
            holder.tvSinger.setText(mSongList.get(position).singer);

            return convertView;
        }

        private class ViewHolder {
            CheckBox cb;
            TextView tvName;
            TextView tvSinger;
        }
    }

    /**
     * Each activity-level control and its header twin share a case. btn_download and
     * btn_cancle_favor2 toggle the list favourite, and play-all plays either the whole list or, in
     * management mode, only the checked songs.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download:
            case R.id.btn_cancle_favor2:
                updateFavor();
                break;
            case R.id.cb:
            case R.id.cb2:
                select(v);
                break;
            case R.id.btn_play_all:
            case R.id.btn_play_all2:
                if (!isManager) {
                    mIsPlayAll = true;
                    isPlaySelect = false;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    return;
                }
                play();
                break;
            case R.id.btn_manager:
            case R.id.btn_manager2:
                manager();
                break;
            case R.id.ibtn_return:
                returnMain();
                break;
            case R.id.tv_back2where:
                returnMain();
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors the clicked checkbox onto both select-all boxes. Checking marks every index
     * currently in mSongList; unchecking clears the whole map.
     */
    private void select(View v) {
        CheckBox cb = (CheckBox) v;

        this.cb.setChecked(cb.isChecked());
        cb2.setChecked(cb.isChecked());

        if (cb.isChecked()) {
            for (int i = 0; i < mSongList.size(); i++) {
                adapter.map.put(i, true);
            }
        } else {
            adapter.map.clear();
        }
        setSelectNum();

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 2) {
            return;
        }
        position -= 2;
        if (!isManager) {
            mCurPosition = position;
            mIsPlayAll = false;
            isPlaySelect = false;
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            return;
        } else {
            adapter.map.put(position, adapter.map.containsKey(position) ? !adapter.map.get(position) : true);
            setSelectNum();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResoucre();
    }

    /**
     * Nulling the pool makes any later gotoDownloadOnePage call a no-op, and nulling the manager
     * window makes the next entry into management mode create a new one.
     */
    public void releaseResoucre() {
        if (mPlayUtil != null) {
            mPlayUtil.releaseRes();
        }
        if (mDnldThread != null) {
            mDnldThread.stopTask();
            mDnldThread = null;
        }

        if (managerWindow != null) {
            managerWindow.dismiss();
            managerWindow = null;
        }
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }
}
