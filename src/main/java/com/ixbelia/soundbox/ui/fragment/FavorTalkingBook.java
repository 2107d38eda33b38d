/*
 * Shows the user's favorite talking-book entries in a list and lets the user open, play, share or
 * delete them. initData fills mFavorList from IHTUserMng, and both adapters read that list:
 * SongAdapter for browsing and ManagerAdapter for multi-select, swapped by manager(). Playback
 * runs through mHandler in steps: MESSAGE_PLAY_SINGLE_SONGS fetches track info for the favorites,
 * MESSAGE_SONGLIST_GETTED stores the result in mSongList, and MESSAGE_PREPARE_PLAY_SONG then
 * MESSAGE_START_PLAY hand it to MusicPlayUtils. Deletion goes through IHTAPIUserFavorRemove,
 * either for one favorite from the row menu or one after another for a checked set, and then
 * refreshes the rows and the selection count.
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
import com.ixbelia.headend.api.IHTAPIGetIheartRadioInfo;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.FavorTakingBookDetailActivity;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.FavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.ximalaya.api.IHTAPIXmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FavorTalkingBook extends Fragment implements View.OnClickListener {
    public ListView mList;
    public SongAdapter mAdapter;
    public Button btnManager;
    public FavorWindow window;
    private Activity mActivity;
    public CheckBox cb;
    public TextView tvSelectNum;
    private ManagerAdapter adapter;

    private List<MusicSongInfo> mSongList;
    private List<MusicFavorInfo> mFavorList;

    /**
     * mCurPosition is the index in mFavorList of the favorite being acted on. It is set by a row
     * tap or by the row's edit button, read by the edit menu, share and cancel actions, and
     * rewritten from the fetch result's arg1 before playback.
     */
    private int mCurPosition, mCurrentEdit;
    private boolean mIsPlayAll;
    private ImageOptions options = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.icon_no_pic)
            .setFailureDrawableId(R.drawable.icon_no_pic)
            .build();
    private BitmapUtils mBitmapUtils;

    private FavorOtherEditWindow menuWindow;
    private ShareWindow shareWindow;

    protected static final int MESSAGE_CANCLE_FAVOR_SUCCESS = 0x0102;
    protected static final int MESSAGE_CANCLE_FAVOR_FAILED = 0x0103;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 0x0201;
    protected static final int TYPE_FAVOR_SONGS = 0x01;
    protected static final int TYPE_FAVOR_SONGLIST = 0x02;
    protected static final int TYPE_FAVOR_SINGERS = 0x03;
    protected static final int TYPE_FAVOR_RADIO = 0x04;
    protected static final int TYPE_FAVOR_TALKINGBOOK = 0x05;
    protected static final int MESSAGE_SONGLIST_GETTED = 0x0200;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x0202;
    protected static final int MESSAGE_START_PLAY = 0x0203;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 0x101;
    public static final int MESSAGE_REMOTE_PLAY = 0x900;

    /**
     * The Handler is bound to the Looper of the thread that constructs the fragment. API callbacks
     * post messages here, so changes to the lists and the views happen on that thread and not in
     * the callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PLAY_SINGLE_SONGS:
                    //获取当前收藏的播放资源并播放
                    startGetPlayResource();
                    break;
                // arg1 carries the favorite's index from the time of the request. Results
                // replace mSongList, and a null or empty result starts nothing.
                case MESSAGE_SONGLIST_GETTED:
                    //获取到部分数据
                    mCurPosition = msg.arg1;
                    List<MusicSongInfo> songInfos = (List<MusicSongInfo>)msg.obj;
                    if (songInfos != null && songInfos.size() > 0) {
                        mSongList = new ArrayList<>(songInfos);
                        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    }
                    break;
                // MusicPlayUtils is created on first use and then reused, and it is given
                // MESSAGE_START_PLAY as the message to send back. When isDeviceValid() is false,
                // no dialog is shown and MESSAGE_START_PLAY is sent directly with arg1 set to 0.
                case MESSAGE_PREPARE_PLAY_SONG:
                    //检查设备，必要时显示播放对话框，准备播放
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        final Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    // mCurPosition comes from the fetch message, and arg1 of this message is
                    // passed through unchanged as the third playSong argument.
                    mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                    break;
                case MESSAGE_CANCLE_FAVOR_SUCCESS:
                    // arg1 is an int, so this calls remove(int index), not remove(Object).
                    // ManagerAdapter's selection map is keyed by row index, so after the list
                    // shrinks the map is cleared rather than shifted. For example, removing row 1
                    // of 3 would leave a stale key 2 pointing past the end.
                    mFavorList.remove(msg.arg1);
                    mAdapter.notifyDataSetChanged();
                    if (adapter != null) {
                        adapter.map.clear();
                        adapter.notifyDataSetChanged();
                        setSelectNum();
                    }
                    ToastSNS.show(mActivity, R.string.delete_success);
                    break;
                case MESSAGE_CANCLE_FAVOR_FAILED:
                    ToastSNS.show(mActivity, R.string.format_error);
                    break;

            }
        }
    };
    protected MusicPlayUtils mPlayUtil;
    /**
     * Handles the buttons of the per-row edit menu. The menu is dismissed first, and each action
     * works on mCurPosition, which SingleEditListener set before the menu opened.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:
                    mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
                    break;

                case R.id.btn_cancle_favor:
                    cancleFavor(mCurPosition);
                    break;

                case R.id.btn_share:
                    share();
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Handles the delete button of the bottom window in manage mode. It collects the favorites
     * whose map value is true, in ascending index order because the map is a TreeMap, and passes
     * them to selectFavor starting at 0. With nothing checked it only shows a prompt.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btn_favor:
                    final List<MusicFavorInfo> list = new ArrayList<MusicFavorInfo>();
                    for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
                        if (e.getValue()) {
                            list.add(mFavorList.get(e.getKey()));
                        }
                    }
                    if (list.size() != 0) {
                        ToastSNS.show(mActivity, R.string.waiting);
                        selectFavor(list, 0);

                    } else {
                        ToastSNS.show(mActivity, R.string.play_select);
                    }

                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_list_view, container, false);
    }

    /**
     * initData must run before SongAdapter is attached, because getCount reads mFavorList and
     * initData is what creates it.
     */
    @Override
    public void onViewCreated(View mRooView, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        mList = (ListView)mRooView.findViewById(R.id.lv_song_list);
        cb = (CheckBox)mRooView.findViewById(R.id.cb);
        tvSelectNum = (TextView)mRooView.findViewById(R.id.tv_select_num);
        btnManager = (Button)mRooView.findViewById(R.id.btn_edit_all);
        cb.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        mList.setOnItemClickListener(new onFavorRadioItemClick());
        initData();
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
    }

    public void initData() {
        mFavorList = new ArrayList<>();
        mSongList = new ArrayList<>();
        // When isZh returns 0, getFavorList is called with TYPE_FAVOR_TALKINGBOOK; otherwise it is
        // called with type 12. Either way it fills the freshly created mFavorList, which replaces
        // any previous list object.
        if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0) {
            IHTUserMng.getInstance().getFavorList(TYPE_FAVOR_TALKINGBOOK, mFavorList);
        } else {
            IHTUserMng.getInstance().getFavorList(12, mFavorList);

        }
    }

    /**
     * Uses the same isZh test as initData: 0 selects the Xmly track lookup and any other value
     * selects the IheartRadio lookup. Both start from the current mCurPosition.
     */
    private void startGetPlayResource() {
        int lan = LanguageUtils.isZh(getActivity().getApplicationContext());
        if (lan == 0)
            startGetXmlyTrackListAndPlay(mFavorList, mCurPosition);
        else
            startGetIheartRadioAndPlay(mFavorList, mCurPosition);
    }

    /**
     * Sends the mediaId of every favorite, in list order, not only the chosen one. The chosen
     * index travels with the request as position, so the handler can restore it into mCurPosition
     * when the result arrives. An empty list returns before any request is made.
     */
    private void startGetIheartRadioAndPlay(List<MusicFavorInfo> favorList, final int position) {
        if (favorList.size() == 0)
            return;
        long[] ids = new long[favorList.size()];
        for(int i = 0; i < favorList.size(); i ++)
            ids[i] = favorList.get(i).mediaId;
        IHTAPIGetIheartRadioInfo searchSongInfo = new IHTAPIGetIheartRadioInfo(mActivity, ids);
        searchSongInfo.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIGetIheartRadioInfo s = (IHTAPIGetIheartRadioInfo)searcher;
                List<MusicSongInfo> songInfos = s.getSongInfos();
                // A null result sends no message, so the play flow stops at this point without any
                // feedback.
                if (songInfos != null && mHandler != null) {
                    Log.d("xwk_text", "songInfos geted");
                    Message msg = new Message();
                    msg.what = MESSAGE_SONGLIST_GETTED;
                    msg.arg1 = position;
                    msg.obj = songInfos;
                    mHandler.sendMessage(msg);
                }
            }
        });
        searchSongInfo.startSearch();
    }

    /** 显示编辑菜单 */
    private void showEditDialog() {
        // The menu window is created once and reused, and its title is set from the favorite at
        // mCurPosition on every call. It is anchored to the activity's R.id.main view, so the host
        // layout must contain that id.
        if (menuWindow == null) menuWindow = new FavorOtherEditWindow(mActivity, itemsOnClick);
        menuWindow.setTitle(mFavorList.get(mCurPosition).title);
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /** 分享 */
    private void share() {
        // The share window is created once and reused. The favorite's title fills both of the
        // first two share fields, followed by its image URL.
        if (shareWindow == null) shareWindow = new ShareWindow(mActivity);
        MusicFavorInfo info = mFavorList.get(mCurPosition);
        shareWindow.setShareContent(info.title, info.title, info.imgUrl, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Removes one favorite on the server by its favorId. The row index is captured so that the
     * success message removes the same row locally. The local list changes only after the server
     * reports success; a failure only shows an error toast.
     */
    private void cancleFavor(final int position) {
        int id = mFavorList.get(position).favorId;
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, id);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.arg1 = position;
                        msg.what = MESSAGE_CANCLE_FAVOR_SUCCESS;
                        mHandler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = MESSAGE_CANCLE_FAVOR_FAILED;
                    if (searcher.getMsgString() != null)
                        msg.obj = searcher.getMsgString();
                    mHandler.sendMessage(msg);
                }
            }
        });
        remove.startSearch();
    }

    /**
     * Follows the same flow as startGetIheartRadioAndPlay, but looks the ids up with
     * IHTAPIXmlyTrackInfo. It returns early when there are no favorites.
     */
    private void startGetXmlyTrackListAndPlay(List<MusicFavorInfo> favorList, final int position) {
        if (favorList.size() == 0)
            return;
        long[] ids = new long[favorList.size()];
        for(int i = 0; i < favorList.size(); i ++)
            ids[i] = favorList.get(i).mediaId;
        IHTAPIXmlyTrackInfo searchSongInfo = new IHTAPIXmlyTrackInfo(mActivity, ids);
        searchSongInfo.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                IHTAPIXmlyTrackInfo s = (IHTAPIXmlyTrackInfo)searcher;
                List<MusicSongInfo> songInfos = s.getSongInfos();
                if (songInfos != null && mHandler != null) {
                    Message msg = new Message();
                    msg.what = MESSAGE_SONGLIST_GETTED;
                    msg.arg1 = position;
                    msg.obj = songInfos;
                    mHandler.sendMessage(msg);
                }
            }
        });
        showWaitDialog();
        searchSongInfo.startSearch();
    }

    private void checkSearchFinished(final int position) {
        int j;
        boolean allSearched = true;
        for (j = 0; j < mSongList.size(); j++) {
            if (mSongList.get(j) == null) {
                allSearched = false;
                break;
            }
        }
        if (allSearched) {
            for (j = mSongList.size() - 1; j >= 0; j--) {
                if (mSongList.get(j).id == 0)
                    mSongList.remove(j);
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

    private void showWaitDialog() {

    }


    /**
     * Handles clicks at fragment level: the select-all checkbox and the manage/cancel toggle
     * button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb:
                select();
                break;

            case R.id.btn_edit_all:
                manager();
                break;
        }
    }

    /**
     * Switches between browse and manage mode, using the adapter the ListView currently holds to
     * tell which mode is active. ManagerAdapter is created once and reused, so its map, and with
     * it earlier checks, survives leaving and re-entering manage mode.
     */
    private void manager() {
        if (mList.getAdapter() == mAdapter) {

            if (adapter == null) {
                adapter = new ManagerAdapter();
            }
            mList.setAdapter(adapter);
            cb.setVisibility(View.VISIBLE);
            tvSelectNum.setVisibility(View.VISIBLE);
            btnManager.setText(R.string.cancel);
            setSelectNum();
            showWindow();
        } else {
            mList.setAdapter(mAdapter);
            cb.setVisibility(View.GONE);
            tvSelectNum.setVisibility(View.GONE);
            btnManager.setText(R.string.Management);
            // window is non-null here, because reaching this branch requires having entered manage
            // mode first, and entering called showWindow.
            window.dismiss();
        }
    }

    /** 显示底部按钮 */
    private void showWindow() {
        // The bottom delete window is created once with the delete listener and reused on every
        // later entry into manage mode.
        if (window == null)
            window = new FavorWindow(mActivity, listener);
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     *  全选
     */
    private void select() {
        // When checked, every index from 0 to size-1 is marked true; when unchecked, the map is
        // cleared so every row shows unchecked. For example, with 3 favorites the map becomes
        // {0=true, 1=true, 2=true} and the count reads 3.
        if (cb.isChecked()) {
            for (int i = 0; i < mFavorList.size(); i++) {
                adapter.map.put(i, true);
            }
        } else {
            adapter.map.clear();
        }
        setSelectNum();
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the favorites one request at a time. Each removal's main-thread callback calls this
     * method again with i+1, so the next request starts only after the previous one ends. When i
     * equals list.size(), the removed objects are taken out of mFavorList by equality, an
     * IHTAPIUserFavorGet request starts, both adapters refresh and the selection is cleared. For
     * example, with 2 checked items the calls run with i = 0, 1 and then 2, and the call with i =
     * 2 finishes.
     */
    protected void selectFavor(final List<MusicFavorInfo> list,final int i) {
        if (list.size() == i) {
            mFavorList.removeAll(list);
            IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
            get.startSearch();
            adapter.notifyDataSetChanged();
            mAdapter.notifyDataSetChanged();
            adapter.map.clear();
            setSelectNum();
            ToastSNS.show(mActivity ,R.string.delete_success);
        } else {
            MusicFavorInfo info = list.get(i);
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
            remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    selectFavor(list, i + 1);
                }
            });
            remove.startSearch();
        }
    }


    /**
     * Counts only the true entries, because tapping a checked row stores false instead of removing
     * its key.
     */
    private void setSelectNum() {
        int count = 0;
        for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
            if (e.getValue()) {
                count++;
            }
        }
        tvSelectNum.setText(getString(R.string.selected) + count);

    }

    /**
     * Adapter for manage mode that shows the same mFavorList rows, each with a checkbox. map holds
     * the checked state by row index, and a missing key means unchecked.
     */
    private class ManagerAdapter extends BaseAdapter {
        /**
         * A TreeMap keeps the keys sorted, so the delete listener gathers the checked favorites in
         * ascending index order.
         */
        private Map<Integer, Boolean> map = new TreeMap<>();

        @Override
        public int getCount() {
            return mFavorList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFavorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the row's holder from the view tag when a view is recycled. The checkbox is
         * always rebound from map, so a recycled row never keeps the previous row's check.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.favor_manager, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.btn_selector);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_song_img);
            }
            x.image().bind(holder.iv, mFavorList.get(position).imgUrl, options);
            holder.cb.setChecked(map.containsKey(position)? map.get(position) : false);
            holder.tv.setText(mFavorList.get(position).title);

            return convertView;
        }

        private class ViewHolder{
            CheckBox cb;
            TextView tv;
            ImageView iv;
        }
    }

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
     * Reads the holder that SongAdapter.getView stored as the button's tag. The position it takes
     * is therefore the row most recently bound to this button.
     */
    private class SingleEditListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            mCurPosition = holder.position;
            showEditDialog();
        }
    }
    /**
     * Row holder for SongAdapter. position starts at -1 and is rewritten on every bind, so the
     * edit button reports the row currently shown.
     */
    class ViewHolder {
        ImageView songImag;
        TextView songName;
        TextView songInfro;
        int position = -1;
        ImageButton singleEdit;
    }
    /** 收藏列表的Item事件 */
    class onFavorRadioItemClick implements AdapterView.OnItemClickListener {

        /**
         * In browse mode, an isZh value of 0 opens the detail activity with the favorite's mediaId
         * as a string extra; any other value stores the tapped index and starts playback. In
         * manage mode, a tap flips that row's flag, and a missing key counts as unchecked: missing
         * becomes true, true becomes false, false becomes true.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mList.getAdapter() == mAdapter) {
                if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0) {
                    Intent intent = new Intent(getContext(), FavorTakingBookDetailActivity.class);
                    intent.putExtra("favor_talkbook_id", "" + mFavorList.get(position).mediaId);
                    startActivity(intent);
                } else {
                    mCurPosition = position;
                    mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
                }
            } else {
                adapter.map.put(position, adapter.map.containsKey(position)? !adapter.map.get(position) : true);
                setSelectNum();
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Adapter for browse mode, built on mFavorList. Each row shows the favorite's image, title and
     * tm text, plus an edit button that opens the per-row menu.
     */
    class SongAdapter extends BaseAdapter{
        private List<ViewHolder> mListHolders = new ArrayList<>();
        private ViewHolder mholder;
        private ImageOptions options = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .build();
        public SongAdapter() {
        }

        @Override
        public int getCount() {
            return mFavorList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFavorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new holder is built on every call, but it is replaced by the tagged holder whenever
         * convertView is recycled, so only new views keep it and add it to mListHolders. The edit
         * button's tag and position are refreshed on each bind. An imgUrl that
         * UIFactory.validString rejects shows the placeholder directly; any other URL is loaded by
         * xUtils with the same placeholder used for loading and failure.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            mholder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.song_img_list_item, null);
                mholder.songImag = (ImageView) convertView.findViewById(R.id.iv_song_img);
                mholder.songName = (TextView) convertView.findViewById(R.id.tv_song_name);
                mholder.songInfro = (TextView) convertView.findViewById(R.id.tv_song_infor);
                mholder.singleEdit = (ImageButton)convertView.findViewById(R.id.ibtn_single_edit);
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                convertView.setTag(mholder);
                mListHolders.add(mholder);
            } else {
                mholder = (ViewHolder) convertView.getTag();
            }
            mholder.singleEdit.setTag(mholder);
            MusicFavorInfo favorInfo = mFavorList.get(position);
            if (UIFactory.validString(favorInfo.imgUrl)) {
                x.image().bind(mholder.songImag, favorInfo.imgUrl, options);
            } else {
                mholder.songImag.setImageResource(R.drawable.icon_no_pic);
            }
            mholder.position = position;
            String title = mFavorList.get(position).title;
            String intro = mFavorList.get(position).tm;
            mholder.songName.setText(title);
            mholder.songInfro.setText(intro);
            return convertView;
        }
    }

}
