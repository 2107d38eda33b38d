/*
 * Shows a paged list of radio stations and lets the user play, favorite or share one. Requests go
 * to an XDnldThreadPool with mHandler as the reply target. The handler appends each page, and
 * binding the last row schedules the next page. For local radio, a one-shot AMap location fix
 * first picks the province code, with a 5-second timeout. Playback, favorite results and the
 * location timeout all come back as messages on mHandler, so mCurPosition and info must be set
 * before those messages are sent.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.CityCodeUtils;
import com.ixbelia.soundbox.utils.LocalSongPlayWindow;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Besides the row list, the activity registers itself as the click listener of the status text,
 * which retries the location lookup.
 */
public class RadioListActivity extends HTBaseActivity implements View.OnClickListener{
    private LocalSongPlayWindow playWindow;
    private TextView tvStatus;
    private ProgressBar progress;

    public static final int LOCAL_RADIO = 0;
    public static final int COUNTRY_RADIO = 1;
    public static final int PROVINCE_RADIO = 2;
    public static final int NET_RADIO = 3;
    private final int MESSAGE_PLAY_COLLECT_FAILED = 518;
    private static final int MESSAGE_LOCATION_TIMEOUT = 519;
    private static final int PAGE_SIZE = 20;
    protected static final int MESSAGE_CONTINUE_DOWNLOAD = 0x100;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x105;
    protected static final int MESSAG_UPDATE_FAVOR = 0x208;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x106;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x107;
    protected static final int MESSAGE_START_PLAY = 0x108;

    public static final int[] PAGER_CONTENT_BASE_RADIO = {1, 2, 3, 4, 5};

    /**
     * Overwritten in onCreate from the intent, and switched to PROVINCE_RADIO once a location fix
     * arrives. The value 4 (PAGER_CONTENT_BASE_RADIO[4] - 1) selects ranking mode.
     */
    private int radioType = COUNTRY_RADIO;
    /**
     * Zero-based page index. getView advances it and goDownOnePage sends it with each request, and
     * in ranking mode it also sets the requested size.
     */
    private int mCurPageNum = 0;
    private String mProvinceCode = null;
    private boolean mIsEof = false;
    /**
     * Set while a request is in flight, so that goDownOnePage and the scroll trigger in getView do
     * not send a second one.
     */
    private boolean isDownloading = false;

    private XDnldThreadPool mDnldThread;           //线程池
    private PictureDownload mPicDownload;          //图片下载对象

    private RadioAdapter mAdpater;
    private List<DisplayDevice> mDispDevicesList;
    private XmlyRadioInfo info;
    private List<XmlyRadioInfo> mRadioInfo;
    protected MusicPlayUtils mPlayUtil;
    private NotificationManager manager;
    private int notificationId = 0;

    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    private RelativeLayout rlPlay;
    private Activity mActivity = this;
    private PlayOrFavorWindow window;
    /**
     * Index into mRadioInfo of the station last tapped or edited, read when MESSAGE_START_PLAY
     * runs.
     */
    private int mCurPosition;
    private boolean mIsPlayAll;
    private ShareWindow shareWindow;
    /**
     * Favorite state captured in showWindow. It decides whether the favor button removes or adds,
     * and which toast MESSAG_UPDATE_FAVOR shows.
     */
    private boolean isFavor;

    private static final int MESSAGE_FAVOR_STAT_CHANGED2 = 0x306;
    /**
     * Runs on the main thread and serializes the page loading, playback, favorite and location
     * events, so the shared fields above are only changed here or in UI callbacks.
     */
    private Handler mHandler = new Handler(){
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS: // list data received
                            // Cleared before parsing so a later scroll can request the next page.
                            isDownloading = false;
                            String txt_json = (String) msg.obj;
                            List<XmlyRadioInfo> info = new ArrayList<XmlyRadioInfo>();
                            // Ranking mode refetches the whole list at a larger size each time.
                            // The existing rows are dropped first and replaced by the full reply,
                            // whereas other modes append one page.
                            if (radioType != PAGER_CONTENT_BASE_RADIO[4] - 1) {
                                //非排行榜
                                MusicParser.parseXmlyRadioList(txt_json, info);
                            } else {
                                //排行榜
                                mRadioInfo.clear();
                                MusicParser.parseXmlyRadioRank(txt_json, info);
                            }
                            // A reply shorter than PAGE_SIZE (in ranking mode, shorter than the
                            // requested size) marks the end. After that,
                            // goDownOnePage and the scroll trigger in getView stop asking for
                            // pages. An empty reply also sets the end flag and leaves the list
                            // unchanged.
                            int expectedSize = (radioType != PAGER_CONTENT_BASE_RADIO[4] - 1)
                                    ? PAGE_SIZE : (mCurPageNum + 1) * PAGE_SIZE;
                            // For example, at mCurPageNum 2 in ranking mode the request asked for
                            // 60 rows, so a 45-row reply sets mIsEof.
                            if (info.size() < expectedSize)
                                mIsEof = true;
                            if (info.size() > 0)
                                mRadioInfo.addAll(info);

                            // Rebinding rows calls getView again, and binding the last row may
                            // schedule the following page.
                            mAdpater.notifyDataSetChanged();
                            break;
                        case XDnldThreadPool.DOWNLOAD_FAILED: // no more data
                            // Setting the end flag here stops both paging paths from asking again.
                            mIsEof = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case MESSAGE_CONTINUE_DOWNLOAD:
                    goDownOnePage();
                    break;
                case MESSAGE_PREPARE_PLAY_SONG:
                    // Created lazily and given mHandler with MESSAGE_START_PLAY, the code this
                    // handler answers to start playback.
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    // The popup's play button sends arg1 8 and a row tap sends 0, so only the
                    // popup path turns on the device list.
                    if (msg.arg1 == 8)
                        mPlayUtil.setShowDevList(true);
                    if (mPlayUtil.isDeviceValid())
                        mPlayUtil.showPlayDialog();
                    else {
                        // With no valid device, playback starts directly with arg1 0 instead of
                        // going through the play dialog.
                        Message mg = mHandler.obtainMessage();
                        mg.arg1 = 0;
                        mg.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(mg);
                    }
                    break;
                case MESSAGE_PLAY_COLLECT_FAILED:
                    ToastSNS.show(mActivity, mActivity.getResources().getString(R.string.add_favor_failed));
                    break;
                case MESSAGE_LOCATION_TIMEOUT:
                    showTimeOut();
                    break;
                case MESSAGE_START_PLAY:
                    // Wraps the selected station as a one-item song list starting at index 0.
                    // mIsPlayAll is set to false only by the popup play button, and a row tap
                    // leaves it as it was.
                    XmlyRadioInfo info = mRadioInfo.get(mCurPosition);
                    MusicSongInfo songinfo = new MusicSongInfo();
                    info.toMusicSongInfo(songinfo);
                    List<MusicSongInfo> mSongList = new ArrayList<MusicSongInfo>();
                    mSongList.add(songinfo);

                    mPlayUtil.playSong(mSongList, 0, msg.arg1, mIsPlayAll);
                    break;
                case MESSAG_UPDATE_FAVOR:
                    // Because isFavor still holds the state from before the action, false means an
                    // add just finished. The favorite list is then refetched.
                    if(!isFavor) {
                        ToastSNS.show(mActivity, R.string.add_favor_success);
                    }else{
                        ToastSNS.show(mActivity, R.string.delete_success);
                    }
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.startSearch();
                    break;
                case MESSAGE_FAVOR_STAT_CHANGED2:
                    // A toast appears only when the sender attaches a string. updateFavorList
                    // sends this code as an empty message.
                    if (msg.obj != null) {
                        ToastSNS.show(mActivity, (String) msg.obj, Gravity.BOTTOM);
                    }
                    break;
            }
        }
    };

    /**
     * On a fix, the province name is mapped to a code and the mode becomes PROVINCE_RADIO. The
     * pending timeout is then cancelled and the first page is requested through the handler.
     */
    private AMapLocationListener myListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.i("123", "location"+location.getProvince());
            hideWaitingDailog();
            radioType = PROVINCE_RADIO;
            mProvinceCode = CityCodeUtils.getCityCode(location.getProvince());
            mHandler.removeMessages(MESSAGE_LOCATION_TIMEOUT);
            mHandler.sendEmptyMessage(MESSAGE_CONTINUE_DOWNLOAD);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 is the first level offering FLAG_TRANSLUCENT_STATUS, so older devices keep the
        // normal status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_radio_list);
        // The default is -1 when the extra is missing, which matches no mode constant and is not
        // ranking, so the list API receives it as given.
        radioType = getIntent().getIntExtra("radio_type",-1);
        mProvinceCode = getIntent().getStringExtra("province_code");
        setTitle(0,getIntent().getStringExtra("province_name"));
        ListView lvRadio = (ListView) findViewById(R.id.lv_simple);
        rlPlay = (RelativeLayout)findViewById(R.id.rl_waitting);
        tvStatus = (TextView)findViewById(R.id.tv_status);
        tvStatus.setOnClickListener(this);
        progress = (ProgressBar)findViewById(R.id.pb_waitting);
        lvRadio.setOnItemClickListener(new RadioClickListener());
        mRadioInfo = new ArrayList<XmlyRadioInfo>();
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        mPicDownload = new PictureDownload(3);
        mPicDownload.setOnPictureDownloadListener(new OnRaidoPictureDownload());
        // Image binding in getView goes through x.image(), and this downloader's listener only
        // forwards bitmaps to mHandler.
        mPicDownload.delayExec(200);
        mAdpater = new RadioAdapter();
        lvRadio.setAdapter(mAdpater);

        // Called last, because loading needs the adapter, the thread pool and the views set up
        // above.
        initData();
    }

    /**
     * Resets paging before the first load. Local radio must wait for a province from the location
     * fix, while every other mode fetches page 0 at once.
     */
    public void initData(){
        manager = (NotificationManager) mActivity.getSystemService(NOTIFICATION_SERVICE);
        mCurPageNum = 0;
        mIsEof = false;
        if(radioType == LOCAL_RADIO){
            mLocationClient = new AMapLocationClient(mActivity);
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // Address lookup is needed because onLocationChanged reads the province name. A
            // once-only fix means the listener normally runs a single time per start.
            mLocationOption.setNeedAddress(true);
            mLocationOption.setOnceLocation(true);
            mLocationOption.setWifiActiveScan(true);
            mLocationOption.setMockEnable(false);
            mLocationClient.setLocationOption(mLocationOption);
            mLocationClient.startLocation();
            mLocationClient.setLocationListener(myListener);
            // If no fix arrives within 5 seconds, showTimeOut swaps the spinner for a tappable
            // error text.
            mHandler.sendEmptyMessageDelayed(MESSAGE_LOCATION_TIMEOUT, 5000);
            showWaitDailog();
        }else{
            goDownOnePage();
        }
    }

    private void showWaitDailog(){
        rlPlay.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.waiting);
        tvStatus.setClickable(false);
    }

    /**
     * Making the status text clickable enables the retry in onClick.
     */
    private void showTimeOut(){
        rlPlay.setVisibility(View.VISIBLE);
        progress.setVisibility(View.INVISIBLE);
        tvStatus.setText(R.string.net_error);
        tvStatus.setClickable(true);
    }

    private void hideWaitingDailog(){
        rlPlay.setVisibility(View.GONE);
    }

    private void goDownOnePage() {
        // All three guards must pass: not at the end, the pool still exists (it is nulled in
        // onDestroy), and no request is in flight.
        if (mIsEof == false && mDnldThread != null && isDownloading == false) {
            isDownloading = true;
            if (radioType != PAGER_CONTENT_BASE_RADIO[4] - 1) {
                //非排行榜
                mDnldThread.addDownloadTask(mHandler, ApiUtils.getXmlyRadioListApi(radioType, mProvinceCode, mCurPageNum), mCurPageNum, 1);
            } else {
                // Ranking asks for every row up to the current page, for example page 1 gives a
                // size of 40.
                LogUtils.d(RadioListActivity.class, "go down one page size:" + ((mCurPageNum + 1) * PAGE_SIZE));
                //排行榜
                mDnldThread.addDownloadTask(mHandler, ApiUtils.getXmlyRadioRankRadioApi(((mCurPageNum + 1) * PAGE_SIZE)), mCurPageNum, 1);
            }
        }
    }

    /**
     * Rebuilds the device list in place, so existing references to mDispDevicesList see the new
     * contents.
     */
    private void refreshDevice() {
        if (mDispDevicesList == null) {
            mDispDevicesList = new ArrayList<DisplayDevice>();
        } else {
            mDispDevicesList.clear();
        }
        mDispDevicesList.addAll(DisplayDevice.getDisplayDevices());
    }

    class OnRaidoPictureDownload implements PictureDownload.OnPictureDownloadListener {

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            // After onDestroy the handler is null and nobody can show the bitmap, so its memory is
            // released at once.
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
     * 编辑按钮监听器
     */
    class OnSingleEditClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // The tag holds the row index that getView stored on this button when the row was last
            // bound.
            mCurPosition = ((Integer) v.getTag()).intValue();
            info = mRadioInfo.get(mCurPosition);
            showWindow();
        }
    }

    class RadioClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the index is stored here. The station is read later when MESSAGE_START_PLAY
            // runs.
            mCurPosition = position;
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
        }
    }

    class ViewHolder{
        int position = -1;                       //记录固定到该viewHolder的位置，用于匹配异步图片下载
        ImageButton singleEdit;                  //编辑
        ImageView radioImg;
        TextView  radioName;
    }

    class RadioAdapter extends BaseAdapter {
        /**
         * Keeps every holder created by getView. Each one is also attached to its recycled view as
         * a tag.
         */
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
        private ViewHolder holder;
        private ImageOptions options;

        public RadioAdapter() {
            options = new ImageOptions
                    .Builder()
                    .setLoadingDrawableId(R.drawable.icon_no_pic)
                    .setFailureDrawableId(R.drawable.icon_no_pic)
                    .build();
        }

        @Override
        public int getCount() {
            return mRadioInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mRadioInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call, but when a view is recycled it is replaced by
            // the tag holder, so only new views keep it.
            holder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.favor_img_list_item, null);
                holder.radioImg = ((ImageView) convertView.findViewById(R.id.iv_song_img));
                holder.radioName = ((TextView) convertView.findViewById(R.id.tv_song_name));
                holder.singleEdit = ((ImageButton) convertView.findViewById(R.id.ibtn_single_edit));
                holder.singleEdit.setOnClickListener(new OnSingleEditClick());
                convertView.setTag(holder);
                mViewHolders.add(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.position = position;
            holder.singleEdit.setTag(Integer.valueOf(position));
            XmlyRadioInfo info = mRadioInfo.get(position);

            String coverUrl = info.getlargeCoverUrl();
            x.image().bind(holder.radioImg,coverUrl,options);
            holder.radioName.setText(mRadioInfo.get(position).getName());
            // Binding the last row starts the next page, debounced by 200 ms. The page number
            // advances only when no continue message is pending. For example, with 20 rows,
            // binding row 19 sets page 1, and binding it again within 200 ms reposts the message
            // without moving to page 2.
            if (mIsEof == false && isDownloading == false && position >= mRadioInfo.size() - 1) {
                //获取下一页
                if (!mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD))
                    mCurPageNum++;
                mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
            } else {
                LogUtils.d(RadioListActivity.class, "not reach bottom yet");
            }
            return convertView;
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

    private void showWindow(){
        if(window == null){
            window = new PlayOrFavorWindow(mActivity ,itemsOnClick);
            window.setHideDownload(true);
        }
        // Long.parseLong throws NumberFormatException if the station ID is not numeric.
        window.setTitle(info.getName());
        isFavor = IHTUserMng.getInstance().isFavorMedia(4,
                Long.parseLong(info.getID()));
        window.setFavor(isFavor);
        // The popup is anchored to the bottom of the view with id main.
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Every branch falls through to dismiss, so the popup closes after any choice.
            switch(v.getId()){
                case R.id.tv_play:
                    mIsPlayAll = false;

                    Message msg = mHandler.obtainMessage();
                    msg.arg1 = 8;
                    msg.what = MESSAGE_PREPARE_PLAY_SONG;
                    mHandler.sendMessage(msg);
                    break;
                case R.id.tv_favor://收藏
                    if(isFavor){
                        startRemoveFavor();
                    }else{
                        startAddFavor();
                    }
                    break;
                case R.id.tv_download:
                    download(info);
                    break;
                case R.id.tv_share:
                    share();
                    break;
                default:
                    break;
            }
            window.dismiss();
        }
    };

    private void download(XmlyRadioInfo info){
    }

    protected void startRemoveFavor() {
        // Looks up the stored favorite record with the same type and ID that showWindow used, to
        // get the favorId the remove call needs.
        MusicFavorInfo info = IHTUserMng.getInstance().findFavor(4, Long.parseLong(this.info.getID()));
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity,info.favorId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // The update message is sent whenever the call ends, and success is not checked on
                // this path.
                mHandler.sendEmptyMessage(MESSAG_UPDATE_FAVOR);
            }
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        remove.startSearch();
    }

    private void createNotification(Notification notification, String name) {
    }

    private void share(){
        if(shareWindow == null){
            shareWindow = new ShareWindow(mActivity);
        }
        shareWindow.setShareContent(info.getPlayUrl(XmlyTrackInfo.PLAY_URL_TYPE_64),info.getName(),info.getSmallCoverUrl(),5);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL ,0, 0);
    }

    private void startAddFavor() {
        MusicSongInfo mSongInfo = new MusicSongInfo();
        // Converting to MusicSongInfo supplies the type, ID, name and posters that the add request
        // needs.
        info.toMusicSongInfo(mSongInfo);
        IHTAPIUserFavorAdd favorAdd = new IHTAPIUserFavorAdd(mActivity, mSongInfo.type, mSongInfo.id,
                mSongInfo.name, mSongInfo.posters, -1, null);
        favorAdd.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // On success the handler shows a toast and refreshes favorites, and on failure it
                // shows the failed toast.
                if (searcher.isSuccess()) {
                    mHandler.sendEmptyMessage(MESSAG_UPDATE_FAVOR);
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_PLAY_COLLECT_FAILED);
                }
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        favorAdd.startSearch();
    }

    private void updateFavorList() {
        IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(mActivity); //更新收藏列表
        favorGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // The null check covers replies that arrive after onDestroy has cleared mHandler.
                if (searcher.isSuccess() && mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED2);
                }
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        favorGet.startSearch();
    }

    public void setBackgroundGray(boolean isGray) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        if (isGray) {
            // An alpha of 0.7 dims the whole activity window, and 1 restores it.
            lp.alpha = 0.7f;
        } else {
            lp.alpha = 1f;
        }
        mActivity.getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // mLocationClient exists only in local-radio mode, so taps on the status text do nothing
        // in other modes. A retry rearms the 5-second timeout and shows the spinner again.
        if(mLocationClient != null){
            mLocationClient.startAssistantLocation();
            mHandler.sendEmptyMessageDelayed(MESSAGE_LOCATION_TIMEOUT, 5000);

            showWaitDailog();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPicDownload != null) {
            mPicDownload.release();
            mPicDownload = null;
        }

        if (mDnldThread != null) {
            mDnldThread.cleanTasks();
            mDnldThread = null;
        }

        if (mHandler != null) {
            // Dropping every pending message stops a delayed page load or location timeout from
            // running after teardown. Nulling the handler lets the picture and favorite-list
            // callbacks detect that the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if(mPlayUtil != null){
            mPlayUtil.releaseRes();
        }
    }
}
