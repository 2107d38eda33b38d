/*
 * A fragment that shows radio stations from the user's play history and lets the user act on each
 * one. initData keeps the history entries of one type, chosen from the language flag. It then
 * fetches their details either through IHTAPIXmlyMutilRadio or through an xUtils POST that carries
 * the saved session cookie. Each result reaches mHandler as MESSAGE_REFRES_RADIO, which installs
 * the rows, lines mHistoryList up with them, and refreshes SongAdapter. A row's edit button
 * records its index in mCurrentEdit and opens HistoryEditWindow, whose buttons play, download,
 * share, add to a song list, toggle favourite or delete that row.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIHistoryRemove;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicHistoryInfo;
import com.ixbelia.headend.api.parser.MusicResourceInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.HistoryEditWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.ximalaya.api.IHTAPIXmlyMutilRadio;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Lists the radio entries from the user's play history. It keeps only history of one type (4 when
 * Lan is 0, otherwise 11), fetches their details by id, and shows them. Row actions reach both
 * mHistoryList and list through the same index, mCurrentEdit, so mHistoryList is matched to list
 * when the rows arrive.
 */
public class HistoryRadio extends HistoryBaseFragment {
    private Activity mActivity;
    private ListView mList;
    /**
     * The history entries of the selected type. After MESSAGE_REFRES_RADIO it is replaced by the
     * matched subset, so entry i describes row i of list.
     */
    private List<MusicHistoryInfo> mHistoryList;
    private SongAdapter mAdapter;
    /**
     * Rows shown by SongAdapter. initData replaces it with a new empty list, the Ximalaya path has
     * the handler swap in its own list, and the HTTP path fills it in place.
     */
    private List<MusicSongInfo> list;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 257;
    protected static final int MESSAGE_REFRES_RADIO = 0;
    /**
     * MESSAGE_START_DNLD and MESSAGE_START_PLAY are handed, along with mHandler, to MusicDownUtils
     * and MusicPlayUtils. The handler then passes the message's arg1 on as their third argument.
     */
    protected static final int MESSAGE_START_DNLD = 1;
    protected static final int MESSAGE_UPDATE_FAVOR_INFO = 2;
    private static final int MESSAGE_START_PLAY = 3;

    /**
     * Set by SingleEditListener to the tapped row. Every menu action and MESSAGE_START_DNLD use it
     * to index list and mHistoryList together.
     */
    private int mCurrentEdit = 0;
    /**
     * Position last passed to play; MESSAGE_START_PLAY starts there.
     */
    private int mPlayPosition = 0;
    /**
     * The three popup windows are created on first use and reused afterwards.
     */
    private HistoryEditWindow menuWindow;
    private AddSongListWindow addSongListWindow;
    private ShareWindow shareWindow;
    private MusicPlayUtils mPlayUtil;
    protected static final int MESSAGE_HISTORY_REMOVE_SUCCESS = 0x101;
    protected static final int MESSAGE_HISTORY_REMOVE_FAILED = 0x102;
    private List<XmlyRadioInfo> mRadioList;
    private MusicDownUtils mMuicDnld;
    /**
     * Result of LanguageUtils.isZh. A value of 0 selects type 4 and the Ximalaya fetch; any other
     * value selects type 11 and the HTTP fetch.
     */
    private int Lan;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.song_list_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        mList = (ListView) view.findViewById(R.id.lv_song_list);
        RelativeLayout mTilteLayout = (RelativeLayout) view.findViewById(R.id.rlayout);
        // The title bar of the shared song_list_view layout is hidden here.
        mTilteLayout.setVisibility(View.GONE);
        // Both lists and the adapter must exist before initData runs. getCount returns 0 while
        // list is still null.
        mHistoryList = new ArrayList<>();
        mRadioList = new ArrayList<>();
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
        initData();
    }

    @Override
    public void initData() {

        // The manager's history covers every type; the loop below keeps only one.
        List<MusicHistoryInfo> mAllHistory = IHTUserMng.getInstance().getHistoryList();
        mHistoryList.clear();
        // A fresh empty list, so rows from an earlier call disappear until the new fetch returns.
        list = new ArrayList<>();

        Lan = LanguageUtils.isZh(this.getActivity().getApplicationContext());
        int type;
        if (Lan==0){
            type = 4;
        }else{
            type = 11;
        }
        // Example: history types [4, 1, 4] with Lan 0 leave the two type-4 entries in
        // mHistoryList, in their original order.
        for (MusicHistoryInfo historyInfo : mAllHistory) {
            if (historyInfo.type == type){
                mHistoryList.add(historyInfo);
            }
        }
        // list is empty at this point, so the view shows no rows until a fetch result arrives.
        mAdapter.notifyDataSetChanged();
        // With no matching entries no request is made, and list stays empty.
        if (mHistoryList.size() > 0) {
            // Ids follow mHistoryList order; entries with mediaId 7 and 9 give {7, 9}.
            long[] ids = new long[mHistoryList.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mHistoryList.get(i).mediaId;
            }
            LogUtils.d(HistoryRadio.class, "History list is :" + mHistoryList.size());

            if (Lan == 0) {


                // Declared final so the callback can read the results back from the same object.
                final IHTAPIXmlyMutilRadio mutilGet = new IHTAPIXmlyMutilRadio(mActivity, ids);
                mutilGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                    @Override
                    public void onIHTCallBegin(IHTAPIBase searcher) {

                    }

                    @Override
                    public void onIHTCallEnd(IHTAPIBase searcher) {
                        // The results are copied into a new list here; mHandler swaps it in and
                        // refreshes the adapter.
                        if (mHandler != null) {
                            // mRadioList is reused across calls rather than reallocated.
                            if (mRadioList == null){
                                mRadioList = new ArrayList<>();
                            }else{
                                mRadioList.clear();
                            }
                            List<MusicSongInfo> radios = new ArrayList<>();
                            // getRadioList fills the cleared mRadioList, which is then converted
                            // one-to-one into radios.
                            mutilGet.getRadioList(mRadioList);
                            for ( XmlyRadioInfo info : mRadioList){
                                MusicSongInfo songinfo = new MusicSongInfo();
                                info.toMusicSongInfo(songinfo);
                                radios.add(songinfo);
                            }
                            // msg.obj carries the new rows, which the handler adopts as list.
                            mHandler.obtainMessage(MESSAGE_REFRES_RADIO, radios).sendToTarget();
                        }
                    }
                });
                mutilGet.startSearch();

            } else {

                    // ApiUtils builds the request URL from all ids at once.
                    String requestUrl = ApiUtils.getTuneiRadioById(ids);
                    RequestParams params = new RequestParams(requestUrl);
                    // The last stored JSESSIONID is sent as a Cookie header with the request.
                    String mJSESSIONID = IHTPreferencesUser.getInstance().getLastJSessionID();
                    LogUtils.d(HistoryRadio.class,"broadcast url is :"+requestUrl);
                    params.setHeader("Cookie","JSESSIONID="+mJSESSIONID+";");
                    // An asynchronous POST. onError, onCancelled and onFinished do nothing, so
                    // after a failure list stays empty.
                    x.http().post(params, new Callback.CommonCallback<String>() {

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.d(HistoryRadio.class,"get result is :"+result);
                            // list is filled in place, and the empty message carries no obj, so
                            // the handler keeps this same list.
                            list.clear();
                            paraseTuneInRadioList(result ,list);
                            mHandler.sendEmptyMessage(MESSAGE_REFRES_RADIO);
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

        // Setting the listener again on each initData call replaces the earlier one.
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage();
                    // 21845: play the list starting at arg1
                    msg.what = 21845;
                    msg.arg1 = position;
                    mHandler.sendMessage(msg);
                }
            }
        });

    }

    /**
     * Expects a JSON object with a "res" array. Each element maps std to id, title to name, img to
     * posters, description to compose and orgurl to a single resource url, with type set to 11. A
     * missing key throws JSONException, which ends the loop but keeps rows already added. For
     * example, if the third element lacks "img", only the first two rows remain.
     */
    private void paraseTuneInRadioList(String result ,List<MusicSongInfo> list) {
        try {
            JSONObject json = new JSONObject(result);

            JSONArray res = json.getJSONArray("res");

            for (int i = 0;i < res.length() ;i++){
                MusicSongInfo info = new MusicSongInfo();
                JSONObject item = res.getJSONObject(i);
                info.id = item.getInt("std");
                item.getString("language");
                info.name = item.getString("title");
                info.posters = item.getString("img");
                info.compose= item.getString("description");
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
     * Forwards a downloaded bitmap and its row position to mHandler as
     * MESSAGE_VIEWHOLDER_RESETBMP. When mHandler is null the bitmap is recycled instead.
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
     * Renders list; both getItem and getView read it by position.
     */
    class SongAdapter extends BaseAdapter {
        private ViewHolder mholder;
        /**
         * Receives every ViewHolder created for a newly inflated row.
         */
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();
        private ImageOptions options;

        public SongAdapter() {
            // The same no-pic drawable is shown while an image loads and when it fails.
            options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.icon_no_pic)
                    .setFailureDrawableId(R.drawable.icon_no_pic).build();

        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is made on every call. It is kept only when a row is inflated; a
            // recycled view's tag replaces it otherwise.
            mholder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity,
                        R.layout.favor_img_list_item, null);
                mholder.songImag = (ImageView) convertView
                        .findViewById(R.id.iv_song_img);
                mholder.songName = (TextView) convertView
                        .findViewById(R.id.tv_song_name);
                mholder.singleEdit = (ImageButton) convertView
                        .findViewById(R.id.ibtn_single_edit);
                // There is one listener per inflated row. It finds the row through the button's
                // tag, not through a captured position.
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                mViewHolders.add(mholder);
                convertView.setTag(mholder);
            } else {
                mholder = (ViewHolder) convertView.getTag();
            }
            // Tagging the button with its holder lets SingleEditListener read holder.position.
            mholder.singleEdit.setTag(mholder);
            // A poster is bound only when the URL is valid; otherwise the placeholder shows.
            if (UIFactory.validString(list.get(position).posters)) {
                x.image().bind(mholder.songImag,
                        list.get(position).posters, options);
            } else {
                mholder.songImag.setImageResource(R.drawable.icon_no_pic);
            }
            // Reset on every bind, so a recycled row reports its current index.
            mholder.position = position;
            String title = list.get(position).name;
            mholder.songName.setText(title);
            return convertView;
        }

    }

    class ViewHolder {
        ImageView songImag;
        TextView songName;
        ImageButton singleEdit;
        /**
         * Stays -1 until the holder is first bound in getView.
         */
        int position = -1;
    }

    private class SingleEditListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            // Records the tapped row before the menu opens; every later menu action reads this
            // index.
            mCurrentEdit = holder.position;
            showEditDialog();
        }
    }

    /**
     * Creates the window once, sets the song, and anchors it at the bottom centre of the
     * activity's R.id.main view.
     */
    protected void showAddSongList(MusicSongInfo songInfo) {
        if (addSongListWindow == null) {
            addSongListWindow = new AddSongListWindow(mActivity);
        }
        addSongListWindow.setMusicSong(songInfo);
        addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Each button first dismisses the menu, then acts on the row at mCurrentEdit.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_play:
                    MusicSongInfo mSongInfo = list
                            .get(mCurrentEdit);
                    // Playback goes through mHandler case 21845 with arg1 set to mCurrentEdit,
                    // just as a row tap does.
                    Message msg = mHandler.obtainMessage();
                    msg.what = 21845;
                    msg.arg1 = mCurrentEdit;
                    msg.obj = mSongInfo;
                    mHandler.sendMessage(msg);
                    break;

                case R.id.btn_download:
                    // MusicDownUtils is created on the first download and reused.
                    if (null == mMuicDnld) {
                        mMuicDnld = new MusicDownUtils(mActivity, mHandler,
                                MESSAGE_START_DNLD);
                    }
                    // If the device is valid, a dialog is shown first. Otherwise
                    // MESSAGE_START_DNLD is sent with arg1 0, and the handler downloads
                    // list.get(mCurrentEdit).
                    if (mMuicDnld.isDeviceValid()) {
                        mMuicDnld.showPlayDialog();
                    } else {
                        msg = new Message();
                        msg.arg1 = 0;
                        msg.what = MESSAGE_START_DNLD;
                        mHandler.sendMessage(msg);
                    }
                    break;

                case R.id.btn_share:
                    share();
                    break;

                case R.id.btn_add2songlist:
                    MusicHistoryInfo info = mHistoryList.get(mCurrentEdit);
                    // Type 1 fetches song details before opening the song-list window, type 4
                    // shows the format_error toast, and any other type does nothing.
                    if (info.type == 1) {
                        addSongList(info);
                    } else if (info.type == 4){
                        ToastSNS.show(mActivity, R.string.format_error);
                    }
                    break;

                case R.id.btn_add_favor:
                    // The favourite state, looked up by type and mediaId, decides whether this
                    // button removes or adds.
                    if (IHTUserMng.getInstance().isFavorMedia(mHistoryList.get(mCurrentEdit).type , mHistoryList.get(mCurrentEdit).mediaId)) {
                        startRemoveFavor();
                    } else {
                        startAddFavor();
                    }

                    break;

                case R.id.btn_delete:
                        startRemoveHistory();
                    break;
            }
        }

    };

    /**
     * The entry is first dropped from IHTUserMng, then a server request is sent. The visible rows
     * change only after the server reports success.
     */
    protected void startRemoveHistory() {
        // The entry object is captured, so the handler can find it with indexOf even if
        // mCurrentEdit has changed by then.
        final MusicHistoryInfo removed = mHistoryList.get(mCurrentEdit);
        final int historyId = removed.historyId;
        IHTUserMng.getInstance().removeHistory(historyId);
        IHTAPIHistoryRemove remove = new IHTAPIHistoryRemove(mActivity ,historyId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if (searcher.isSuccess() && mHandler != null) {
                    mHandler.obtainMessage(MESSAGE_HISTORY_REMOVE_SUCCESS, removed).sendToTarget();
                }
            }
        });
        remove.startSearch();
    }

    /**
     * On success it toasts and posts MESSAGE_UPDATE_FAVOR_INFO to reload favourites; on failure it
     * only toasts.
     */
    protected void startAddFavor() {
        MusicHistoryInfo info = mHistoryList.get(mCurrentEdit);
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, info.type, info.mediaId, info.title, info.imgUrl, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    mHandler.sendEmptyMessage(MESSAGE_UPDATE_FAVOR_INFO);
                } else {
                    ToastSNS.show(mActivity, R.string.add_favor_failed);
                }
            }
        });
        add.startSearch();
    }

    protected void startRemoveFavor() {
        MusicHistoryInfo info = mHistoryList.get(mCurrentEdit);
        // The favourite record for this type and mediaId supplies the favorId to remove.
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, IHTUserMng.getInstance().findFavor(info.type, info.mediaId).favorId);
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
     * Starts a favourites fetch without a listener; its result is not read here.
     */
    private void updateFavorInfo() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.startSearch();
    }

    /**
     * A Handler built with no Looper argument is tied to the thread that constructs the fragment.
     * Row and history updates all pass through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_START_DNLD:
                        // Downloads the row at mCurrentEdit. arg1 comes from the download dialog,
                        // or is 0 when no dialog is shown.
                        MusicSongInfo songInfo = list.get(mCurrentEdit);
                        mMuicDnld.startDnldMusic(songInfo, null, msg.arg1);
                    break;

                case 21845:
                    play(list, msg.arg1);
                    break;

                case MESSAGE_START_PLAY:
                    // Reached from the play dialog. It starts at mPlayPosition, with arg1 from the
                    // dialog as the third argument.
                    mPlayUtil.playSong(list, mPlayPosition, msg.arg1, false);
                    break;

                case MESSAGE_REFRES_RADIO:
                    if (msg.obj != null) {
                        list = (List<MusicSongInfo>) msg.obj;
                    }
                    // The server leaves out radios it no longer has and may reorder the rest, so
                    // the history entries are matched to the rows by id.
                    List<MusicHistoryInfo> shown = new ArrayList<>();
                    // Example: mHistoryList ids [5, 8, 9] and server rows [9, 5] give shown =
                    // [entry 9, entry 5], so index i matches in both lists.
                    for (MusicSongInfo radio : list) {
                        for (MusicHistoryInfo history : mHistoryList) {
                            if (history.mediaId == radio.id) {
                                shown.add(history);
                                break;
                            }
                        }
                    }
                    mHistoryList = shown;
                    mAdapter.notifyDataSetChanged();
                    break;

                case MESSAGE_UPDATE_FAVOR_INFO:
                    updateFavorInfo();
                    break;

                case MESSAGE_HISTORY_REMOVE_SUCCESS:
                    // Skips removal if the removed entry is no longer in the list.
                    int removeIndex = mHistoryList.indexOf(msg.obj);
                    if (removeIndex >= 0) {
                        mHistoryList.remove(removeIndex);
                        // The same index is valid in list because MESSAGE_REFRES_RADIO aligned the
                        // two lists.
                        list.remove(removeIndex);
                        mAdapter.notifyDataSetChanged();
                        ToastSNS.show(mActivity, R.string.success);
                    }
                    break;

                default:
                    break;

            }
        }
    };

    /**
     * The title comes from the row in list, and the favourite flag from the history entry at the
     * same index.
     */
    private void showEditDialog() {
        if (menuWindow == null) {
            menuWindow = new HistoryEditWindow(mActivity, itemsOnClick);
        }
        menuWindow.setTitle(list.get(mCurrentEdit).name);
        MusicHistoryInfo mHistory = mHistoryList.get(mCurrentEdit);
        menuWindow.setFavorEnable(IHTUserMng.getInstance().isFavorMedia(mHistory.type,
                mHistory.mediaId));
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        MusicHistoryInfo info = mHistoryList.get(mCurrentEdit);
        // The history title is passed as both the first and second arguments, together with its
        // image URL.
        shareWindow.setShareContent(info.title, info.title, info.imgUrl, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Stores position for MESSAGE_START_PLAY. With a valid device a dialog opens first; otherwise
     * playback starts at once with 0 as the third argument.
     */
    protected void play(List<MusicSongInfo> list, int position) {
        if (mPlayUtil == null) {
            mPlayUtil = new MusicPlayUtils(mActivity, mHandler,
                    MESSAGE_START_PLAY);
        }

        mPlayPosition = position;
        if (mPlayUtil.isDeviceValid()) {
            mPlayUtil.showPlayDialog();
        } else {
            mPlayUtil.playSong(list, position, 0, false);
        }
    }


    /**
     * Fetches song details by mediaId with a GET, parses them, and opens the add-to-song-list
     * window. Errors are ignored.
     */
    protected void addSongList(MusicHistoryInfo info) {

        RequestParams params = new RequestParams(ApiUtils.getApiSongInfo(info.mediaId));
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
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
}
