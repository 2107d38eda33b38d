/*
 * Builds a music recommendation screen and hands chosen songs to the player. onCreate starts an
 * XDnldThreadPool and asks it for the recommendation JSON. The result comes back to mHandler as
 * message 1 and goes through refreshUI into mRecommendList. refreshRecomendPager then lays that
 * list out as an auto-rotating top pager, grid sections in the middle and a short list at the
 * bottom. A click on an entry either fetches song info and plays it (downloadMusic, then
 * MESSAGE_PREPARE_PLAY_SONG, then MESSAGE_START_PLAY) or opens a detail screen. mHandler is the
 * hub for all async results and player messages, and it is set to null in onDestroy so that late
 * callbacks stop posting.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MediaRecommendInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.player.PlayerStatus;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.MusicRoomListWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MusicRoomActivity extends HTBaseActivity {

    private ViewPager vpMusicPager;
    private LinearLayout circleIndicator;
    private LinearLayout llRecommend;
    private TopPagerAdapter mAdapter;

    /**
     * One inflated page per item of the first recommendation section, rebuilt by setTopViewPager.
     * Its indices line up with the field item and with the indicator dots.
     */
    private List<View> mTopPagerList;
    /**
     * Holds one adapter per middle section. It is cleared together with llRecommend on every
     * refresh, so it only ever describes the current layout.
     */
    private List<RecommendItemAdapter> mItemAdapter;
    private List<MediaRecommendInfo> mRecommendList;
    private List<ButtomViewHolder> mButtomHolders;
    private XDnldThreadPool mDnldThread;
    protected MusicPlayUtils mPlayUtil;

    /**
     * Songs passed to MusicPlayUtils.playSong. downloadMusic and the SONG_INDEX download result
     * both replace its contents with a single song.
     */
    private List<MusicSongInfo> mSongList;
    private String mSongId;
    private boolean mIsPlayAll;

    private ImageOptions options;
    /**
     * Copy of the first section's items. TopPhotoClick looks entries up here by the page's tag, so
     * it must stay in step with mTopPagerList.
     */
    private List<MediaRecommendInfo.MediaRecommendItem> item;
    private static final int TOP_VIEW_PAGER = 0;
    /**
     * Index of the top page on screen. The rotation message and onPageSelected both write it, so
     * automatic paging resumes from a page the user swiped to.
     */
    private int mCurrentPic;

    private static final int MAX_BUTTOM_ITEM = 3;
    /**
     * Caps the cells per grid section and also serves as the multiplier in the grid tag packing.
     * Because getCount never returns more than 4, the item part of a tag is always below 4, and /
     * and % decode it without ambiguity.
     */
    private static final int MAX_ITEM = 4;
    /**
     * Passed as the task index for song-info downloads and returned in msg.arg2. It separates
     * those results from the recommendation download, which uses TOP_VIEW_PAGER (0).
     */
    private static final int SONG_INDEX = 0x10000;

    private RelativeLayout rlWatting;
    private TextView tvButtomTitle;

    /**
     * Set by goDownOnePage and cleared when message 1 arrives, whatever its outcome. While it is
     * set, a second recommendation request is not queued.
     */
    private boolean isDownLoading = false;
    private CacheHolder mCacheHolder;

    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x101;
    protected static final int MESSAGE_CHANGE_TOP_PAGER = 0x201;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x202;
    protected static final int MESSAGE_GET_SONG_INFO = 0x203;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x204;
    protected static final int MESSAGE_START_PLAY = 0x205;
    private static final int MESSAGE_PREPARE_PLAY_SONG2 = 0x206;
    /**
     * Both the download pool and the player binding post into this handler, so every result is
     * handled on the thread that created the activity. That is also why view updates can be made
     * directly in handleMessage.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                case MESSAGE_CHANGE_TOP_PAGER: {
                    // Pending rotation messages are dropped first because refreshUI and the touch
                    // release both schedule one. Without this, several 5-second loops could run at
                    // the same time and pages would skip.
                    removeMessages(MESSAGE_CHANGE_TOP_PAGER);
                    // Wraps around at the end. With 3 pages, index 2 goes back to 0 and any other
                    // index advances by one.
                    if( mCurrentPic >= mTopPagerList.size()-1 ) {
                        mCurrentPic = 0;
                    } else {
                        mCurrentPic++;
                    }
                    vpMusicPager.setCurrentItem(mCurrentPic);
                    sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER,5000);
                }

                break;

                case MESSAGE_PREPARE_PLAY_SONG: {
                    // Created once, on the first play request. It receives mHandler and
                    // MESSAGE_START_PLAY as the message to post when playback should begin.
                    if( mPlayUtil == null ) {
                        mPlayUtil = new MusicPlayUtils(MusicRoomActivity.this,
                                mHandler,MESSAGE_START_PLAY);
                    }

                    // With a valid device a dialog is shown. Otherwise MESSAGE_START_PLAY is sent
                    // at once with arg1 = 0.
                    if( mPlayUtil.isDeviceValid() ) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage( go );
                    }
                }

                break;

                case MESSAGE_START_PLAY: {
                    // Starts at song 0 of mSongList and forwards msg.arg1 unchanged as the third
                    // argument.
                    mPlayUtil.playSong(mSongList,0,msg.arg1,mIsPlayAll);
                }

                break;

                case 2049: {
                    notifiyPlayerMsg();
                }
                break;
                case 2057:{
                    try {
                        // Reads the current play index from the binder and redraws the bottom bar.
                        // Any exception is swallowed, so the bar simply keeps its old state.
                        mCurSelectTrackIndex = mBinder.getplayIndex();
                        updateBottomMenu();
                    } catch (Exception e) {

                    }
                }
                break;

                // polls the playback position periodically
                case 0: {
                    if( mBinder != null ) {
                        mBinder.getPosition();
                    }
                    // Clearing queued copies first keeps a single 1100 ms polling chain, even if
                    // message 0 arrives from several places.
                    removeMessages(0);
                    sendEmptyMessageDelayed(0, 1100);
                }

                break;

                case 2058:{
                    reGetSongList();
                    getPosition();
                    // Removes any further queued 2058 messages after the refresh, so a burst of
                    // them triggers only one reload.
                    removeMessages(2058);
                }
                break;

                case MESSAGE_GET_SONG_INFO:
                    // Song info is requested only while no recommendation download is in flight.
                    // This branch does not set isDownLoading itself.
                    if( isDownLoading == false ) {
                        mDnldThread.addDownloadTask(
                                mHandler,
                                ApiUtils.getApiSongInfo(Long.valueOf(mSongId)),
                                SONG_INDEX,
                                1);
                    }
                    break;

                // a download task has finished
                case 1:{
                    // The flag is cleared for success and failure alike. A non-success arg1 falls
                    // through to default, so the waiting overlay stays as it was.
                    isDownLoading = false;
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:{
                            // arg2 carries the index given to addDownloadTask, so SONG_INDEX marks
                            // a song-info reply and anything else is the recommendation list.
                            if(msg.arg2 == SONG_INDEX){
                                String txtJson = (String)msg.obj;
                                if( mSongList == null) {
                                    mSongList = new ArrayList<MusicSongInfo>();
                                } else {
                                    mSongList.clear();
                                }
                                MusicSongInfo songInfo = new MusicSongInfo();
                                songInfo.parse(txtJson);
                                mSongList.add(songInfo);
                                // The single parsed song replaces mSongList before
                                // MESSAGE_PLAY_SINGLE_SONGS is posted 100 ms later.
                                sendEmptyMessageDelayed(MESSAGE_PLAY_SINGLE_SONGS,100);
                            } else {
                                String txtJson = (String)msg.obj;
                                long mCurTime = java.lang.System.currentTimeMillis();
                                // The cache gets the raw JSON and the time it arrived, which the
                                // age check in onCreate compares against.
                                mCacheHolder.setCacheString(txtJson);
                                mCacheHolder.setCacheTime(mCurTime);
                                refreshUI(txtJson);
                            }
                        }

                        break;
                        default:
                            break;
                    }
                }

                break;

                default:
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is only applied from API 19 upwards.
        if(Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_music_room);

        setTitle(3,R.string.music_room);
        // Must run after setContentView, because it looks up the bottom player bar views in the
        // inflated layout.
        setMusicMenu();
        vpMusicPager = (ViewPager)findViewById(R.id.vp_music_room);
        circleIndicator = (LinearLayout)findViewById(R.id.ll_circle_indicator);
        rlWatting = (RelativeLayout)findViewById(R.id.rl_waitting);
        llRecommend = (LinearLayout)findViewById(R.id.ll_recommend);
        options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic_long)
                .setFailureDrawableId(R.drawable.icon_no_pic_long)
                .build();

        Button btnSinger = (Button)findViewById(R.id.btn_singer);
        Button btnAlbum = (Button)findViewById(R.id.btn_album);
        Button btnTopList = (Button)findViewById(R.id.btn_top_list);
        MenuClickListener menuClick = new MenuClickListener();
        btnSinger.setOnClickListener(menuClick);
        btnAlbum.setOnClickListener(menuClick);
        btnTopList.setOnClickListener(menuClick);

        mButtomHolders = new ArrayList<ButtomViewHolder>();
        vpMusicPager.addOnPageChangeListener(new MusicPagerChangerListener());
        mItemAdapter = new ArrayList<RecommendItemAdapter>();
        mRecommendList = new ArrayList<MediaRecommendInfo>();
        mTopPagerList = new ArrayList<View>();

        mAdapter = new TopPagerAdapter();
        vpMusicPager.setAdapter(mAdapter);

        // The pool is started before goDownOnePage can queue its first task.
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();
        mCacheHolder = new CacheHolder();
        // Pressing or dragging the top pager stops automatic rotation. Any other action, such as
        // up or cancel, schedules it again after 5 s.
        vpMusicPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mHandler.removeMessages(MESSAGE_CHANGE_TOP_PAGER);
                        break;

                    default:
                        mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER,5000);
                        break;
                }

                // Returning false leaves the event to the ViewPager, so swiping and page clicks
                // still work.
                return false;
            }
        });
        mCurrentPic = 0;
        long mCurTime = java.lang.System.currentTimeMillis();
        // Cached JSON is reused only if it is younger than 300000 ms (5 minutes). mCacheHolder was
        // just created with cacheTime 0, so here the difference is the full current time and the
        // download branch runs.
        if((mCurTime-mCacheHolder.getCacheTime()) > 300000) {
            showWaittingProcess();
            goDownOnePage();
        } else {
            String txtJson = mCacheHolder.getCacheString();
            refreshUI(txtJson);
        }

        setVolumeFlag(true);
        forceVolume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hands mHandler to the player service binding so that player updates reach handleMessage.
        startBindPlayerService(mHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( mHandler != null ) {
            // Clears queued rotation and polling messages and nulls the handler. The mHandler !=
            // null checks in refreshUI, downloadMusic and the picture listener then stop posting.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

    }

    private void refreshUI(String txtJson) {
        List<MediaRecommendInfo> list = new ArrayList<MediaRecommendInfo>();
        mRecommendList.clear();
        // Parses into a fresh list and then replaces mRecommendList. The third list argument is
        // created here and never read.
        MusicParser.parseRecommendMediaList(txtJson,list,new ArrayList());
        mRecommendList.addAll(list);
        refreshRecomendPager();
        HideWaittingProcess();
        if( mHandler != null ) {
            // Starts the 5-second top-pager rotation once content is shown.
            mHandler.sendEmptyMessageDelayed(MESSAGE_CHANGE_TOP_PAGER, 5000);
        }
    }

    private void showWaittingProcess() {
        rlWatting.setVisibility(View.VISIBLE);
    }

    private void HideWaittingProcess() {
        rlWatting.setVisibility(View.GONE);
    }

    private void goDownOnePage() {
        // Only one recommendation download runs at a time. The reply arrives as message 1 with
        // arg2 = TOP_VIEW_PAGER.
        if ((!isDownLoading) && (mDnldThread != null)) {
            isDownLoading = true;
            mDnldThread.addDownloadTask(mHandler,
                    ApiUtils.getRecommendApi(LanguageUtils.isZh(
                            getApplicationContext())), TOP_VIEW_PAGER,
                    1);
        }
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
     * Rebuilds every section from mRecommendList: index 0 becomes the top pager, the last index
     * becomes the bottom list and everything in between becomes a grid. With 4 sections, that
     * gives 0 top, 1 and 2 grids, 3 bottom. With only 1 section, just the top pager is built,
     * because the i == 0 branch is tested first.
     */
    protected void refreshRecomendPager(){
        llRecommend.removeAllViews();
        mButtomHolders.clear();
        mItemAdapter.clear();
        if (mRecommendList != null) {
            for(int i = 0; i < mRecommendList.size(); i++) {
                if (i == 0) {
                    setTopViewPager(mRecommendList.get(i));
                } else if (i < (mRecommendList.size() - 1)) {
                    setMiddlePager(mRecommendList.get(i), i);
                } else if (i == (mRecommendList.size() - 1)) {
                    setBottomPager(mRecommendList.get(i), i);
                }
            }
        }
    }

    private void setTopViewPager(MediaRecommendInfo info){
        // This local options shadows the field: FIT_XY, without the loading and failure drawables
        // the field sets.
        ImageOptions options = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();
        if(item == null) {
            item = new ArrayList<MediaRecommendInfo.MediaRecommendItem>();
        } else {
            item.clear();
        }
        // Copies the section's item references so that TopPhotoClick keeps a stable list to index
        // into.
        item.addAll(info.RecommendItemList);
        mTopPagerList.clear();
        circleIndicator.removeAllViews();
        for (int i = 0; i < item.size(); i++) {
            View v = LayoutInflater.from(MusicRoomActivity.this).inflate(R.layout.imageview,null);
            ImageView img = (ImageView)v.findViewById(R.id.iv);
            img.setFocusable(true);
            // Page and image both get the item index. TopPhotoClick reads the image's tag back to
            // pick the entry from item.
            v.setTag(i);
            img.setTag(i);
            img.setOnClickListener(new TopPhotoClick());
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            String url = item.get(i).img;
            // Only URLs containing "http" are bound. The page and its dot are still added, so
            // indices stay aligned with item.
            if((url != null) && (url.contains("http"))) {
                try {
                    int index = indexOfChineseCharacter(url);
                    if (index != -1) {
                        String head = url.substring(0, index);
                        String tail = url.substring(index, url.length());
                        url = head + URLEncoder.encode(tail, "utf-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                x.image().bind(img,url,options);
            }
            mTopPagerList.add(v);
            View circle = new View(this);
            // Each dot is 12×12 pixels, with a 10-pixel gap before every dot except the first.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(12, 12);
            if (i > 0) {
                params.leftMargin = 10;
            }
            circle.setLayoutParams( params );
            circle.setBackgroundResource(R.drawable.circle_dots_selector);
            circleIndicator.addView(circle);
        }

        // Only the first dot is enabled. The selector background draws the enabled dot as the
        // current one.
        for( int i = 0; i < circleIndicator.getChildCount(); i++ ) {
            circleIndicator.getChildAt(i).setEnabled( ( i == 0 ) );
        }

        mAdapter.notifyDataSetChanged();
    }

    private void setMiddlePager(MediaRecommendInfo info, int position){
        // Each middle section adds a title row, a "more" button and a grid to llRecommend.
        View view = View.inflate(this,R.layout.recommend_top_item,null);
        llRecommend.addView(view);
        TextView tvTitle = (TextView)view.findViewById(R.id.tv_recommend_title);
        LinearLayout btnMore = (LinearLayout)view.findViewById(R.id.ll_recommend_more);
        // The tag is this section's index in mRecommendList. ButtonMoreClickListener forwards it
        // as "recommend_more".
        btnMore.setTag(position);
        btnMore.setOnClickListener(new ButtonMoreClickListener());
        tvTitle.setText(info.title);
        GridView gvRecommend = (GridView)view.findViewById(R.id.gv_recommend);
        // The adapter keeps the section index and reads mRecommendList live, so it relies on the
        // list not changing while it is displayed.
        RecommendItemAdapter adapter = new RecommendItemAdapter(position);
        mItemAdapter.add(adapter);
        gvRecommend.setAdapter(adapter);
    }

    private void setBottomPager(MediaRecommendInfo info,int position) {
        // This local item shadows the field item, which belongs only to the top pager.
        List<MediaRecommendInfo.MediaRecommendItem> item = info.RecommendItemList;
        View viewTitle = View.inflate(this,R.layout.buttom_recommend_title,null);
        LinearLayout btnMore = (LinearLayout)viewTitle.findViewById(R.id.ll_more);
        btnMore.setTag(position);
        btnMore.setOnClickListener(new ButtonMoreClickListener());
        tvButtomTitle = (TextView)viewTitle.findViewById(R.id.tv_title);
        tvButtomTitle.setText(info.title);
        llRecommend.addView(viewTitle);
        // Adds at most 3 rows, fewer if the section has fewer items.
        for(int i = 0; (i < MAX_BUTTOM_ITEM) && (i < item.size()); i++){
            View view = View.inflate(this,R.layout.buttom_recommend_item,null);
            // The tag is the row index. ButtomRecommendClickListener resolves it against the last
            // section of mRecommendList, which is always the one built here.
            view.setTag(i);
            view.setOnClickListener(new ButtomRecommendClickListener());
            llRecommend.addView(view);
            // Final because the async callback below writes this row's intro text when the reply
            // arrives.
            final ButtomViewHolder holder = new ButtomViewHolder();
            holder.tvTitle = (TextView)view.findViewById(R.id.tv_title);
            holder.tvIntro = (TextView)view.findViewById(R.id.tv_intro);
            holder.image = (ImageView)view.findViewById(R.id.iv_recommend_image);
            // A missing item or title is ignored, and the row keeps its layout's default text.
            try{
                holder.tvTitle.setText(item.get(i).stitle);
            }catch (Exception e){

            }
            String url = item.get(i).img;
            try {
                int index = indexOfChineseCharacter(url);
                if (index != -1) {
                    String head = url.substring(0, index);
                    String tail = url.substring(index, url.length());
                    url = head + URLEncoder.encode(tail, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Fires one request per row, using the item's sid, to fetch its song-list JSON.
            RequestParams params = new RequestParams(ApiUtils.getApiGeDanSongList(item
                    .get(i).sid));
            org.xutils.common.Callback.CommonCallback<String> callback = new org
                    .xutils.common.Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(result);
                        // optString yields an empty string, not null, when "tag" is absent, so the
                        // intro is then cleared.
                        String tag = jsonObject.optString("tag");
                        if(tag != null) {
                            holder.tvIntro.setText(tag);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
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
            };

            x.http().get(params, callback);
            x.image().bind(holder.image,url,options);
            mButtomHolders.add(holder);
        }
    }

    /**
     * Scans the string and returns the index of its first character in the range 0x4e00–0x9fbb. It
     * returns -1 when there is none or when the input is null.
     */
    private int indexOfChineseCharacter(String chineseStr)
    {
        if(chineseStr!=null)
        {
            char[] charArray = chineseStr.toCharArray();
            for (int i = 0; i < charArray.length; i++)
            {
                if ((charArray[i] >= 0x4e00) && (charArray[i] <= 0x9fbb))
                {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 改变ImageView的亮度
     * @param imageview
     * @param brightness
     */
    private void changeLight(ImageView imageview, int brightness) {
        // Adds brightness to the red, green and blue offsets and leaves alpha alone. -50 darkens
        // every channel by 50 and 0 gives the identity matrix.
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 });
        imageview.setColorFilter(new ColorMatrixColorFilter(matrix));

    }

    class TopPagerAdapter extends PagerAdapter{

        @Override
        public int getCount(){
            // Reuses the prebuilt views in mTopPagerList. instantiateItem attaches them and
            // destroyItem detaches them, and isViewFromObject is an identity check.
            return mTopPagerList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object){
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){
            View v = mTopPagerList.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            container.removeView((View)object);
        }
    }

    /**
     * Grid adapter for one middle section, identified by its index in mRecommendList.
     */
    private class RecommendItemAdapter extends BaseAdapter{

        private int mPosition;
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();

        public RecommendItemAdapter(int position){
            mPosition = position;
        }

        @Override
        public int getCount(){
            // Shows min(item count, 4) cells. For example, a section with 7 items shows 4.
            return mRecommendList.get(mPosition).RecommendItemList.size() < MAX_ITEM ?
                    mRecommendList.get(mPosition).RecommendItemList.size() : MAX_ITEM;
        }

        @Override
        public Object getItem(int position){
            return mRecommendList.get(mPosition).RecommendItemList.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            // A fresh holder is built for every call but is only kept when convertView is null. A
            // recycled view reuses the holder stored in its tag.
            ViewHolder holder = new ViewHolder();
            if(convertView == null){
                convertView = View.inflate(MusicRoomActivity.this,R.layout.recommend_grid_item,null);
                holder.image = (ImageView)convertView.findViewById(R.id.iv_grid_img);
                holder.title = (TextView)convertView.findViewById(R.id.tv_gird_title);
                holder.image.setOnClickListener(new RecommendClickListener());
                holder.image.setOnTouchListener(new GridViewTouchListener());
                convertView.setTag(holder);
                // Holders created by this adapter are collected here and not read anywhere in this
                // class.
                mViewHolders.add(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // The tag packs section and item into one int as section * MAX_ITEM + item, so section
            // 2, item 3 gives 11. RecommendClickListener unpacks it with / MAX_ITEM and
            // % MAX_ITEM.
            holder.position = mPosition*MAX_ITEM + position;
            holder.image.setTag(mPosition*MAX_ITEM+position);
            List<MediaRecommendInfo.MediaRecommendItem> item = mRecommendList.get(mPosition).RecommendItemList;
            String url = item.get(position).img;
            try {
                int index = indexOfChineseCharacter(url);
                if (index != -1) {
                    String head = url.substring(0, index);
                    String tail = url.substring(index, url.length());
                    url = head + URLEncoder.encode(tail, "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Uses the field options, so cells show icon_no_pic_long while loading or on failure.
            x.image().bind(holder.image,url,options);
            holder.title.setText(item.get(position).stitle);
            return convertView;
        }
    }

    class ButtomViewHolder{
        ImageView image;
        TextView tvTitle;
        TextView tvIntro;
    }

    class ViewHolder{
        ImageView image;
        TextView title;
        int position;
    }

    class GridViewTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Darkens the grid image on press and restores it on up or cancel.
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    changeLight((ImageView)v,-50);

                    break;
                case MotionEvent.ACTION_UP:
                    changeLight((ImageView)v,0);

                    break;
                case MotionEvent.ACTION_CANCEL:
                    changeLight((ImageView)v,0);

                    break;
            }

            // Returning false lets the click listener on the same image still fire.
            return false;
        }

    }

    class RecommendClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Tags are set as int and come back as Integer, which is unboxed by the cast.
            int position = (int)v.getTag();
            // Undoes the packing from RecommendItemAdapter.getView: tag 11 gives section 11 / 4 =
            // 2 and item 11 % 4 = 3.
            List<MediaRecommendInfo.MediaRecommendItem> info = mRecommendList.get(position/MAX_ITEM).RecommendItemList;
            MediaRecommendInfo.MediaRecommendItem item = info.get(position%MAX_ITEM);
            // Type "1" is played straight away through downloadMusic. Any other type opens
            // MusicMenuDetailActivity with the item's image, title, id and type.
            if(item.type.equalsIgnoreCase("1")){
                downloadMusic(item.sid);
            }else{
                Intent intent = new Intent(MusicRoomActivity.this, MusicMenuDetailActivity.class);
                intent.putExtra("recommend_img",item.img);
                intent.putExtra("recommend_title",item.stitle);
                intent.putExtra("recommend_id",item.sid);
                intent.putExtra("recommend_type",item.type);
                startActivity(intent);
            }
        }
    }

    /**
     * In-memory copy of the last recommendation JSON and its arrival time in milliseconds. Time 0
     * marks an empty cache.
     */
    class CacheHolder{
        String txtJson = "";
        long cacheTime = 0;
        public CacheHolder(){

        }

        public void setCacheString(String cache){
            txtJson = cache;
        }

        public String getCacheString(){
            return txtJson;
        }

        public void setCacheTime(long time){
            cacheTime = time;
        }

        public long getCacheTime(){
            return cacheTime;
        }
    }

    /**
     * Forwards a downloaded bitmap and its position to mHandler as MESSAGE_VIEWHOLDER_RESETBMP.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener{

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if( mHandler != null ) {
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.obj = bmp;
                msg.arg1 = position;
                mHandler.sendMessage(msg);
            } else {
                // After onDestroy there is no handler to take the bitmap, so it is recycled at
                // once.
                bmp.recycle();
            }
        }
    }

    class TopPhotoClick implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            // Uses the field item, filled by setTopViewPager. The page tag is its index in that
            // list.
            MediaRecommendInfo.MediaRecommendItem recommend = item.get(position);
            if(recommend.type.equalsIgnoreCase("1")){
                downloadMusic(recommend.sid);
            }else{
                Intent intent = new Intent(MusicRoomActivity.this, MusicMenuDetailActivity.class);
                intent.putExtra("recommend_img",recommend.img);
                intent.putExtra("recommend_title",recommend.stitle);
                intent.putExtra("recommend_id",recommend.sid);
                intent.putExtra("recommend_type",recommend.type);
                startActivity(intent);
            }
        }
    }

    class ButtomRecommendClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Always resolves against the last section, matching where setBottomPager builds these
            // rows.
            List<MediaRecommendInfo.MediaRecommendItem> item = mRecommendList.get(mRecommendList.size()-1)
                    .RecommendItemList;
            int position = (int)v.getTag();
            if(item.get(position).type.equalsIgnoreCase("1")){
                downloadMusic(item.get(position).sid);
            }else {
                Intent intent = new Intent(MusicRoomActivity.this, MusicMenuDetailActivity.class);
                intent.putExtra("recommend_img", item.get(position).img);
                intent.putExtra("recommend_title", item.get(position).stitle);
                intent.putExtra("recommend_id", item.get(position).sid);
                intent.putExtra("recommend_type", item.get(position).type);
                startActivity(intent);
            }
        }
    }

    class ButtonMoreClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            Intent intent = new Intent(MusicRoomActivity.this, MusicMenuMoreActivity.class);
            intent.putExtra("recommend_more",position);
            startActivity(intent);
        }
    }
    class MusicPagerChangerListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int position, float positionOffset, int
                positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the rotation index in step with manual swipes and lights only the dot matching
            // the new page.
            mCurrentPic = position;
            for( int i = 0; i < circleIndicator.getChildCount(); i++ ) {
                circleIndicator.getChildAt(i).setEnabled( ( i == position ) );
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
    public void downloadMusic(String sid){
        // sid must be a decimal string that fits in an int, otherwise parseInt throws
        // NumberFormatException. Network errors and cancellations are ignored.
        long id = Integer.parseInt(sid);
        RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(id));
        org.xutils.common.Callback.CommonCallback<String> callback = new org
                .xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                MusicSongInfo info = new MusicSongInfo();
                info.parse(result);
                if(mSongList == null){
                    mSongList = new ArrayList<MusicSongInfo>();
                }
                // Playback is always a single song: the list is emptied, this one song added and
                // mIsPlayAll set to false before MESSAGE_PREPARE_PLAY_SONG.
                mSongList.clear();
                mSongList.add(info);
                mIsPlayAll = false;
                if(mHandler != null){
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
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
        };
        x.http().get(params, callback);
    }

    class MenuClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Maps each of the 3 menu buttons to the singer, song-list and top-list screens.
            switch(v.getId()){
                case R.id.btn_singer:
                    intent.setClass(MusicRoomActivity.this,SingerActivity.class);
                    break;
                case R.id.btn_album:
                    intent.setClass(MusicRoomActivity.this,GeDanActivity.class);
                    break;
                case R.id.btn_top_list:
                    intent.setClass(MusicRoomActivity.this,TopListActivity.class);
                    break;
                default:
                    break;
            }

            startActivity(intent);
        }
    }

    /** 播放菜单界面相关 */
    private View vBottom;
    private ImageView ivBottomPlay;
    private ImageView ivBottomMenu;
    private ImageView ivBottomPoster;
    private MusicRoomListWindow menuWindow;
    private TextView tvBottomInfo;
    private TextView tvBottomName;

    /** 设置底部播放控制栏 */
    protected void setMusicMenu(){
        // Connects the bottom player bar: tapping the bar opens the player, the play icon toggles
        // play state and the menu icon shows the playlist.
        vBottom = findViewById(R.id.player_label);
        ivBottomMenu = (ImageView)findViewById(R.id.iv_bottom_menu);
        ivBottomPlay = (ImageView)findViewById(R.id.iv_bottom_play);
        ivBottomPoster = (ImageView)findViewById(R.id.iv_bottom_icon);
        tvBottomName = (TextView)findViewById(R.id.tv_bottom_name);
        tvBottomInfo = (TextView)findViewById(R.id.tv_bottom_info);
        vBottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enterPlayer();
            }
        });
        ivBottomPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state is flipped first, so changePlayStatus receives the new
                // desired state. setPlayStatus later resyncs it with the player.
                v.setSelected(!v.isSelected());
                changePlayStatus(v.isSelected());
            }
        });
        ivBottomMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMusicMenu();
            }
        });
    }

    /** 显示播放列表 */
    private void showMusicMenu() {
        if( ivBottomMenu != null ) {

            // The window is created on first use with the current track index. Later calls only
            // update its song list.
            if( menuWindow == null ) {
                menuWindow = new MusicRoomListWindow(this,getSongList(),mCurSelectTrackIndex);
            } else {
                menuWindow.updateSongList(getSongList());
            }
            menuWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * 设置播放状态
     * @param isPlaying
     */
    private void setPlayStatus(boolean isPlaying){
        ivBottomPlay.setSelected(isPlaying);
    }

    public void setBottomInfo(MusicSongInfo info) {
        if( info != null ) {
            tvBottomName.setText(info.name);
            tvBottomInfo.setText(info.singer);
            // The poster is rebound only when a non-empty poster URL exists. Otherwise the
            // previous image stays.
            if(info.posters != null && (!info.posters.isEmpty())) {
                ImageOptions op = new ImageOptions.Builder()
                        .setLoadingDrawableId(R.drawable.icon_no_pic)
                        .setFailureDrawableId(R.drawable.icon_no_pic)
                        .build();
                x.image().bind(ivBottomPoster, info.posters, op);
            }
        } else {
            // With no current song, placeholder texts are shown.
            tvBottomName.setText(R.string.none_song);
            tvBottomInfo.setText(R.string.none_song_info);
        }
    }

    private void updateBottomMenu(){
        notifiyPlayerMsg();

    }

    private void notifiyPlayerMsg() {
        LogUtils.i( MainActivity.class, "mBinder == " + mBinder );
        // Starts as playing and becomes false for any status other than PLAYER_STAT_PLAYING.
        // Nothing changes while mBinder is null.
        boolean isPlay = true;
        if( mBinder != null ) {
            MusicSongInfo info = mBinder.getCurrentSongInfo();
            PlayerStatus status = mBinder.getPlaystatus();
            mCurSelectTrackIndex = mBinder.getplayIndex();
            if( status != PlayerStatus.PLAYER_STAT_PLAYING ) {
                isPlay = false;
            }
            setBottomInfo( info );
            setPlayStatus( isPlay );
        }
    }
}
