/*
 * Shows a paged list of radio stations of one type, fetched one page at a time on an
 * XDnldThreadPool whose results come back to mHandler, which parses each page and appends it to
 * mRadioInfo, the list RadioAdapter reads. Binding the last row schedules the next page until a
 * short or failed page sets mIsEof. Tapping a row plays that station at once. A row's edit button
 * stores the station in info and opens a PlayOrFavorWindow for play, share, or adding and removing
 * a favourite; favourite results report back through the same handler. Playback always goes
 * through MESSAGE_PREPARE_PLAY_SONG and then MESSAGE_START_PLAY, which plays a one-item list built
 * from mCurPosition.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * Suppresses the lint check that fragments have a public no-argument constructor, since the only
 * constructor here takes the type and province code.
 */
@SuppressLint("ValidFragment")
public class ContentBaseRadio extends Fragment {

    /**
     * A parsed page shorter than this ends paging: a page of 20 stations lets loading go on, a
     * page of 13 sets mIsEof.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Radio type codes passed to ApiUtils.getXmlyRadioListApi with the page number; the
     * constructor replaces the COUNTRY_RADIO default.
     */
    public final static int LOCAL_RADIO = 0;
    public final static int COUNTRY_RADIO = 1;
    public final static int PROVINCE_RADIO = 2;
    public final static int NET_RADIO = 3;
    /**
     * Passed as the last argument of playSong; every play path in this class sets it to false
     * first.
     */
    public boolean mIsPlayAll;

    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0X105;
    /**
     * What codes handled by mHandler; download results arrive with what 1, the value given as the
     * last argument of addDownloadTask.
     */
    protected static final int MESSAGE_CONTINUE_DOWNLOAD = 0X100;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x106;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x107;
    protected static final int MESSAGE_START_PLAY = 0x108;
    private static final int MESSAGE_FAVOR_STAT_CHANGED2 = 0X306;
    private final int MESSAGE_PLAY_COLLECT_FAILED = 0X206;

    Activity mActivity = null;
    /**
     * Created empty in onCreateView, appended by the handler and set to null in onDestroy, so a
     * page result that arrives after destruction is dropped.
     */
    private List<XmlyRadioInfo> mRadioInfo;
    private RadioAdapter mAdpater;
    private int radioType = COUNTRY_RADIO;
    /**
     * Page index sent with each request; initData resets it to 0 and getView raises it before
     * scheduling the next load.
     */
    private int mCurPageNum = 0;
    private XDnldThreadPool mDnldThread;
    /**
     * Row picked by the last row tap or edit button; MESSAGE_START_PLAY reads the station at this
     * index.
     */
    private int mCurPosition = 0;
    protected MusicPlayUtils mPlayUtil;

    private String mProvinceCode = null;
    private PlayOrFavorWindow window;
    /**
     * Once set by a short or failed page, both goDownOnePage and the getView trigger stop until
     * initData clears it.
     */
    private boolean mIsEof = false;
    private ShareWindow shareWindow;
    /**
     * Read from IHTUserMng each time the popup opens; decides whether the favourite button removes
     * or adds.
     */
    private boolean isFavor;
    private XmlyRadioInfo info;

    /**
     * True from the moment a page request is queued until its result is handled, so only one page
     * request is in flight.
     */
    private boolean isDownloading = false;

    public ContentBaseRadio(int type, String province_code){
        radioType = type;
        mProvinceCode = province_code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is recreated empty with each view, while the thread pool is started only once
        // and lives until onDestroy.
        View view = inflater.inflate(R.layout.single_list_view, null);
        ListView lvRadio = (ListView)view.findViewById(R.id.lv_simple);
        lvRadio.setOnItemClickListener(new OnRadioItemClick());
        mRadioInfo = new ArrayList<>();
        if(mDnldThread == null){
            mDnldThread = new XDnldThreadPool();
            mDnldThread.startTask();
        }
        mAdpater = new RadioAdapter(getActivity());
        lvRadio.setAdapter(mAdpater);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so mRadioInfo and mDnldThread already exist when the first page
        // is requested.
        initData();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stopping the pool and nulling the list makes any later page result fall into the null
        // check in the handler.
        if(mDnldThread != null){
            mDnldThread.stopTask();
            mDnldThread = null;
        }

        if(mRadioInfo != null){
            mRadioInfo.clear();
            mRadioInfo = null;
        }
        super.onDestroy();
    }

    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MESSAGE_CONTINUE_DOWNLOAD:
                    goDownOnePage();
                    break;
                // download task finished, arg1 carries the result code
                case 1:
                    switch(msg.arg1){
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:
                        {
                            // Cleared before the null check so that the in-flight flag is reset
                            // even when the result is discarded.
                            isDownloading = false;
                            if (mRadioInfo == null)
                                break;
                            String txt_json = (String)msg.obj;
                            List<XmlyRadioInfo> info = new ArrayList<>();
                            MusicParser.parseXmlyRadioList(txt_json, info);
                            // An empty page also counts as short: after a full page of 20, a page
                            // of 0 sets the flag and appends nothing.
                            if(info.size() < PAGE_SIZE){
                                mIsEof = true;
                            }

                            if(info.size() > 0){
                                mRadioInfo.addAll(info);
                            }
                            // Rebinding the rows lets getView see the new last row and possibly
                            // schedule the next page.
                            mAdpater.notifyDataSetChanged();
                            break;
                        }
                        // This result ends paging without changing the list.
                        case XDnldThreadPool.DOWNLOAD_FAILED:
                            isDownloading = false;
                            mIsEof = true;
                            break;
                    }
                    break;

                case MESSAGE_PREPARE_PLAY_SONG:
                    // MusicPlayUtils is created once, with this handler and MESSAGE_START_PLAY so
                    // it can post back here.
                    if(mPlayUtil == null){
                        mPlayUtil = new MusicPlayUtils(mActivity,mHandler,MESSAGE_START_PLAY);
                    }
                    if(mPlayUtil.isDeviceValid()){
                        mPlayUtil.showPlayDialog();
                    }else{
                        // Without a valid device the dialog is skipped and play starts directly
                        // with arg1 set to 0.
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;

                case MESSAGE_START_PLAY:
                    // Wraps the chosen station as a one-song list and plays index 0, forwarding
                    // arg1 as the third argument.
                    XmlyRadioInfo radio_info = mRadioInfo.get(mCurPosition);
                    MusicSongInfo songInfo = new MusicSongInfo();
                    radio_info.toMusicSongInfo(songInfo);
                    List<MusicSongInfo> mSongList = new ArrayList<>();
                    mSongList.add(songInfo);
                    mPlayUtil.playSong(mSongList,0,msg.arg1,mIsPlayAll);
                    break;
                case MESSAGE_PLAY_COLLECT_FAILED:
                {
                    ToastSNS.show(mActivity,mActivity.getResources().getString(R.string.add_favor_failed));
                    break;
                }
                case MESSAGE_FAVOR_STAT_CHANGED2: {
                    // Only messages carrying a string show a toast; the message sent by
                    // updateFavorList has no obj and shows nothing.
                    if (msg.obj != null) {
                        ToastSNS.show(mActivity, (String) msg.obj, Gravity.BOTTOM);
                    }
                    break;
                }
            }
        }
    };

    /**
     * The popup is built once and reused; each showing refreshes its title and favourite state for
     * the current info. Long.parseLong throws NumberFormatException if the station ID is not
     * numeric.
     */
    private void showWindow(){
        if(window == null){
            window = new PlayOrFavorWindow(mActivity,itemsOnClick);
            window.setHideDownload(true);
        }
        window.setTitle(info.getName());
        isFavor = IHTUserMng.getInstance().isFavorMedia(4, Long.parseLong(info.getID()));
        window.setFavor(isFavor);
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_play:
                    mIsPlayAll = false;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;
                case R.id.tv_share:
                    share();
                    break;
                case R.id.tv_favor:
                    if(isFavor){
                        removeFavor();
                    }else {
                        startAddFavor();
                    }
                    break;
            }
            // Every button click closes the popup after its action has been started.
            window.dismiss();
        }
    };

    /**
     * Reuses one ShareWindow and fills it with the current station's play URL, name and small
     * cover.
     */
    private void share(){
        if(shareWindow == null){
            shareWindow = new ShareWindow(mActivity);
        }
        shareWindow.setShareContent(info.getPlayUrl(XmlyTrackInfo.PLAY_URL_TYPE_64),
                info.getName(), info.getSmallCoverUrl(), 5);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Finds the stored favourite record for the current station ID and sends its favorId to the
     * remove request; when the call ends it shows a toast and starts a fresh favourite list fetch.
     */
    protected void removeFavor(){
        MusicFavorInfo info = IHTUserMng.getInstance().findFavor(4,
                Long.parseLong(this.info.getID()));
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity,
                info.favorId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }
            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                ToastSNS.show(mActivity, "删除成功");
                IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                get.startSearch();
            }
        });
        remove.startSearch();
    }

    /**
     * Converts the station to a MusicSongInfo and sends its type, id, name and posters to the add
     * request; success posts a toast text and refreshes favourites, failure posts
     * MESSAGE_PLAY_COLLECT_FAILED.
     */
    private void startAddFavor(){
        MusicSongInfo mSongInfo = new MusicSongInfo();
        info.toMusicSongInfo(mSongInfo);
        IHTAPIUserFavorAdd favorAdd = new IHTAPIUserFavorAdd(mActivity, mSongInfo.type,
                mSongInfo.id,mSongInfo.name,mSongInfo.posters,-1,null);
        favorAdd.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIUserFavorAdd s = (IHTAPIUserFavorAdd) searcher;
                if (s.isSuccess()) {
                    // Dropping any queued change message first means rapid successes show one
                    // toast rather than a backlog.
                    mHandler.removeMessages(MESSAGE_FAVOR_STAT_CHANGED2);
                    Message remMessage = mHandler.obtainMessage();
                    remMessage.what = MESSAGE_FAVOR_STAT_CHANGED2;
                    remMessage.obj = mActivity.getResources().getString(R.string.add_favor_success);
                    mHandler.sendMessage(remMessage);
                    updateFavorList();
                } else {
                    mHandler.sendEmptyMessage(MESSAGE_PLAY_COLLECT_FAILED);
                }
            }
        });
        favorAdd.startSearch();
    }

    /**
     * Fetches the favourite list again; on success it posts MESSAGE_FAVOR_STAT_CHANGED2 without
     * obj, which the handler ignores for toasting.
     */
    private void updateFavorList() {
        IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(mActivity);
        favorGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {
                }

                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    IHTAPIUserFavorGet s = (IHTAPIUserFavorGet) searcher;
                    if (s.isSuccess() && mHandler != null) {
                        mHandler.sendEmptyMessage(MESSAGE_FAVOR_STAT_CHANGED2);
                    }
                }
            }
        );
        favorGet.startSearch();
    }

    /**
     * Resets paging to page 0 and requests it; rows already in mRadioInfo are kept.
     */
    public void initData(){
        mCurPageNum = 0;
        mIsEof = false;
        goDownOnePage();
    }

    /**
     * A request is made only when more pages may exist, the pool is alive and no request is in
     * flight; the page number goes both into the URL and into the task.
     */
    private void goDownOnePage(){
        if(!mIsEof){
            if(mDnldThread != null && !isDownloading){
                isDownloading = true;
                mDnldThread.addDownloadTask(mHandler,
                        ApiUtils.getXmlyRadioListApi(radioType,mProvinceCode,mCurPageNum),
                        mCurPageNum,
                        1);
            }
        }
    }

    class RadioAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        private ViewHolder holder;

        private List<ViewHolder> mViewHolders = new ArrayList<>();

        public RadioAdapter(Context context){
            inflater = LayoutInflater.from(context);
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
        public View getView(int position, View view, ViewGroup parent) {

            // A new holder is made on each call, but for recycled views it is replaced by the one
            // stored in the view's tag.
            holder = new ViewHolder();

            if(view == null){
                view = inflater.inflate(R.layout.favor_img_list_item, null);
                holder.radioImg = (ImageView)view.findViewById(R.id.iv_song_img);
                holder.radioName = (TextView)view.findViewById(R.id.tv_song_name);
                holder.singleEdit = (ImageButton)view.findViewById(R.id.ibtn_single_edit);
                holder.singleEdit.setOnClickListener(new OnSingleEditClick());
                view.setTag(holder);
                mViewHolders.add(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }

            holder.position = position;
            // The button carries its row index so OnSingleEditClick can find the station.
            holder.singleEdit.setTag(position);

            XmlyRadioInfo info = mRadioInfo.get(position);
            String coverUrl = info.getSmallCoverUrl();
            // Rows without a cover URL skip the image load.
            if(coverUrl != null){
                x.image().bind(holder.radioImg,coverUrl);
            }

            holder.radioName.setText(mRadioInfo.get(position).getName());

            // When the last row is bound and more pages may exist, the page number advances and a
            // load is scheduled 200 ms later. While a load is still queued, repeated binds of that
            // row neither advance the page nor queue another request.
            if(!mIsEof && !isDownloading && position >= mRadioInfo.size() -1
                    && !mHandler.hasMessages(MESSAGE_CONTINUE_DOWNLOAD)){
                // With 20 stations loaded, binding row 19 moves the page from 0 to 1, and 200 ms
                // later MESSAGE_CONTINUE_DOWNLOAD calls goDownOnePage for page 1.
                mCurPageNum++;
                mHandler.removeMessages(MESSAGE_CONTINUE_DOWNLOAD);
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONTINUE_DOWNLOAD, 200);
            }
            return view;
        }
    }

    /**
     * Row views found once at inflation and reused through the view tag; position records the last
     * row bound.
     */
    class ViewHolder{
        int position = -1;
        ImageView radioImg;
        TextView radioName;
        ImageButton singleEdit;
    }

    /**
     * Passes a downloaded bitmap and its row position to mHandler as MESSAGE_VIEWHOLDER_RESETBMP,
     * or recycles the bitmap when there is no handler.
     */
    class OnRaidoPictureDownload implements PictureDownload.OnPictureDownloadListener {

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if(mHandler != null){
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.arg1 = position;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            }else{
                bmp.recycle();
            }
        }
    }

    class OnSingleEditClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The tag set in getView is the row index; the station it points to becomes the
            // popup's target.
            mCurPosition = (int)view.getTag();
            info = mRadioInfo.get(mCurPosition);
            showWindow();
        }
    }

    class OnRadioItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A plain row tap plays the station right away without opening the popup.
            mCurPosition = position;
            mIsPlayAll = false;
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
        }
    }
}
