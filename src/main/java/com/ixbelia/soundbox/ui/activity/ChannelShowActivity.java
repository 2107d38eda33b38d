/*
 * Shows one channel of songs, picked by the intent extras "channel_show_type" and
 * "channel_show_id", in a ListView that has an image header and a button header. The type selects
 * one of several xUtils HTTP loaders, and each loader refills the shared `list` through
 * notifyDataSetChanged. Two adapters read that same list: MediaListViewAdapter in normal mode, and
 * ManagerAdapter in selection mode, whose map of checked indexes drives the batch actions in the
 * manager popup. Playback always goes through playList and mHandler: a play call fills playList
 * and posts PREPARE_PLAY, which prepares MusicPlayUtils before START_PLAY starts the songs.
 * Favorites, for the whole channel or for single songs, are chained IHTAPI calls: add or remove
 * first, then a favor-list refresh, then the UI update.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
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
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SongListBean;
import com.ixbelia.soundbox.bean.SongerBean;
import com.ixbelia.soundbox.bean.SongsBean;
import com.ixbelia.soundbox.bean.TakingBookBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongListWindow;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ChannelShowActivity extends HTBaseActivity implements View.OnClickListener {

    /**
     * Holds the activity itself, so the anonymous listeners and windows below can use it as their
     * Context.
     */
    private Activity mActivity = this;

    /**
     * Channel kind read from the intent, or -1 when the extra is absent. download() uses it to
     * pick the loader, and the value 5 blocks the favor and add-to-song-list actions.
     */
    private int type;
    /**
     * Channel id read from the intent, or -1 when absent. It is sent to the loaders and matched
     * against the "id" of each entry in getLongs, where a local variable of the same name hides
     * it.
     */
    private int id;

    private AddSongsListWindow addSongsListWindow;
    private SingerManagerWindow managerWindow;
    private ListView mItemListView;
    private MediaListViewAdapter adapter;
    private View imgHead;
    private View btnHead;
    private LinearLayout lLayout;
    private Button btnManager;
    private Button btnManager2;
    private Button btnPallAll;
    private Button btnPallAll2;
    private Button btnCancleFavor;
    private Button btnCancleFavor2;
    private CheckBox cb;
    private CheckBox cb2;
    private TextView tvSelectNum;
    private TextView tvSelectNum2;

    /**
     * Rows shown by both adapters. It is only ever cleared and refilled in place, so the adapters
     * keep the same reference for the whole life of the activity.
     */
    private List<MusicSongInfo> list;
    /**
     * Songs handed to the player. It is created on first use, and every play call empties and
     * refills it before START_PLAY reads it.
     */
    private List<MusicSongInfo> playList;
    private ManagerAdapter adapter2;

    /**
     * Selection mode flag, flipped by manager(). While it is true, tapping a row toggles its check
     * mark instead of playing the song.
     */
    private boolean isManager;
    private boolean mIsPlayAll;

    private static final int PREPARE_PLAY = 0;
    private static final int START_PLAY = 1;
    private MusicPlayUtils mPlayUtil;
    /**
     * List index of the row whose more button was tapped last. The more window and all of its
     * actions read the song at this index.
     */
    private int position;
    private FavorSingerDetailWindow moreWindow;

    /**
     * Favor state of the song at position, captured when the more window opens. Favor() uses it to
     * choose between remove and add.
     */
    private boolean isFavor;
    private ShareWindow shareWindow;
    /**
     * Whether the whole channel is in the local favor cache. isSongListFavor() recomputes it at
     * start-up and after every channel favor change.
     */
    private boolean isSongListFavor;
    private AddSongListWindow addSongListWindow;
    /**
     * title and imgurl are filled in by the loaders. SongListFavor uses them as the name and image
     * of a new channel favor.
     */
    private String title;
    private String imgurl;

    /**
     * Runs on the thread that creates the activity, so both playback steps happen in sequence on
     * the UI thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case PREPARE_PLAY:
                    // The player helper is created once and reused. It receives this handler and
                    // START_PLAY, so it can post the start message back here.
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, START_PLAY);
                    }
                    // When the device check passes, the play dialog is shown. Otherwise START_PLAY
                    // is posted right away with arg1 set to 0.
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case START_PLAY:
                    if (playList != null) {
                        // Starts the whole playList. arg1 comes from whoever posted the message,
                        // and mIsPlayAll comes from the play call that filled the list.
                        mPlayUtil.playSong(playList, 0, msg.arg1, mIsPlayAll);
                    }
                    break;
            }
            return false;
        }
    });

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the first two rows are the header views
            if (position >= 2) {
                // Converts the ListView position into a list index. For example, tapping ListView
                // position 5 selects list.get(3).
                position = position - 2;
                if (!isManager) {
                    play(list.get(position));
                } else {
                    // An index that is not yet in the map becomes true, and an existing one is
                    // flipped. Unchecked rows therefore stay in the map as false, which is why the
                    // counters count true values instead of using the map size.
                    adapter2.map.put(position, adapter2.map.containsKey(position) ? !adapter2.map.get(position) : true);
                    adapter2.notifyDataSetChanged();
                    setTextNum();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The translucent status flag is requested only on API 19 and later, where the platform
        // supports it.
        if (Build.VERSION.SDK_INT>=19)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.pager_singer_list_item);

        // The title stays empty until a loader finishes and sets the real one.
        setTitle(0,"");

        mItemListView = (ListView) findViewById(R.id.lv_song_list);
        lLayout = (LinearLayout) findViewById(R.id.llayout);
        imgHead = LayoutInflater.from(mActivity).inflate(
                R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(mActivity).inflate(
                R.layout.listview_btn_head, null);
        // The unsuffixed controls come from the activity layout and the 2-suffixed ones from the
        // btnHead header. Each pair always gets the same listener, text and visibility, so both
        // bars look alike.
        cb = (CheckBox) findViewById(R.id.cb);

        //head
        btnManager = (Button) findViewById(R.id.btn_manager);
        btnPallAll = (Button) findViewById(R.id.btn_play_all);
        btnCancleFavor = (Button) findViewById(R.id.btn_cancle_favor);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
        //head2
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        btnCancleFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnPallAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);

        // The headers are added before setAdapter, as older Android versions require. This order
        // puts imgHead at position 0 and btnHead at position 1, which is where the offset of 2 in
        // itemListener comes from.
        mItemListView.addHeaderView(imgHead);
        mItemListView.addHeaderView(btnHead);
        //滚动监听
        mItemListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the image header has scrolled away, lLayout is shown over the list so the
                // button bar stays in view. While the image header is visible (firstVisibleItem
                // 0), lLayout is hidden and the in-list btnHead is used instead.
                if (firstVisibleItem >= 1) {
                    lLayout.setVisibility(View.VISIBLE);
                } else {
                    lLayout.setVisibility(View.GONE);
                }
            }
        });
        // The list must exist before the adapter is attached, because getCount reads its size.
        list = new ArrayList<>();
        adapter = new MediaListViewAdapter();
        mItemListView.setAdapter(adapter);

        //监听器
        btnManager.setOnClickListener(this);
        btnManager2.setOnClickListener(this);
        btnPallAll.setOnClickListener(this);
        btnPallAll2.setOnClickListener(this);
        btnCancleFavor.setOnClickListener(this);
        btnCancleFavor2.setOnClickListener(this);
        cb.setOnClickListener(this);
        cb2.setOnClickListener(this);

        // This runs last because initData sets button labels and starts the downloads, and both
        // need the views found above.
        initData();
    }

    /**
     * Reads the extras, labels the channel favor buttons, starts the load that matches type, and
     * only then enables row taps.
     */
    public void initData() {
        type = getIntent().getIntExtra("channel_show_type", -1);
        id = getIntent().getIntExtra("channel_show_id", -1);


        isSongListFavor();

        //下载数据
        download();
        //播放监听
        mItemListView.setOnItemClickListener(itemListener);
    }

    /**
     * Counts the true values in the selection map and shows that number on both counters. Play in
     * the manager window is enabled only when at least one row is checked. This needs adapter2 and
     * managerWindow, both of which exist once manager() has entered selection mode.
     */
    private void setTextNum() {
        int count = 0;
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                count++;
            }
        }
        tvSelectNum.setText(getString(R.string.selected) + count);
        tvSelectNum2.setText(getString(R.string.selected) + count);
        managerWindow.setPlayEnable(count != 0);
    }

    /**
     * Checks the local favor cache in IHTUserMng for this type and id, then sets both favor
     * buttons to the cancel or add label.
     */
    private void isSongListFavor() {
        isSongListFavor = IHTUserMng.getInstance().isFavorMedia(type, id);
        if (isSongListFavor) {
            btnCancleFavor.setText(R.string.cancel_favor);
            btnCancleFavor2.setText(R.string.cancel_favor);
        } else {
            btnCancleFavor.setText(R.string.add_favor);
            btnCancleFavor2.setText(R.string.add_favor);
        }
    }

    /**
     * Maps type to a loader: 1 loads the user's favorites, 2 a song list, 3 a singer, 5 a talking
     * book and 10 the hot list. Any other value starts no request and leaves the list empty.
     */
    private void download() {
        switch (type) {
            case 1:
                downloadSongs();
                break;
            case 2:
                downloadSongList();
                break;
            case 3:
                downloadSinger();
                break;
            case 5:
                downloadTalkingBook();
                break;
            case 10:
                downloadSystem();
                break;
            default:
                break;
        }
    }

    /**
     * 查收藏夹
     */
    private void downloadSongs() {
        // Reads the favor list of kind 1 from IHTUserMng and copies each mediaId into ids. All of
        // them are then fetched with a single song-info request.
        List<MusicFavorInfo> favorList = new ArrayList<>();
        IHTUserMng.getInstance().getFavorList(1, favorList);
        long[] ids = new long[favorList.size()];

        for (int i = 0; i < ids.length; i++) {
            ids[i] = favorList.get(i).mediaId;
        }

        x.http().get(new RequestParams(ApiUtils.getApiSongInfo(ids)), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                SongsBean bean = new SongsBean(result);
                // This channel gets a fixed title resource and no header image.
                setTitle(0,R.string.my_collection);
                notifyDataSetChanged(bean.list);
            }

            // Errors, cancellation and completion are ignored here and in the other loaders. A
            // failed request therefore leaves the list unchanged and shows no message.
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
     * 系统
     */
    private void downloadSystem() {
        // Loads in two steps. The hot list response is first reduced by getLongs to the song ids
        // of one entry, then those ids are fetched with a second song-info request.
        x.http().get(new RequestParams(ApiUtils.getHotListApi()), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject root = new JSONObject(result);

                    long[] ids = getLongs(root);

                    // getLongs has already set title and imgurl as side effects by the time this
                    // inner request returns, and the inner onSuccess uses both.
                    x.http().get(new RequestParams(ApiUtils.getApiSongInfo(ids)), new Callback.CommonCallback<String>() {
                        @Override
                        public void onSuccess(String result) {
                            SongsBean bean = new SongsBean(result);
                            setTitle(0,title);
                            setHeadImage(imgurl);
                            notifyDataSetChanged(bean.list);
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
                } catch (JSONException e) {
                    // A hot list response that cannot be parsed is only logged, and the second
                    // request is never made.
                    e.printStackTrace();
                }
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
     * Picks the rlist entry whose "id" equals this.id, stores that entry's title, and returns the
     * "sid" of each of its slists items. If rlist is empty, rlistItem stays null and the method
     * returns null. Example: with slists [{sid 11, img a}, {sid 12, img b}], it returns {11, 12}
     * and sets imgurl to a.
     */
    private long[] getLongs(JSONObject root) {
        long[] ids = null;
        JSONArray rlist = root.optJSONArray("rlist");

        JSONObject rlistItem = null;

        // The loop leaves rlistItem on the matching entry. If no entry matches, rlistItem is left
        // on the last entry, so with this.id 4 the songs of entry 9 are returned.
        for (int i = 0; i < rlist.length(); i++) {
            rlistItem = rlist.optJSONObject(i);
            // This local id hides the field, so the comparison below has to use this.id
            // explicitly.
            int id = rlistItem.optInt("id");

            if (this.id == id) {
                break;
            }
        }

        if (rlistItem != null) {
            title = rlistItem.optString("title");
            JSONArray slists = rlistItem.optJSONArray("slists");

            ids = new long[slists.length()];

            for (int i = 0; i < ids.length; i++) {
                JSONObject slistItem = slists.optJSONObject(i);

                ids[i] = slistItem.optLong("sid");
                // Only the first song's image is kept, and it becomes the header image.
                if (i == 0) {
                    imgurl = slistItem.optString("img");
                }
            }
        }
        return ids;
    }

    private void downloadTalkingBook() {
        // The channel id is sent as a string. The request goes to the track list API built by
        // ApiUtils.
        x.http().get(new RequestParams(ApiUtils.getXmlyTrackListApi(id + "", 0)), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                TakingBookBean bean = new TakingBookBean(result);
                title = bean.album_title;
                setTitle(0,title);
                setHeadImage(bean.cover_url_large);
                // The talking book tracks are turned into MusicSongInfo rows, so the same adapters
                // and player can handle them.
                notifyDataSetChanged(bean.getMusicSongInfos());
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
     * Replaces the rows in place and refreshes both adapters, including adapter2 when it has been
     * created. The selection map is left as it is, so existing checks stay on the same indexes in
     * the new rows.
     */
    protected void notifyDataSetChanged(List<MusicSongInfo> infos) {
        list.clear();
        list.addAll(infos);
        adapter.notifyDataSetChanged();
        if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
        }
    }

    /**
     * 设置头图片
     */
    private void setHeadImage(String img) {
        // The URL is stored so that a later channel favor uses this image.
        imgurl = img;
        // The header image layout is expected to hold its ImageView as its first child.
        final ImageView iv = (ImageView) ((ViewGroup)imgHead).getChildAt(0);
        x.image().bind(iv, img, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                // The loaded drawable is cast to BitmapDrawable, and its bitmap is handed to
                // BitmapUtils.setBitmap together with the header ImageView.
                Bitmap bm = ((BitmapDrawable) result).getBitmap();
                BitmapUtils.setBitmap(mActivity, iv, bm);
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
     * 歌单
     */
    private void downloadSongList() {
        x.http().get(new RequestParams(ApiUtils.getApiGeDanSongList(id+"")), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The song list response supplies the title, the poster used as header image, and
                // the rows.
                SongListBean bean = new SongListBean(result);
                title = bean.title;
                setTitle(0, title);
                setHeadImage(bean.poster);
                notifyDataSetChanged(bean.songs);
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
     * 查歌手
     */
    private void downloadSinger() {
        x.http().get(new RequestParams(ApiUtils.getApiSingerSongList(id)), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                SongerBean bean = new SongerBean(result);
                // The singer header image is set only when this singer is already a favorite,
                // using the image URL saved with that favor. Otherwise the header image is left as
                // it is.
                if (isSongListFavor) {
                    MusicFavorInfo info = IHTUserMng.getInstance().findFavor(type, id);
                    setHeadImage(info.imgUrl);
                }

                title = bean.singer;
                setTitle(0, title);

                notifyDataSetChanged(bean.songs);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the manager popup, so it does not stay attached after the activity is
        // destroyed.
        releaseResoucre();
    }

    public void releaseResoucre() {
        if (managerWindow != null) {
            managerWindow.dismiss();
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
     * Builds the normal-mode rows and also handles taps on each row's more button.
     */
    private class MediaListViewAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row reuses its holder. The more button listener is set only once, when
            // the row is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.local_song_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_song_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_song_infro);
                holder.ivMore = (ImageButton) convertView.findViewById(R.id.ibtn_single_edit);
                holder.ivMore.setOnClickListener(this);
            }
            // The tag is set again on every bind, because a recycled row can move to a different
            // position.
            holder.ivMore.setTag(position);
            holder.tvTitle.setText(list.get(position).name);
            holder.tvSinger.setText(list.get(position).singer);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Stores the tapped row's index in the activity field, where the more window and its
            // actions read it.
            position = (Integer) v.getTag();
            showMoreWindw();
        }

        private class ViewHolder {
            TextView tvTitle;
            TextView tvSinger;
            ImageButton ivMore;
        }
    }

    /**
     * The window is created once with itemsOnClick. Each time it opens, it shows the current
     * song's name and favor state, and isFavor is captured here for Favor().
     */
    private void showMoreWindw() {
        if (moreWindow == null) {
            moreWindow = new FavorSingerDetailWindow(mActivity, itemsOnClick);
        }
        MusicSongInfo info = list.get(position);
        isFavor = IHTUserMng.getInstance().isFavorMedia(info.type, info.id);
        moreWindow.setTitle(info.name);
        moreWindow.setFavor(isFavor);
        moreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Every action works on list.get(position). Favor and add-to-song-list are skipped when type
     * is 5, and the window is dismissed after any tap.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                    play(list.get(position));
                    break;
                case R.id.btn_download:
                    DownloadUtils utils = new DownloadUtils();
                    utils.download(mActivity, list.get(position));
                    break;
                case R.id.btn_cancle_favor:
                    if (type != 5) {
                        Favor();
                    }
                    break;
                case R.id.btn_share:
                    showShareWindow();
                    break;
                case R.id.btn_add2songlist:
                    if (type != 5) {
                        addSongListWindow();
                    }
                    break;
            }
            moreWindow.dismiss();
        }
    };

    private void showShareWindow() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        MusicSongInfo info = list.get(position);
        // Shares the URL of the song's first resource, or an empty string when reses is null.
        String url = info.reses != null ? info.reses.get(0).url : "";
        shareWindow.setShareContent(url, info.name, info.posters, 5);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void addSongListWindow() {
        if (addSongListWindow == null) {
            addSongListWindow = new AddSongListWindow(mActivity);
        }
        addSongListWindow.setMusicSong(list.get(position));
        addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * For a favored song, looks up the cached favor entry and removes it by favorId; otherwise
     * adds the song. The favor list is refreshed only from the callback of that add or remove, so
     * the refresh always starts after the first call ends, and the toast follows the refresh.
     */
    private void Favor() {
        if (isFavor) {
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(list.get(position).type, list.get(position).id);
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
            remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                        @Override
                        public void onIHTCallEndInMain(IHTAPIBase searcher) {
                            ToastSNS.show(mActivity, R.string.delete_success);
                        }
                    });
                    get.startSearch();
                }
            });
            remove.startSearch();
        } else {
            MusicSongInfo info = list.get(position);
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, info.type, info.id, info.name, info.posters, -1, null);
            add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                        @Override
                        public void onIHTCallEndInMain(IHTAPIBase searcher) {
                            ToastSNS.show(mActivity, R.string.add_favor_success);
                        }
                    });
                    get.startSearch();
                }
            });
            add.startSearch();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case handles a pair of controls: one in the floating bar and its twin in the list
        // header.
        switch (v.getId()) {
            case R.id.cb:
            case R.id.cb2:
                CheckBox cb = (CheckBox) v;
                isCheckAll(cb.isChecked());
                break;
            case R.id.btn_play_all:
            case R.id.btn_play_all2:
                play(list, true);
                break;
            case R.id.btn_cancle_favor:
            case R.id.btn_cancle_favor2:
                SongListFavor();
                break;
            case R.id.btn_manager:
            case R.id.btn_manager2:
                manager();
                break;
        }
    }

    /**
     * Keeps both check boxes in step. Checking puts true for every index. For example, with 3
     * songs the map becomes {0: true, 1: true, 2: true}. Unchecking clears the map completely.
     */
    private void isCheckAll(boolean isChecked) {
        cb.setChecked(isChecked);
        cb2.setChecked(isChecked);
        if (isChecked) {
            for (int i = 0; i < list.size(); i++) {
                adapter2.map.put(i, true);
            }
        } else {
            adapter2.map.clear();
        }
        adapter2.notifyDataSetChanged();
        setTextNum();
    }

    /**
     * Same add-or-remove chain as Favor(), but for the whole channel, keyed by type and id. After
     * the refresh, isSongListFavor() reads the new state and relabels the buttons.
     */
    private void SongListFavor() {
        if (isSongListFavor) {
            MusicFavorInfo info = IHTUserMng.getInstance().findFavor(type, id);
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, info.favorId);
            remove.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                        @Override
                        public void onIHTCallEndInMain(IHTAPIBase searcher) {
                            isSongListFavor();
                            ToastSNS.show(mActivity, R.string.delete_success);
                        }
                    });
                    get.startSearch();
                }
            });
            remove.startSearch();
        } else {
            // When no image URL was loaded, the string "null" is sent as the favor image.
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, type, id, title, imgurl == null ? "null" : imgurl, -1, null);
            add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
                    get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                        @Override
                        public void onIHTCallEndInMain(IHTAPIBase searcher) {
                            isSongListFavor();
                            ToastSNS.show(mActivity, R.string.add_favor_success);
                        }
                    });
                    get.startSearch();
                }
            });
            add.startSearch();
        }
    }

    /**
     * Copies the given songs into playList, so play-all works on a separate list object, then
     * starts the handler's prepare step.
     */
    private void play(List<MusicSongInfo> list, boolean isPlayAll) {
        mIsPlayAll = isPlayAll;
        if (playList == null) {
            playList = new ArrayList<>();
        }
        playList.clear();
        playList.addAll(list);
        mHandler.sendEmptyMessage(PREPARE_PLAY);
    }

    /**
     * A single song is always played with mIsPlayAll set to false.
     */
    private void play(MusicSongInfo info) {
        mIsPlayAll = false;
        if (playList == null) {
            playList = new ArrayList<>();
        }
        playList.clear();
        playList.add(info);
        mHandler.sendEmptyMessage(PREPARE_PLAY);
    }

    /**
     * Switches between normal and selection mode. Entering selection mode hides the play-all and
     * favor buttons, shows the check boxes and counters, opens the manager popup and swaps in
     * ManagerAdapter. Leaving it dismisses the popup and restores the normal adapter. Neither
     * direction clears the selection map.
     */
    private void manager() {
        isManager = isManager ? false : true;
        btnPallAll.setVisibility(isManager ? View.GONE : View.VISIBLE);
        btnPallAll2.setVisibility(isManager ? View.GONE : View.VISIBLE);
        btnCancleFavor.setVisibility(isManager ? View.GONE : View.VISIBLE);
        btnCancleFavor2.setVisibility(isManager ? View.GONE : View.VISIBLE);
        cb.setVisibility(isManager ? View.VISIBLE : View.GONE);
        cb2.setVisibility(isManager ? View.VISIBLE : View.GONE);
        tvSelectNum.setVisibility(isManager ? View.VISIBLE : View.GONE);
        tvSelectNum2.setVisibility(isManager ? View.VISIBLE : View.GONE);

        btnManager.setText(isManager ? R.string.cancel : R.string.Management);
        btnManager2.setText(isManager ? R.string.cancel : R.string.Management);
        if (isManager) {
            showManagerWindow();

            // ManagerAdapter is created once and reused, so earlier selections show again when
            // selection mode is re-entered.
            if (adapter2 == null) {
                adapter2 = new ManagerAdapter();
            }
            mItemListView.setAdapter(adapter2);
        } else {
            managerWindow.dismiss();
            mItemListView.setAdapter(adapter);
        }

        setTextNum();
    }

    /**
     * The popup is created once with the batch action listener, then shown at the bottom of the
     * screen.
     */
    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new SingerManagerWindow(mActivity, listener);
        }
        managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private class ManagerAdapter extends BaseAdapter {

        /**
         * Keys are list indexes and values are check states. Because the TreeMap keeps its keys
         * sorted, the checked songs are always collected in list order.
         */
        private Map<Integer, Boolean> map = new TreeMap<>();

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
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
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
            }

            // An index that is missing from the map shows as unchecked.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position):false);
            holder.tvName.setText(list.get(position).name);
            holder.tvSinger.setText(list.get(position).singer);
            return convertView;
        }

        private class ViewHolder {
            CheckBox cb;
            TextView tvName;
            TextView tvSinger;
        }
    }

    /**
     * Handles the manager popup's batch actions on the checked songs. Favor is refused with a
     * failure toast when type is 5. Add is sent even when nothing is checked. Play does nothing on
     * an empty selection, and download shows a hint instead.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    if (type != 5) {
                        List<MusicSongInfo> infos = getCheckedMusicSongInfos();
                        if (infos.size() != 0) {
                            ToastSNS.show(mActivity, R.string.waiting);
                            // Starts at the last checked index and works down to 0 through
                            // addFavor's callbacks.
                            addFavor(infos, infos.size() - 1);
                        }
                    } else {
                        ToastSNS.show(mActivity, R.string.failed);
                    }
                    break;
                case R.id.btn_add:
                    showAddsWindow(getCheckedMusicSongInfos());
                    break;
                case R.id.btn_play:
                    List<MusicSongInfo> infos = getCheckedMusicSongInfos();
                    if (infos.size() != 0) {
                        play(infos, true);
                    }
                    break;
                case R.id.btn_download:
                    List<MusicSongInfo> list = getCheckedMusicSongInfos();
                    if (list.size() == 0) {
                        ToastSNS.show(mActivity, R.string.play_select);
                    } else {
                        DownloadUtils utils = new DownloadUtils();
                        utils.download(mActivity, list);
                    }
                    break;
            }
        }
    };

    private void showAddsWindow(List<MusicSongInfo> list) {
        if (addSongsListWindow == null) {
            addSongsListWindow = new AddSongsListWindow(mActivity);
        }
        addSongsListWindow.setMusicSongs(list);
        addSongsListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Walks the map in key order and keeps only the true entries. For example, {0: true, 1: false,
     * 2: true} gives [list.get(0), list.get(2)].
     */
    private List<MusicSongInfo> getCheckedMusicSongInfos() {
        List<MusicSongInfo> infos = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                infos.add(list.get(e.getKey()));
            }
        }
        return infos;
    }

    // adds the songs one by one from the last index down, then refreshes the favor list
    private void addFavor(final List<MusicSongInfo> infos, final int position) {
        // Each add starts only from the callback of the previous one, so the requests never
        // overlap. With 3 songs the chain adds index 2, then 1, then 0, and at -1 it refreshes the
        // favor list and shows one success toast.
        if (position == -1) {
            IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
            get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                }
            });
            get.startSearch();
        } else {
            MusicSongInfo info = infos.get(position);
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, info.type, info.id, info.name, info.posters, -1, null);
            add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
                @Override
                public void onIHTCallEndInMain(IHTAPIBase searcher) {
                    addFavor(infos, position - 1);
                }
            });
            add.startSearch();
        }
    }
}
