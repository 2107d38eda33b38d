/*
 * Lists the user's favorited song lists (favor type 2, filled into mListFavor by IHTUserMng) and
 * lets the user open, play, share or unfavor each one. A row's edit button stores that row's
 * position in mCurrentEdit and opens a popup. Choosing play queues one page request on
 * XDnldThreadPool. The result reaches mHandler as message 1, is parsed, and is handed to
 * MusicManager starting at index 0. The manage button swaps the ListView to ManagerAdapter, whose
 * position-keyed map holds check state, and the bottom FavorWindow then removes the checked favors
 * one request at a time through SelectFavor. Both adapters read mListFavor, so every removal is
 * followed by notifying them.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.DisplayDevice;
import com.ixbelia.soundbox.ui.MusicManager;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.SongItemActivity;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.FavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FavorSongList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * A parsed page shorter than this sets mIsEof, and gotoDownloadOnePage then refuses to queue
     * another request until the play action resets it.
     */
    protected static final int PAGE_SIZE = 20;
    /**
     * Favor categories for IHTUserMng.getFavorList; only TYPE_FAVOR_SONGLIST is passed in this
     * class.
     */
    protected static final int TYPE_FAVOR_RADIO = 4;
    protected static final int TYPE_FAVOR_TALKINGBOOK = 5;
    protected static final int TYPE_FAVOR_SINGERS = 3;
    protected static final int TYPE_FAVOR_SONGLIST = 2;
    protected static final int TYPE_FAVOR_SONGS= 1;

    private boolean mNotPage = false;
    /**
     * mIsEof stops requests after a short or failed page, and mIsDownloading blocks a second
     * request while one is in flight; mHandler clears the latter when the result arrives.
     */
    private boolean mIsEof = false;
    private boolean mIsDownloading = false;

    private Activity mActivity;
    /**
     * Index into mListFavor of the row last acted on. SingleEditListener and onItemClick set it,
     * and showEditDialog, share, getCurDownloadUrl and the popup's cancel action read it.
     */
    private int mCurrentEdit;
    private int mCurPageNum = 0;

    /**
     * Songs gathered from downloaded pages; set to null before each play so the next result starts
     * a new list.
     */
    protected List<MusicSongInfo> mSongList;
    private XDnldThreadPool mDnldThread;
    public ListView mList;
    public SongAdapter mAdapter;
    private ShareWindow shareWindow;
    private FavorOtherEditWindow menuWindow;
    /**
     * Passed to MusicManager.putSong and set true just before a downloaded list is played.
     */
    private boolean mIsPlayAll;
    public CheckBox cb;
    public TextView tvSelectNum;
    public FavorWindow window;
    public Button btnManager;
    private ManagerAdapter adapter;
    /**
     * Backing list for both adapters; mCurrentEdit, the arg1 of removal messages and
     * ManagerAdapter.map keys are all positions in it.
     */
    private List<MusicFavorInfo> mListFavor;


    /**
     * Message codes for mHandler; the download result arrives separately with what 1 and its
     * status in arg1.
     */
    protected static final int MESSAGE_PLAY_SONG_LIST = 0x100;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x101;


    protected static final int MESSAGE_CANCLE_FAVOR_SUCCESS = 0x102;
    protected static final int MESSAGE_CANCLE_FAVOR_FAILED = 0x103;

    public static final int MESSAGE_REMOTE_PLAY = 0x900;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_list_view,container,false);
    }

    /**
     * Binds the header controls, starts the download pool and loads the favor list before the
     * adapter is attached, because SongAdapter.getCount reads mListFavor as soon as it is set.
     */
    @Override
    public void onViewCreated(View mRooView, @Nullable Bundle savedInstanceState) {

        mActivity = getActivity();

        mList = (ListView) mRooView.findViewById(R.id.lv_song_list);

        cb = (CheckBox) mRooView.findViewById(R.id.cb);
        tvSelectNum = (TextView) mRooView.findViewById(R.id.tv_select_num);
        btnManager = (Button) mRooView.findViewById(R.id.btn_edit_all);
        cb.setOnClickListener(this);
        btnManager.setOnClickListener(this);

        // The pool is started once here; gotoDownloadOnePage only adds tasks to it.
        mDnldThread = new XDnldThreadPool();
        mDnldThread.startTask();

        // 初始化
        initData();
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        initData();
    }

    /**
     * Replaces mListFavor with a new list that IHTUserMng fills with song-list favors; the
     * adapters read the field on every call, so they pick up the new list on their next refresh.
     */
    public void initData() {
        mListFavor = new ArrayList<>();
        //清空数据
        IHTUserMng.getInstance().getFavorList(TYPE_FAVOR_SONGLIST, mListFavor);
    }

    /**
     * Asks the server to remove one favor. The local list is changed only after success, when
     * mHandler receives the captured index and deletes that row.
     */
    private void cancleFavor(final int edit) {
        int favorId = mListFavor.get(edit).favorId;
        IHTAPIUserFavorRemove removeTask = new IHTAPIUserFavorRemove(mActivity, favorId);
        removeTask.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallEnd(IHTAPIBase iHTAPIBase) {
                if (iHTAPIBase.isSuccess()) {
                    if (mHandler != null) {
                        Message msg = new Message();
                        // The index captured when the request began is what the success
                        // message removes.
                        msg.arg1 = edit;
                        msg.what = FavorSongList.MESSAGE_CANCLE_FAVOR_SUCCESS;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    // The server's message, when present, is attached as obj, but the failure case
                    // shows a fixed string.
                    Message msg = new Message();
                    msg.what = FavorSongList.MESSAGE_CANCLE_FAVOR_FAILED;
                    if (iHTAPIBase.getMsgString() != null)
                        msg.obj = iHTAPIBase.getMsgString();
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase iHTAPIBase) {

            }
        });
        removeTask.startSearch();
    }

    /**
     * Queues at most one page request and returns false without queuing when the end was reached,
     * the pool is missing or a request is already in flight.
     */
    private boolean gotoDownloadOnePage() {
        boolean bRet = false;
        if (!mIsEof && mDnldThread != null && !mIsDownloading) {
            mIsDownloading = true;
            mDnldThread.addDownloadTask(mHandler, getCurDownloadUrl(), mCurPageNum, 1);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Builds the song-list URL from the mediaId of the favor at mCurrentEdit; a mediaId of 0 or
     * less yields null, which is passed to the pool as is.
     */
    private String getCurDownloadUrl() {
        int mediaId = mListFavor.get(mCurrentEdit).mediaId;
        String apiUrl = null;
        if (mediaId > 0) {
            apiUrl = ApiUtils.getApiGeDanSongList(Integer.toString(mediaId));
            Log.e("xwk_test", "--------------->getCurDownloadUrl:apiUrl=" + apiUrl);
        }
        return apiUrl;
    }

    /**
     * Reuses a single ShareWindow, filling it with the current favor's title (used for both text
     * fields) and image before showing it at the bottom of the main view.
     */
    private void share() {
        if (shareWindow == null)
                shareWindow = new ShareWindow(mActivity);
        MusicFavorInfo info = mListFavor.get(mCurrentEdit);
        shareWindow.setShareContent(info.title,info.title,info.imgUrl,1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * A null list or an out-of-range position leaves curSong null. The whole list is serialized
     * with MusicParser.DEFAULT_INTENT_MAX_SONG_NUM and sent along with the position, and a new
     * DisplayDevice becomes current before each play.
     */
    private void playSong(List<MusicSongInfo> songList, int position) {
        MusicSongInfo curSong = null;
        if (songList != null && position < songList.size() && position >= 0)
            curSong = songList.get(position);

        DisplayDevice device = new DisplayDevice();
        MusicManager.getInstance().setCurrentDevice(device);

        MusicManager.getInstance().putSong(mActivity, curSong, -1, MusicParser.songList_toJsonString(songList, MusicParser.DEFAULT_INTENT_MAX_SONG_NUM), position, mIsPlayAll);
    }

    /**
     * A new popup is built each time and titled from the favor at mCurrentEdit, so mCurrentEdit
     * must already point at the tapped row.
     */
    private void showEditDialog() {
        menuWindow = new FavorOtherEditWindow(mActivity, itemsOnClick);
        menuWindow.setTitle(mListFavor.get(mCurrentEdit).title);
        // 显示窗口
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    //为弹出窗口实现监听类
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // The popup is dismissed first, and the action then uses the mCurrentEdit value set
            // when it opened.
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:
                    // Resets paging and clears mSongList so the new page replaces the previous
                    // list instead of being appended to it.
                    mIsEof = false;
                    mIsDownloading = false;
                    mSongList = null;
                    gotoDownloadOnePage();
                    break;
                case R.id.btn_cancle_favor:
                    cancleFavor(mCurrentEdit);
                    break;
                case R.id.btn_share:
                    share();
                    break;
            }
        }
    };

    /**
     * Forwards a downloaded bitmap and its row index to mHandler; with no handler nothing else
     * will receive the bitmap, so it is recycled at once.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener {

        @Override
        public void onPictureDownload(Integer index, Bitmap bmp) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.arg1 = index;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            } else {
                bmp.recycle();
            }
        }
    }

    /**
     * Normal-mode rows show an image and title, plus an edit button whose tag points back to its
     * holder so that SingleEditListener can read the row position.
     */
    public class SongAdapter extends BaseAdapter {
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
        private ViewHolder mholder;
        private ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();
        @Override
        public int getCount() {
            return mListFavor.size();
        }

        @Override
        public Object getItem(int position) {
            return mListFavor.get(position);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            mholder = new ViewHolder();
            if (view == null) {
                view = View.inflate(mActivity, R.layout.favor_img_list_item, null);
                mholder.songImag = (ImageView) view.findViewById(R.id.iv_song_img);
                mholder.songName = (TextView) view.findViewById(R.id.tv_song_name);
                mholder.singleEdit = (ImageButton) view.findViewById(R.id.ibtn_single_edit);
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                mViewHolders.add(mholder);
                view.setTag(mholder);
            } else {
                mholder = (ViewHolder) view.getTag();
            }
            // The tag and position are reset on every bind because recycled views move between
            // rows; without this the edit button would act on a stale index.
            mholder.singleEdit.setTag(mholder);
            mholder.position = index;
            MusicFavorInfo mediaInfo = mListFavor.get(index);
            // Rows without a usable image URL get the placeholder directly, so a recycled row does
            // not keep the previous row's picture.
            if (UIFactory.validString(mediaInfo.imgUrl))
                x.image().bind(mholder.songImag, mediaInfo.imgUrl, options);
            else
                mholder.songImag.setImageResource(R.drawable.icon_no_pic);
            String songName = mListFavor.get(index).title;
            mholder.songName.setText(songName);


            return view;
        }
    }

    /**
     * position stays -1 until getView binds the holder to a row.
     */
    class ViewHolder {
        ImageView songImag;
        TextView songName;
        ImageButton singleEdit;
        int position = -1;
    }

    //单个点击编辑
    private class SingleEditListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ViewHolder vh = (ViewHolder) v.getTag();
            mCurrentEdit = vh.position;
            showEditDialog();
        }
    }

    /**
     * A Handler built with no Looper argument uses the creating thread's Looper, so list and
     * adapter changes posted from network callbacks run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // page download result
                case 1: {
                    switch (msg.arg1) {
                        // download succeeded
                        case XDnldThreadPool.DOWNLOAD_SUCCESS: {
                            String jsonStr = (String) msg.obj;
                            List<MusicSongInfo> songList = new ArrayList<>();
                            MusicParser.parseSongList(jsonStr, songList);
                            // A page shorter than PAGE_SIZE is treated as the last: 20 songs leave
                            // mIsEof false, while 7 set it true. A non-empty page is appended and
                            // triggers playback, and an empty one only shows a toast.
                            if (songList.size() < PAGE_SIZE) {
                                mIsEof = true;
                            }
                            if (mSongList == null) {
                                mSongList = new ArrayList<>();
                            }
                            if (songList.size() > 0) {
                                mSongList.addAll(songList);
                                sendEmptyMessage(FavorSongList.MESSAGE_PLAY_SONG_LIST);
                            } else {
                                ToastSNS.show(mActivity,R.string.play_list_is_null);
                            }
                            // Cleared after processing so the next play can queue a request.
                            mIsDownloading = false;
                        }
                        break;

                        // download failed
                        case XDnldThreadPool.DOWNLOAD_FAILED: {
                            // A failed download also ends paging, and only the play action resets
                            // both flags.
                            mIsEof = true;
                            mIsDownloading = false;
                        }
                        break;
                    }
                }
                break;

                case FavorSongList.MESSAGE_PLAY_SONG_LIST: {
                    // Playback always starts from the first song of the accumulated list.
                    mIsPlayAll = true;
                    playSong(mSongList, 0);
                    break;
                }

                case FavorSongList.MESSAGE_CANCLE_FAVOR_SUCCESS:
                    // arg1 is an index into mListFavor. Both adapters read that list. The
                    // manager selection is keyed by position, so it is cleared as rows shift.
                    mListFavor.remove(msg.arg1);
                    mAdapter.notifyDataSetChanged();
                    if (adapter != null) {
                        adapter.map.clear();
                        adapter.notifyDataSetChanged();
                        setSelectNum();
                    }
                    ToastSNS.show(mActivity,R.string.delete_success);
                    break;

                case FavorSongList.MESSAGE_CANCLE_FAVOR_FAILED:
                    ToastSNS.show(mActivity,R.string.format_error);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * What a tap does depends on the attached adapter. In normal mode it opens SongItemActivity
     * with the favor's id, name and image URL as string extras. In manager mode it toggles that
     * row's entry in the selection map.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mList.getAdapter() == mAdapter) {
            mCurrentEdit = position;
            MusicFavorInfo info = mListFavor.get(mCurrentEdit);
            Intent intent = new Intent(getContext(),SongItemActivity.class);
            intent.putExtra("favor_type","list");
            intent.putExtra("favor_id",String.valueOf(info.mediaId));
            intent.putExtra("favor_name",info.title);
            intent.putExtra("favor_url",info.imgUrl);
            startActivity(intent);
        } else {
            // A missing key counts as unchecked, so the first tap stores true and later taps flip
            // it; tapping row 3 twice leaves {3=false}, which setSelectNum does not count.
            adapter.map.put(position, adapter.map.containsKey(position)?!adapter.map.get(position):true);
            setSelectNum();
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb:
                select();
                break;
            case R.id.btn_edit_all:
                Manager();
                break;
        }
    }

    /**
     * Switches manager mode on and off by swapping adapters. ManagerAdapter is created once and
     * kept, so checked rows persist between visits. Leaving dismisses the FavorWindow that
     * showWindow created on entry.
     */
    private void Manager() {
        if (mList.getAdapter() == mAdapter) {
            if (adapter == null) {
                adapter = new ManagerAdapter();
            }
            mList.setAdapter(adapter);
            cb.setVisibility(View.VISIBLE);
            tvSelectNum.setVisibility(View.VISIBLE);
            btnManager.setText(R.string.cancel);
            showWindow();
            setSelectNum();
        } else {
            mList.setAdapter(mAdapter);
            cb.setVisibility(View.GONE);
            tvSelectNum.setVisibility(View.GONE);
            btnManager.setText(R.string.Management);
            window.dismiss();
        }
    }

    /**
     * The bottom action window is created once and shown again on each entry to manager mode.
     */
    private void showWindow() {
        if (window == null) {
            window = new FavorWindow(mActivity, listener);
        }
        window.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    //监听
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    // Checked favors are collected as objects, in ascending position order because
                    // the map is a TreeMap, before any removal can shift the positions the map
                    // keys refer to.
                    List<MusicFavorInfo> list =new ArrayList<>();
                    for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
                        if (e.getValue()) {
                            list.add(mListFavor.get(e.getKey()));
                        }
                    }
                    // If nothing is checked, no request is sent and a toast asks the user to
                    // select.
                    if (list.size() != 0)
                        SelectFavor(list,0);
                    else {
                        ToastSNS.show(mActivity,R.string.play_select);
                    }
                    break;
            }
        }
    };


    /**
     * Checking the header box marks every current position true; unchecking clears the map, so
     * every row reads as unchecked.
     */
    protected void select() {
        if (cb.isChecked()) {
            for(int i = 0; i < mListFavor.size(); i++)
                adapter.map.put(i, true);
        } else {
            adapter.map.clear();
        }
        setSelectNum();
        adapter.notifyDataSetChanged();
    }

    /**
     * Manager-mode rows over the same mListFavor. The map holds check state per position and is
     * read back on each bind, so recycled checkboxes show the right state.
     */
    private class ManagerAdapter extends BaseAdapter {
        private ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();
        private Map<Integer,Boolean> map = new TreeMap<Integer,Boolean>();
        @Override
        public int getCount() {
            return mListFavor.size();
        }

        @Override
        public Object getItem(int i) {
            return mListFavor.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder vh;
            //判断为空来提升效率
            if (view != null) {
                vh = (ViewHolder) view.getTag();
            } else {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                view = inflater.inflate(R.layout.favor_manager,viewGroup,false);
                vh = new ViewHolder();
                view.setTag(vh);
                vh.cb = (CheckBox) view.findViewById(R.id.btn_selector);
                vh.tv = (TextView) view.findViewById(R.id.tv_song_name);
                vh.iv = (ImageView) view.findViewById(R.id.iv_song_img);
            }
            x.image().bind(vh.iv,mListFavor.get(i).imgUrl,options);
            // Positions that were never tapped have no entry and show unchecked.
            vh.cb.setChecked(map.containsKey(i)?map.get(i):false);
            vh.tv.setText(mListFavor.get(i).title);
            return view;
        }

        private class ViewHolder {
            CheckBox cb;
            TextView tv;
            ImageView iv;
        }
    }


    //取消收藏
    protected void SelectFavor(final List<MusicFavorInfo> list, final int i) {
        if (list.size() == i) {
            // Entries are removed by object, not index, so shifting positions do not matter; the
            // favor list is then requested again from the server.
            mListFavor.removeAll(list);

            IHTAPIUserFavorGet task = new IHTAPIUserFavorGet(mActivity);
            task.startSearch();
            adapter.notifyDataSetChanged();
            mAdapter.notifyDataSetChanged();
            adapter.map.clear();
            setSelectNum();
            ToastSNS.show(mActivity,R.string.delete_success);
            return;
        }
        MusicFavorInfo info = list.get(i);
        IHTAPIUserFavorRemove task = new IHTAPIUserFavorRemove(mActivity, info.favorId);
        task.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase iHTAPIBase) {
                SelectFavor(list,i+1);
            }
        });
        task.startSearch();
    }


    /**
     * Counts only true entries, because rows toggled off stay in the map as false. It reads
     * adapter.map, so it is called only after manager mode has created the adapter.
     */
    private void setSelectNum() {
        int count = 0;
        for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
            if (e.getValue()) {
                count++;
            }
        }
        tvSelectNum.setText(getString(R.string.selected)+count);
    }
}
