/*
 * Shows one song list, loaded by the id passed in the starting intent, and lets the user play its
 * songs, favourite the list or single songs, share a song or add songs to other lists. onCreate
 * wires the views, starts the HTTP load and then reads whether the list is a favourite. The load
 * fills the shared list that both adapters read. A manager mode swaps the plain adapter for a
 * checkbox adapter, and that adapter's map of selected indices feeds bulk play, favourite and add
 * actions. Playback and favourite updates travel as messages through mHandler, which hands them to
 * MusicPlayUtils or relabels the favourite buttons.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Receives row taps on lv and clicks on every button and checkbox registered in findView, routing
 * them by view id.
 */
public class ActivitySearchSongListDetail extends HTBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private TextView tvBack;
    private TextView tvTitle;
    private ImageView ivIcon;
    private ListView lv;
    /**
     * Songs of the loaded list in server order. Both adapters and every key in adapter2.map index
     * into it, and it stays empty until the download succeeds.
     */
    private List<MusicSongInfo> list;
    private Button btnAllPlay, btnAllFavor, btnManager;
    private ShareWindow shareWindow;
    protected String title;
    /**
     * Song list id from the intent extra "id", or -1 when absent. The download and the whole-list
     * favourite calls use it.
     */
    private int id;
    private SongListBean bean;
    protected String img;
    private View imgHead, btnHead;
    /**
     * True while the checkbox adapter is installed. It decides whether a row tap plays a song or
     * toggles its selection.
     */
    private boolean isManager;
    private LinearLayout btnLayout;
    private CheckBox cb;
    private ManagerAdapter adapter2;
    private Button btnManager2, btnAllPlay2, btnAllFavor2, btnFavor, btnAdd, btnPlay;
    private CheckBox cb2;
    private AddSongsListWindow songsListWindow;
    private FavorSingerDetailWindow detailWindow;
    /**
     * Song whose more-options icon was tapped last. The options window's actions and share() act
     * on it.
     */
    private MusicSongInfo info;
    private LinearLayout lLayout;
    private TextView tvSelectNum, tvSelectNum2;
    /**
     * Cached favourite state of the whole list, refreshed by favor(). It picks between add and
     * remove when a favourite button is pressed.
     */
    private boolean isFavor;
    protected MusicPlayUtils mPlayUtil;
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0x201;
    /**
     * Follows the prepare code by one, so the two playback cases in mHandler never collide.
     */
    protected static final int MESSAGE_START_PLAY = MESSAGE_PREPARE_PLAY_SONG + 1;
    private NotificationManager manager;
    private int notificationId = 0;
    /**
     * Together with playList and mCurPosition, this holds the arguments for the next playSong
     * call. They are set before MESSAGE_PREPARE_PLAY_SONG is sent and read when MESSAGE_START_PLAY
     * arrives.
     */
    private boolean mIsPlayAll;
    private List<MusicSongInfo> playList;
    private int mCurPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_search_song_list_detail);

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // findView must run before init, because init sets the adapter and listeners on lv.
        // download assigns id before favor reads it. Swapping those two would check the favourite
        // state of id 0, the field's default.
        findView();
        init();
        download();
        favor();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayUtil != null) {
            // The player helper is created only when a play is requested, so there may be nothing
            // to release.
            mPlayUtil.releaseRes();
        }
    }

    private void init() {
        list = new ArrayList<MusicSongInfo>();
        // The plain adapter goes in first; manager() later swaps between it and adapter2.
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        lv.setOnItemClickListener(this);
    }

    private void download() {
        // Without the extra, nothing is requested and the list stays empty.
        id = getIntent().getIntExtra("id", -1);
        if (id != -1) {
            x.http().get(new RequestParams(ApiUtils.getApiGeDanSongList(id + "")), new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    bean = new SongListBean(result);
                    // Songs are appended here and nowhere else, so the list is filled once per
                    // activity.
                    list.addAll(bean.songs);
                    tvTitle.setText(bean.title);
                    adapter.notifyDataSetChanged();

                    // The image header's first child is the poster view. The loaded bitmap is
                    // handed with it to BitmapUtils.
                    final ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
                    x.image().bind(iv, bean.poster, new Callback.CommonCallback<Drawable>() {
                        @Override
                        public void onSuccess(Drawable result) {
                            // The cast assumes the loaded drawable is a bitmap drawable.
                            Bitmap bitmap = ((BitmapDrawable) result).getBitmap();
                            BitmapUtils.setBitmap(ActivitySearchSongListDetail.this, iv, bitmap);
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

                    // Kept for addFavor, which sends the list's title and poster with the request.
                    // Until this callback runs, both are null.
                    img = bean.poster;
                    title = bean.title;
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

    private void findView() {
        lv = (ListView) findViewById(R.id.lv);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        btnAllPlay = (Button) findViewById(R.id.btn_play_all);
        btnAllFavor = (Button) findViewById(R.id.btn_cancle_favor);
        btnManager = (Button) findViewById(R.id.btn_manager);
        btnLayout = (LinearLayout) findViewById(R.id.llayout);
        cb = (CheckBox) findViewById(R.id.cb);
        btnFavor = (Button) findViewById(R.id.btn_favor);
        btnAdd = (Button) findViewById(R.id.btn_add);
        btnPlay = (Button) findViewById(R.id.btn_play);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);

        // Both rows are inflated without a parent and added to lv below as headers. That puts them
        // at positions 0 and 1, ahead of every song.
        imgHead = LayoutInflater.from(this).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(this).inflate(R.layout.listview_btn_head, null);
        btnAllPlay2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        btnAllFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
        lLayout = (LinearLayout) findViewById(R.id.llayout2);

        // Each control exists twice, once in the activity layout and once in the button header.
        // Both copies share one listener, so either copy behaves the same.
        btnAllPlay.setOnClickListener(this);
        btnAllFavor.setOnClickListener(this);
        cb.setOnClickListener(this);
        btnManager.setOnClickListener(this);

        btnAllPlay2.setOnClickListener(this);
        btnAllFavor2.setOnClickListener(this);
        cb2.setOnClickListener(this);
        btnManager2.setOnClickListener(this);

        btnFavor.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnPlay.setOnClickListener(this);


        lv.addHeaderView(imgHead);
        lv.addHeaderView(btnHead);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the first visible row is past the image header (firstVisibleItem 1 or
                // more), lLayout is shown. Back at the top it is hidden again.
                if (firstVisibleItem >= 1) {
                    lLayout.setVisibility(View.VISIBLE);
                } else {
                    lLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    private void showMoreWindow() {
        // The window is created once and reused; each opening sets its title from the current
        // info.
        if (detailWindow == null) {
            detailWindow = new FavorSingerDetailWindow(this, itemsOnClick);
        }
        detailWindow.setTitle(info.name);
        detailWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.FILL_HORIZONTAL, 0, 0);
    }

    private void download(MusicSongInfo info) {
    }

    private void createNotification(Notification notification, String name) {
    }

    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(this);
        }
        // Uses the first resource's url, or an empty string when the song has none.
        String url = info.reses.size() == 0 ? "" : info.reses.get(0).url;
        // An empty posters string is replaced by a fixed image address, so the share always
        // carries a picture.
        String poster = info.posters.equals("") ? "https://ss0.bdstatic.com/5aV1bjqh_Q23odCf/static/superman/img/logo/bd_logo1_31bdc765.png" : info.posters;
        shareWindow.setShareContent(url, info.name, poster, 5);
        shareWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int psoition, long rowId) {
        // Positions 0 and 1 are the two headers, so songs start at 2. Tapping position 5, for
        // example, maps to list index 3.
        if (psoition >= 2) {
            int i = psoition - 2;
            if (!isManager) {
                mCurPosition = i;
                mIsPlayAll = false;
                // Plays the whole list from the tapped song, with mIsPlayAll false.
                playList = list;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            } else {
                // Toggles the row's flag. A row never tapped has no entry and becomes true; a
                // second tap leaves a false entry in the map.
                adapter2.map.put(i, adapter2.map.containsKey(i) ? !adapter2.map.get(i) : true);
                setSelectNum();
                adapter2.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                //播放选中的项
                play();
                // play() copies the checked songs into playList before manager() runs. From
                // manager mode, manager() leaves the mode and clears adapter2.map, so reversing
                // the order would play nothing.
                manager();
                break;
            case R.id.btn_play_all:
            case R.id.btn_play_all2:
                // Outside manager mode this plays the whole list; inside it, the same button plays
                // only the checked rows.
                if (!isManager) {
                    //播放全部
                    playAll();
                } else {
                    //播放选择项
                    play();
                }
                break;
            case R.id.btn_cancle_favor:
            case R.id.btn_cancle_favor2:
                if (isFavor) {
                    removeFavor();
                } else {
                    addFavor();
                }
                break;
            case R.id.btn_favor:
                //收藏所选项
                List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
                // The map is a TreeMap, so checked songs are collected in ascending index order.
                // Entries toggled back to false are skipped.
                for (Map.Entry<Integer, Boolean> entry : adapter2.map.entrySet()) {
                    if (entry.getValue()) {
                        songList.add(list.get(entry.getKey()));
                    }
                }
                if (songList.size() == 0) {
                    ToastSNS.show(this, R.string.play_select);
                    break;
                }
                ToastSNS.show(this, R.string.waiting);

                // Favourites are sent one at a time, starting from the last index. songFavor
                // counts down to index 0.
                songFavor(songList, songList.size() - 1);
                break;
            case R.id.btn_add:
                //添加所选项到歌单
                addSongList();
                break;
            case R.id.btn_manager:
            case R.id.btn_manager2:
                //进入或取消管理模式
                manager();
                break;
            case R.id.cb:
            case R.id.cb2:
                //全选或取消全选
                select(v);
                break;
        }

    }

    private void addSongList() {
        List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
        // Collects checked songs the same way as the bulk favourite branch. An empty selection
        // only shows a hint and opens no window.
        for (Map.Entry<Integer, Boolean> entry : adapter2.map.entrySet()) {
            if (entry.getValue()) {
                songList.add(list.get(entry.getKey()));
            }
        }
        if (songList.size() == 0) {
            ToastSNS.show(this, R.string.play_select);
        } else {
            showSongList(songList);
        }
    }

    private void showSongList(List<MusicSongInfo> songList) {
        // The window is created once and reused; each call replaces the songs it will add.
        if (songsListWindow == null) {
            songsListWindow = new AddSongsListWindow(this);
        }
        songsListWindow.setMusicSongs(songList);
        songsListWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM
                | Gravity.CENTER, 0, 0);
    }

    /**
     * Sends one favourite request for songList.get(i). When that request ends, it calls itself
     * with i - 1, so three songs are sent as indices 2, 1, then 0. Only after index 0 does it show
     * the success toast and refetch the favourites. Each request starts after the previous one
     * ends, so requests never overlap. i must be a valid index, so an empty list has to be
     * rejected by the caller.
     */
    private void songFavor(final List<MusicSongInfo> songList, final int i) {
        MusicSongInfo info = songList.get(i);
        // Type code 1 here differs from the 2 that favor(), addFavor() and removeFavor() use for
        // the whole list.
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(this, 1, info.id, info.name, info.posters, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase oFrom) {
                int position = i - 1;
                if (position == -1) {
                    ToastSNS.show(ActivitySearchSongListDetail.this, R.string.add_favor_success);
                    //这里还要更新..收藏列表
                    IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(ActivitySearchSongListDetail.this);
                    favorGet.startSearch();
                } else {
                    songFavor(songList, position);
                }
            }
        });
        add.startSearch();
    }

    private void select(View v) {
        // The tapped box drives both copies, so the header checkbox and the activity checkbox
        // always show the same state.
        CheckBox cb = (CheckBox) v;
        this.cb.setChecked(cb.isChecked());
        this.cb2.setChecked(cb.isChecked());
        if (cb.isChecked()) {
            // Selecting all writes true for each index 0..size-1. Clearing removes entries rather
            // than writing false; ManagerAdapter treats both as unchecked.
            for (int i = 0; i < list.size(); i++) {
                adapter2.map.put(i, true);
            }
        } else {
            adapter2.map.clear();
        }
        setSelectNum();
        // The label switches to cancel while everything is checked, and back to check-all
        // otherwise.
        this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        cb2.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        adapter2.notifyDataSetChanged();
    }

    private void manager() {
        // Toggles manager mode and, in both directions, flips the visibility of the paired
        // controls.
        if (!isManager) {
            isManager = true;
            if (adapter2 == null) {
                adapter2 = new ManagerAdapter();
            }
            // Headers stay on lv when the adapter changes, so the offset of 2 in onItemClick still
            // holds.
            lv.setAdapter(adapter2);
            btnManager.setText(R.string.cancel);
            btnAllFavor.setVisibility(View.GONE);
            btnAllPlay.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            btnManager2.setText(R.string.cancel);
            btnAllFavor2.setVisibility(View.GONE);
            btnAllPlay2.setVisibility(View.GONE);
            cb2.setVisibility(View.VISIBLE);
            btnLayout.setVisibility(View.VISIBLE);
            tvSelectNum.setVisibility(View.VISIBLE);
            tvSelectNum2.setVisibility(View.VISIBLE);
            // Called after the count views are made visible, because setSelectNum does nothing
            // while tvSelectNum is hidden.
            setSelectNum();
        } else {
            // Leaving the mode unchecks both boxes and drops every selection, so the next entry
            // starts with none checked.
            cb.setChecked(false);
            cb2.setChecked(false);
            adapter2.map.clear();
            isManager = false;
            btnLayout.setVisibility(View.GONE);
            cb.setVisibility(View.GONE);
            btnManager.setText(R.string.Management);
            btnAllFavor.setVisibility(View.VISIBLE);
            btnAllPlay.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.GONE);
            btnManager2.setText(R.string.Management);
            btnAllFavor2.setVisibility(View.VISIBLE);
            btnAllPlay2.setVisibility(View.VISIBLE);
            lv.setAdapter(adapter);
            tvSelectNum.setVisibility(View.GONE);
            tvSelectNum2.setVisibility(View.GONE);
        }
    }

    private void setSelectNum() {
        // Counts true entries only. With entries {0:true, 3:false, 5:true}, for example, both
        // labels read the selected text followed by 2.
        if (tvSelectNum.getVisibility() == View.VISIBLE) {
            int count = 0;
            for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
                if (e.getValue()) {
                    count += 1;
                }
            }
            String selectedText = getString(R.string.selected);
            tvSelectNum.setText(selectedText + count);
            tvSelectNum2.setText(selectedText + count);
            // btnPlay is marked selected only when at least one row is checked.
            btnPlay.setSelected(count != 0);
        }
    }

    /**
     * Row adapter for normal mode. Each row's more icon carries its song as a tag, so one shared
     * click listener knows which song was tapped.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener {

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
            ViewHolder holder = null;
            // Recycled rows reuse their holder; new rows are inflated and get the listener once.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.search_song_list_detail_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.ivMore.setOnClickListener(this);
            }
            // The tag is reset on every bind, because a recycled row may now show another song.
            holder.ivMore.setTag(list.get(position));
            holder.tvName.setText(list.get(position).name);
            holder.tvSinger.setText(list.get(position).singer);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            info = (MusicSongInfo) v.getTag();
            // indexOf returns the first equal entry. The options window's play action then starts
            // from this position.
            mCurPosition = list.indexOf(info);
            showMoreWindow();
        }

        private class ViewHolder {
            TextView tvName, tvSinger;
            ImageView ivMore;
        }
    }

    private ListAdapter adapter;

    /**
     * Row adapter for manager mode. It shows a checkbox per song, driven by map.
     */
    private class ManagerAdapter extends BaseAdapter {
        /**
         * Maps a list index to its checked flag. A TreeMap keeps iteration in ascending index
         * order, so bulk actions keep the list's order.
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
            ViewHolder holder = null;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(ActivitySearchSongListDetail.this).inflate(R.layout.search_song_list_detail_manager_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv2 = (TextView) convertView.findViewById(R.id.tv_singer);
            }
            holder.tv.setText(list.get(position).name);
            holder.tv2.setText(list.get(position).singer);
            // A missing key counts as unchecked, which matches how select() clears the map.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
            return convertView;
        }


        private class ViewHolder {
            CheckBox cb;
            TextView tv, tv2;
        }

    }


    /**
     * Handles the more-options window's buttons for info.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                    // 播放这首歌
                    mIsPlayAll = false;
                    // Plays the whole list from mCurPosition, which ListAdapter.onClick set to the
                    // tapped song.
                    playList = list;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;
                case R.id.btn_download:
                    // 下载音乐
                    download(info);
                    break;
                case R.id.btn_cancle_favor:
                    // With no song chosen, only an error hint is shown.
                    if (info == null) {
                        ToastSNS.show(ActivitySearchSongListDetail.this, R.string.format_error);
                        break;
                    }
                    ToastSNS.show(ActivitySearchSongListDetail.this, R.string.waiting);
                    List<MusicSongInfo> tmpList = new ArrayList<MusicSongInfo>();
                    tmpList.add(info);
                    // Passes a one-element list with index 0, so songFavor sends a single request
                    // and then reports success.
                    songFavor(tmpList, 0);
                    break;
                case R.id.btn_share:
                    //分享这首歌
                    share();
                    break;
                case R.id.btn_add2songlist:
                    //添加到歌单
                    if (info == null) {
                        ToastSNS.show(ActivitySearchSongListDetail.this, R.string.format_error);
                        break;
                    }
                    List<MusicSongInfo> tmp = new ArrayList<MusicSongInfo>();
                    tmp.add(info);
                    showSongList(tmp);
                    break;
            }
            // Every branch, including the error ones, ends by closing the window.
            detailWindow.dismiss();
        }

    };

    private void playAll() {
        // mCurPosition is not reset here, so it keeps the index of the last tapped or played song
        // (0 if none).
        mIsPlayAll = true;
        playList = list;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }

    private void play() {
        mIsPlayAll = true;
        // A fresh list is made while playList still points at list, so the clear() below never
        // empties the songs shown on screen.
        if (playList == null || playList == list) {
            playList = new ArrayList<MusicSongInfo>();
        }

        playList.clear();

        for (Map.Entry<Integer, Boolean> entry : adapter2.map.entrySet()) {
            if (entry.getValue()) {
                playList.add(list.get(entry.getKey()));
            }
        }
        // A selection always plays from its first checked song.
        mCurPosition = 0;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }

    /**
     * The handler is built during construction on the main thread, so every case runs there. API
     * callbacks post codes here so that UI updates happen on that thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PREPARE_PLAY_SONG:
                    // The helper gets this handler and MESSAGE_START_PLAY, and is reused for later
                    // plays.
                    if (mPlayUtil == null) {
                        mPlayUtil = new MusicPlayUtils(ActivitySearchSongListDetail.this, mHandler, MESSAGE_START_PLAY);
                    }

                    // With a valid device, the play dialog is shown. Otherwise playback starts at
                    // once with arg1 set to 0, which playSong receives as its third argument.
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    mPlayUtil.playSong(playList, mCurPosition, msg.arg1, mIsPlayAll);
                    break;
                // Sent when removeFavor's request ends; the favourite list is refetched next.
                case 0x7777:
                    ToastSNS.show(ActivitySearchSongListDetail.this, R.string.delete_success);
                    updateFavor();
                    break;
                // Sent when updateFavor's refetch ends; re-reads isFavor and relabels the buttons.
                case 0x6666:
                    favor();
                    break;
                // Sent when addFavor's request ends.
                case 0x8888:
                    ToastSNS.show(ActivitySearchSongListDetail.this, R.string.add_favor_success);
                    updateFavor();
                    break;
                case 0x2222:
                    ToastSNS.show(ActivitySearchSongListDetail.this, R.string.add_favor_success);
                    //这里还要更新..收藏列表
                    IHTAPIUserFavorGet favorGet = new IHTAPIUserFavorGet(ActivitySearchSongListDetail.this);
                    favorGet.startSearch();
                    break;
            }
            // Returning false also passes each message to the Handler's own handleMessage, which
            // this Handler does not override.
            return false;
        }
    });

    /**
     * Reads the cached favourite state for this list from IHTUserMng and relabels both buttons.
     * After an add or remove, it runs only once updateFavor's refetch has ended.
     */
    private void favor() {
        isFavor = IHTUserMng.getInstance().isFavorMedia(2, id);
        btnAllFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
        btnAllFavor2.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
    }

    private void addFavor() {
        // Sends the list's id, title and poster. Title and img are still null if the download has
        // not finished.
        IHTAPIUserFavorAdd ihtApiUserFavorAdd = new IHTAPIUserFavorAdd(this, 2, id, title, img, -1, null);
        ihtApiUserFavorAdd.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase oFrom) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase oFrom) {
                mHandler.sendEmptyMessage(0x8888);
            }
        });
        ihtApiUserFavorAdd.startSearch();
    }

    private void removeFavor() {
        // Reached only when isFavor is true, so the cache is expected to hold an entry whose
        // favorId can be removed.
        MusicFavorInfo info = IHTUserMng.getInstance().findFavor(2, id);
        IHTAPIUserFavorRemove ihtApiUserFavorRemove = new IHTAPIUserFavorRemove(this, info.favorId);
        ihtApiUserFavorRemove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase oFrom) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase oFrom) {
                mHandler.sendEmptyMessage(0x7777);
            }
        });
        ihtApiUserFavorRemove.startSearch();
    }

    private void updateFavor() {
        // Refetches the user's favourites and, when the fetch ends, posts 0x6666 so favor() reads
        // the updated cache.
        IHTAPIUserFavorGet ihtApiUserFavorGet = new IHTAPIUserFavorGet(this);
        ihtApiUserFavorGet.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase oFrom) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase oFrom) {
                mHandler.sendEmptyMessage(0x6666);
            }
        });
        ihtApiUserFavorGet.startSearch();
    }
}
