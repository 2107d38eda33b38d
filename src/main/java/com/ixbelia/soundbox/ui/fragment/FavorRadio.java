/*
 * Shows the user's favorite radio stations and lets them play, share or unfavorite a single
 * station, or switch to a manage mode for deleting several at once. initData fills mFavorList, and
 * both list adapters read that list. A tap sets mCurPosition and posts MESSAGE_PLAY_SINGLE_SONGS.
 * The handler then resolves the favorites into mSongList through either the Ximalaya or the TuneIn
 * lookup and moves through MESSAGE_SONGLIST_GETTED, MESSAGE_PREPARE_PLAY_SONG and
 * MESSAGE_START_PLAY into MusicPlayUtils. Network callbacks report through mHandler, so list and
 * view changes happen on the handler's thread.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.ixbelia.headend.api.IHTAPIGetTuneinRadioInfo;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.FavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.ximalaya.api.IHTAPIXmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class FavorRadio extends Fragment implements View.OnClickListener{
    /**
     * Values of Message.what handled by mHandler. MusicPlayUtils is given MESSAGE_START_PLAY so it
     * can post back once the user picks a playback target.
     */
    protected static final int MESSAGE_CANCLE_FAVOR_SUCCESS = 258;
    protected static final int MESSAGE_CANCLE_FAVOR_FAILED = 259;
    protected static final int MESSAGE_PLAY_SINGLE_SONGS = 513;
    protected static final int MESSAGE_SONGLIST_GETTED = 512;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 514;
    protected static final int MESSAGE_START_PLAY = 515;
    public static final int MESSAGE_REMOTE_PLAY = 2304;
    private ShareWindow shareWindow;

    /**
     * Favorite categories passed to IHTUserMng.getFavorList. Only TYPE_FAVOR_RADIO is used here;
     * the non-Chinese path passes the literal 11.
     */
    protected static final int TYPE_FAVOR_SONGS = 1;
    protected static final int TYPE_FAVOR_SONGLIST = 2;
    protected static final int TYPE_FAVOR_SINGERS = 3;
    protected static final int TYPE_FAVOR_RADIO = 4;
    protected static final int TYPE_FAVOR_TALKINGBOOK = 5;

    private FavorOtherEditWindow menuWindow;
    protected MusicPlayUtils mPlayUtil;
    private Activity mActivity;
    public SongAdapter mAdapter;
    public ListView mList;
    /**
     * Index of the row being acted on, set by a row tap or a row's edit button.
     * MESSAGE_SONGLIST_GETTED overwrites it with the play index, which after Ximalaya filtering is
     * an index into mSongList.
     */
    private int mCurPosition;
    private List<MusicFavorInfo> mFavorList;
    /**
     * Playable entries built from mFavorList. The Ximalaya path presizes it with null slots, and
     * the TuneIn path replaces it with the lookup result.
     */
    private List<MusicSongInfo> mSongList;
    private boolean mIsPlayAll;
    private int mCurrentEdit;
    private Dialog mDailog;

    private ImageOptions options = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.icon_no_pic)
            .setFailureDrawableId(R.drawable.icon_no_pic)
            .build();

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so every message
     * below runs on that thread, one at a time.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_VIEWHOLDER_RESETBMP:
                    Bitmap bmp = (Bitmap) msg.obj;
                    // setBitmap returns false when no tracked holder shows this position, and only
                    // then is the bitmap recycled here.
                    if(!mAdapter.setBitmap(msg.arg1, bmp))
                        bmp.recycle();
                    break;
                case MESSAGE_SONGLIST_GETTED:
                    hideWaitDialog();
                    // arg1 is the play index, already shifted down for any stations dropped in
                    // checkSearchFinished.
                    mCurPosition = msg.arg1;
                    List<MusicSongInfo> songList = (List<MusicSongInfo>) msg.obj;
                    // Playback continues only if at least one station resolved; otherwise the wait
                    // dialog just closes.
                    if (songList != null && songList.size() > 0)
                        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;
                case MESSAGE_PREPARE_PLAY_SONG:
                    if(mPlayUtil == null)
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    // With a valid device MusicPlayUtils shows its own dialog and later posts
                    // MESSAGE_START_PLAY; otherwise playback goes straight on with arg1 set to 0.
                    if (mPlayUtil.isDeviceValid())
                        mPlayUtil.showPlayDialog();
                    else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    mPlayUtil.playSong(mSongList, mCurPosition, msg.arg1, mIsPlayAll);
                    break;
                case MESSAGE_PLAY_SINGLE_SONGS:
                    startGetPlayRescouce();
                    break;
                case MESSAGE_CANCLE_FAVOR_SUCCESS:
                    // arg1 is the position captured when the removal started. Removing it shifts
                    // later favorites up by one, so the manage-mode selection map, keyed by
                    // position, is cleared instead of being left pointing at the wrong rows.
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
                default:
                    break;
            }
        }
    };
    public FavorWindow window;
    public CheckBox cb;
    public TextView tvSelectNum;
    public Button btnManager;
    private ManagerAdapter adapter;

    private void startGetPlayRescouce() {
        // Chinese locale plays radios through Ximalaya, otherwise through TuneIn
        if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0)
            startGetXmlyRadioListAndPlay(mFavorList, mCurPosition);
        else
            startGetTuneinRadioList(mFavorList, mCurPosition);
    }

    /**
     * Resolves every favorite in one batch request, building ids by mediaId in list order. With an
     * empty list nothing is requested and no message is sent, so nothing plays.
     */
    private void startGetTuneinRadioList(List<MusicFavorInfo> favorList, final int position) {
        mSongList.clear();
        if (favorList.size() != 0) {
            long[] ids = new long[mFavorList.size()];
            for (int i = 0; i < mFavorList.size(); i++) {
                    ids[i] = mFavorList.get(i).mediaId;
            }
            IHTAPIGetTuneinRadioInfo searchRadioInfo = new IHTAPIGetTuneinRadioInfo(mActivity, ids);
            searchRadioInfo.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

                @Override
                public void onIHTCallBegin(IHTAPIBase searcher) {

                }

                @Override
                public void onIHTCallEnd(IHTAPIBase searcher) {
                    IHTAPIGetTuneinRadioInfo s = (IHTAPIGetTuneinRadioInfo) searcher;
                    // The result replaces mSongList whole, and position is forwarded as is,
                    // without the id-0 filtering the Ximalaya path applies.
                    mSongList = s.getSongInfos();
                    if (mHandler != null) {
                        Message msg = new Message();
                        msg.what = MESSAGE_SONGLIST_GETTED;
                        msg.arg1 = position;
                        msg.obj = mSongList;
                        mHandler.sendMessage(msg);
                    }
                }
            });
            searchRadioInfo.startSearch();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.song_list_view, container,false);
    }

    @Override
    public void onViewCreated(View mRooView, @Nullable Bundle savedInstanceState) {
        // initData must run before SongAdapter is attached, because getCount reads mFavorList.
        mActivity = getActivity();
        mList = (ListView) mRooView.findViewById(R.id.lv_song_list);
        cb = (CheckBox) mRooView.findViewById(R.id.cb);
        tvSelectNum = (TextView) mRooView.findViewById(R.id.tv_select_num);
        btnManager = (Button) mRooView.findViewById(R.id.btn_edit_all);
        cb.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        mList.setOnItemClickListener(new onFavorRadioItemClick());
        initData();
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
    }
    /**
     * getFavorList fills the list passed to it. The category differs by locale, so a locale change
     * shows a different set of favorites.
     */
    public void initData() {
        mFavorList = new ArrayList<>();
        mSongList = new ArrayList<>();

        if (LanguageUtils.isZh(getActivity().getApplicationContext()) == 0)
            IHTUserMng.getInstance().getFavorList(TYPE_FAVOR_RADIO, mFavorList);
        else
            IHTUserMng.getInstance().getFavorList(11, mFavorList);
    }

    /**
     * Starts one lookup per favorite, all in flight at once. Each callback writes into slot
     * iFavor, captured per iteration, so results keep favorite order whatever order the lookups
     * finish in.
     */
    private void startGetXmlyRadioListAndPlay(List<MusicFavorInfo> favorList
            , final int position) {
        mSongList.clear();
        // Null slots mark lookups that have not answered yet; checkSearchFinished waits until none
        // remain.
        for (int i = 0; i < favorList.size(); i++)
            mSongList.add(null);
        showWaitDialog();
        for (int i = 0; i < favorList.size(); i++) {
            final int iFavor = i;
            MusicFavorInfo favorInfo = favorList.get(i);
            if (favorInfo != null) {
                IHTAPIXmlyRadioInfo searchRadioInfo = new IHTAPIXmlyRadioInfo(mActivity, favorInfo.title, favorInfo.mediaId);
                searchRadioInfo.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

                    @Override
                    public void onIHTCallBegin(IHTAPIBase searcher) {

                    }

                    @Override
                    public void onIHTCallEnd(IHTAPIBase searcher) {
                        IHTAPIXmlyRadioInfo s = (IHTAPIXmlyRadioInfo) searcher;
                        MusicSongInfo songInfo = s.getSongInfo();
                        if (songInfo != null) {
                            mSongList.set(iFavor, songInfo);
                        } else {
                            // A failed lookup still fills its slot with an empty entry, so
                            // completion can be detected; the filter in checkSearchFinished
                            // removes entries whose id is 0.
                            mSongList.set(iFavor, new MusicSongInfo());
                        }
                        // Every callback checks, but only the one that fills the last null slot
                        // finds all done and sends the message.
                        checkSearchFinished(position);
                    }
                });
                searchRadioInfo.startSearch();
            }
        }
    }

    /**
     * Each call creates a new Dialog and replaces mDailog, so hideWaitDialog dismisses only the
     * newest one.
     */
    private void showWaitDialog() {
        mDailog = new Dialog(getActivity(), R.style.draw_dialog);
        mDailog.setContentView(R.layout.dialog_waiting);
        mDailog.show();
    }

    protected void hideWaitDialog() {
        if (mDailog != null && mDailog.isShowing())
            mDailog.dismiss();
    }

    /**
     * Drops unresolved stations and shifts the play index so it still points at the tapped
     * station. Example: four favorites, tap at 2, slots 0 and 1 have id 0. At j=1 the entry is
     * removed and position becomes 1; at j=0 it is removed and position becomes 0, which is the
     * old slot 2. If the tapped station itself is dropped, position ends on the station after it.
     */
    private void checkSearchFinished(int position) {
        boolean allSearched = true;
        for (int j = 0; j < mSongList.size(); j++) {
            if (mSongList.get(j) != null)
                continue;
            allSearched = false;
            break;
        }
        if (allSearched) {
            // drop radios whose lookup returned nothing
            for (int j = mSongList.size() - 1; j >= 0; j--) {
                MusicSongInfo songInfo = mSongList.get(j);
                if (songInfo.id == 0) {
                    mSongList.remove(j);
                    if (j < position)
                        position--;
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
     * The menu window is built once and reused. Its title comes from mCurPosition, so the caller
     * must set that first, as SingleEditListener does.
     */
    private void showEditDialog() {

        if (menuWindow == null)
            menuWindow = new FavorOtherEditWindow(mActivity, itemsOnClick);
        menuWindow.setTitle(mFavorList.get(mCurPosition).title);
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置

    }

    /**
     * Each choice dismisses the menu first. Play goes through the handler so it follows the same
     * lookup path as a row tap, with mCurPosition already set.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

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
                    // 分享
                    share();
                    break;
                default:
                    break;
            }
        }

    };
    private void share() {
        if (shareWindow == null)
            shareWindow = new ShareWindow(mActivity);

        MusicFavorInfo musicFavorInfo = mFavorList.get(mCurPosition);
        // The station title is passed both as the share title and as the share text.
        shareWindow.setShareContent(musicFavorInfo.title, musicFavorInfo.title, musicFavorInfo.imgUrl, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }
    /**
     * The success message carries the position passed in, not mCurPosition as it is when the
     * server answers.
     */
    private void cancleFavor(final int position) {
        // The removal is keyed by favorId, the favorite record, not by mediaId, the station.
        int id = mFavorList.get(position).favorId;
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, id);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if(searcher.isSuccess()){
                    if(mHandler != null){
                        Message msg = new Message();
                        msg.arg1 = position;
                        msg.what = MESSAGE_CANCLE_FAVOR_SUCCESS;
                        mHandler.sendMessage(msg);
                    }
                }else {
                    // The server's message string is attached, but the handler shows a fixed error
                    // string instead.
                    Message msg = new Message();
                    msg.what = MESSAGE_CANCLE_FAVOR_FAILED;
                    if(searcher.getMsgString() != null)
                        msg.obj = searcher.getMsgString();
                    mHandler.sendMessage(msg);
                }
            }
        });
        remove.startSearch();
    }
    /**
     * Normal-mode adapter, one row per favorite with an edit button that opens the per-station
     * menu.
     */
    class SongAdapter extends BaseAdapter{
        private List<ViewHolder> mViewHolders = new ArrayList<>();
        private ViewHolder mholder;
        private ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();
        public SongAdapter() {
        }

        @Override
        public int getCount() {
            return mFavorList.size();
        }
        /**
         * Matches rows by holder.position rather than by view, because holders are recycled. Every
         * tracked holder that currently shows the position gets a circular copy, and the method
         * returns true if at least one did.
         */
        public boolean setBitmap(int position, Bitmap bmp){
            boolean ret = false;

            if(bmp != null){
                int iCount = 0;
                for(ViewHolder vh : mViewHolders){
                    if(vh.position == position){
                        Bitmap circleHeadImag = UIFactory.createCircleBitmap(bmp);
                        vh.songImag.setImageBitmap(circleHeadImag);
                        iCount ++;
                    }
                }
                if(iCount > 0)
                    ret = true;
            }
            return ret;
        }

        @Override
        public Object getItem(int position) {
            return mFavorList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is allocated on every call, but on reuse it is replaced by the one
            // stored in the view's tag.
            mholder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.favor_img_list_item, null);
                mholder.songImag = (ImageView) convertView.findViewById(R.id.iv_song_img);
                mholder.songName = (TextView) convertView.findViewById(R.id.tv_song_name);
                mholder.singleEdit = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                mViewHolders.add(mholder);
                convertView.setTag(mholder);
            }else
                mholder = (ViewHolder) convertView.getTag();
            // Tagging the edit button with the holder lets SingleEditListener read the row's
            // current position at click time.
            mholder.singleEdit.setTag(mholder);

            MusicFavorInfo favorInfo = mFavorList.get(position);
            if(UIFactory.validString(favorInfo.imgUrl))
                x.image().bind(mholder.songImag, favorInfo.imgUrl, options);
            else
                mholder.songImag.setImageResource(R.drawable.icon_no_pic);
            // Updated on every bind so a recycled holder reports the row it shows now, not the one
            // it was created for.
            mholder.position = position;
            String title = mFavorList.get(position).title;

            mholder.songName.setText(title);

            return convertView;
        }
    }

    class ViewHolder{
        ImageView songImag;
        TextView songName;
        ImageButton singleEdit;
        /**
         * -1 means the holder has not been bound to a row yet.
         */
        int position = -1;
    }
    /**
     * Forwards a downloaded picture to mHandler so it is applied on the handler's thread, or
     * recycles it when there is no handler.
     */
    public class OnMediaPictureDownloadListener implements PictureDownload.OnPictureDownloadListener{

        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            if (mHandler != null) {
                Message msg = new Message();
                msg.what = MESSAGE_VIEWHOLDER_RESETBMP;
                msg.arg1 = position;
                msg.obj = bmp;
                mHandler.sendMessage(msg);
            } else
                bmp.recycle();

        }

    }
    private class SingleEditListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            mCurPosition = holder.position;
            showEditDialog();
        }
    }
    /**
     * Click handler for FavorWindow's button. It collects the checked favorites, and since map is
     * a TreeMap, it iterates keys in ascending order, so the list follows list order.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    List<MusicFavorInfo> list = new ArrayList<>();
                    for (Map.Entry<Integer, Boolean> e : adapter.map.entrySet()) {
                        if (e.getValue()) {
                            // Keys are indices into mFavorList as it stood when the rows were
                            // checked.
                            list.add(mFavorList.get(e.getKey()));
                        }
                    }
                    if (list.size() != 0) {
                        ToastSNS.show(mActivity, R.string.waiting);
                        selectFavor(list, 0);
                    } else
                        ToastSNS.show(mActivity, R.string.play_select);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb:
                select();
                break;
            case R.id.btn_edit_all:
                // The adapter currently attached tells which mode is active, so this one button
                // enters and leaves manage mode.
                if (( mList).getAdapter() instanceof SongAdapter) {
                    manager();
                } else {

                    (mList).setAdapter(mAdapter);
                    cb.setVisibility(View.GONE);
                    tvSelectNum.setVisibility(View.GONE);
                    btnManager.setText(R.string.Management);
                    window.dismiss();
                }

                break;
        }
    }
    /**
     * ManagerAdapter is created once and kept, so its selection map survives leaving and
     * re-entering manage mode.
     */
    private void manager() {
        if (adapter == null) adapter = new ManagerAdapter();
        ( mList).setAdapter(adapter);
        cb.setVisibility(View.VISIBLE);
        tvSelectNum.setVisibility(View.VISIBLE);
        btnManager.setText(R.string.cancel);
        showWindow();
        setSelectNum();
    }
    private void showWindow() {
        if (window == null)
            window = new FavorWindow(mActivity, listener);
        window.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
    private class ManagerAdapter extends BaseAdapter {
        /**
         * Maps row position to its checked state; a missing key means unchecked. Unchecking stores
         * false rather than removing the key.
         */
        private Map<Integer, Boolean> map = new TreeMap<Integer, Boolean>();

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.favor_manager, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.btn_selector);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.iv = (ImageView) convertView.findViewById(R.id.iv_song_img);
            }
            x.image().bind(holder.iv, mFavorList.get(position).imgUrl, options);

            // The containsKey check keeps an absent key from unboxing a null Boolean.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
            holder.tv.setText(mFavorList.get(position).title);

            return convertView;
        }

        private class ViewHolder {
            CheckBox cb;
            ImageView iv;
            TextView tv;
        }

    }
    /**
     * Counts only true entries, so rows toggled back to false are not counted.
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
     * Removes the selected favorites by recursion. Each removal's main-thread callback starts the
     * next one, so the requests run strictly one after another, and a request that fails still
     * moves the chain on. Example: with three selected, calls with i = 0, 1 and 2 each send a
     * removal, and the call with i = 3 prunes the local list, starts a favorites fetch with no
     * listener, clears the selection and refreshes both adapters.
     */
    protected void selectFavor(final List<MusicFavorInfo> list, final int i) {
        if (list.size() == i) {
            mFavorList.removeAll(list);

            IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
            get.startSearch();
            adapter.notifyDataSetChanged();
            mAdapter.notifyDataSetChanged();
            adapter.map.clear();
            setSelectNum();
            ToastSNS.show(mActivity, R.string.delete_success);

        } else {
            // remove the selected favorites one after another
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
     * Select-all marks every index from 0 to size - 1 as true; unchecking clears the map
     * completely.
     */
    private void select() {
        if (cb.isChecked())
            for (int i = 0; i < mFavorList.size(); i++)
                adapter.map.put(i, true);
        else
            adapter.map.clear();
        setSelectNum();
        adapter.notifyDataSetChanged();
    }
    /**
     * In normal mode a tap plays that station. In manage mode it toggles the row's check: an
     * absent key becomes true, true becomes false and false becomes true.
     */
    class onFavorRadioItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mList.getAdapter() instanceof SongAdapter) {
                mCurPosition = position;
                mIsPlayAll = false;
                mHandler.sendEmptyMessage(MESSAGE_PLAY_SINGLE_SONGS);
            } else {
                adapter.map.put(position, adapter.map.containsKey(position) ? !adapter.map.get(position)
                        : true);
                setSelectNum();
                adapter.notifyDataSetChanged();
            }
        }
    }

}
