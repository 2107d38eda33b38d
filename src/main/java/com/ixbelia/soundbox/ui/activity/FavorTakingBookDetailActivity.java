/*
 * Shows the tracks of one favorited audiobook album, fetched page by page over HTTP into the
 * shared `list` that two list adapters render. `onCreate` binds the views and adds two header
 * rows, then `initData` requests the first page. Later pages load when scrolling stops at the
 * bottom, with `isCanDownload` keeping one request in flight at a time. The manage button swaps in
 * a checkbox adapter whose map of checked indices drives play-selected and download. Favor add and
 * remove calls post handler messages that show a toast, refresh the favorites and then relabel the
 * favor buttons.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserFavorAdd;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.headend.api.IHTAPIUserFavorRemove;
import com.ixbelia.headend.api.parser.MusicFavorInfo;
import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.TakingBookBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.PlayOrFavorWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.SingerManagerWindow;
import com.ixbelia.soundbox.utils.DownloadUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.ximalaya.api.parser.XmlyTrackInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FavorTakingBookDetailActivity extends HTBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Counts pages already loaded and is the page index sent with the next request; `totalPager`
     * is only set from the first page's response.
     */
    private int pager = 0;
    private int totalPager = 0;
    /**
     * Gate for `http()` from the scroll listener. It is cleared before each fetch and reopened by
     * the response callbacks, so a fling cannot queue overlapping page requests.
     */
    private boolean isCanDownload = true;
    private String id;
    private ListView lv;
    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvInfo;
    private RelativeLayout rlInfo;
    private Button btnPlay;
    private Button btnFavor;
    private Button btnManager;
    /**
     * The play, favor, manage and checkbox controls exist twice: once in the activity layout and
     * once in the `btnHead` list header. Every state change below updates both sets.
     */
    private CheckBox cb;
    private Button btnPlay2;
    private Button btnFavor2;
    private Button btnManager2;
    private CheckBox cb2;
    /**
     * Bar holding the layout copy of the controls. `onScroll` shows it once the image header
     * scrolls away, so the buttons stay reachable.
     */
    private LinearLayout lLayout;
    private ListAdapter adapter;

    private View imgHead;
    private View btnHead;
    /**
     * True while the checkbox adapter is installed. It decides what the play buttons and row taps
     * do.
     */
    private boolean isManager;
    private ManagerAdapter adapter2;
    private ShareWindow shareWindow;
    private PlayOrFavorWindow moreWindow;
    private Activity mActivity = this;
    private MusicPlayUtils mPlayUtil;
    private NotificationManager manager;
    private String title;
    /**
     * Tracks loaded so far, appended one page at a time and shared by both adapters. The index in
     * this list is the list-view position minus the two header rows.
     */
    private List<XmlyTrackInfo> list;
    private String info;
    private String img;
    /**
     * Track index of the row whose more button was tapped last. It is read later by the
     * more-window actions, `share`, `showMoreWindow` and the handler's what-0 case.
     */
    private int position;
    private SingerManagerWindow managerWindow;
    /**
     * Handler built while the activity is constructed, so it runs on the main thread. API
     * callbacks post here rather than touching views directly.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Plays only the track at `position`, the same way `play` does.
                case 0:
                    List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
                    XmlyTrackInfo track_info = list.get(position);
                    MusicSongInfo songInfo = new MusicSongInfo();
                    track_info.toMusicSongInfo(songInfo);
                    songlist.add(songInfo);
                    mPlayUtil.playSong(songlist, 0, 0, false);
                    break;
                // Posted when the favorites refresh ends. Relabeling happens only at this point,
                // after the refreshed favorites are available.
                case 26214:
                    favor();
                    break;
                // Removal finished. Show a toast, then refresh favorites; the button labels change
                // once that refresh posts its own message.
                case 30583:
                    ToastSNS.show(mActivity,mActivity.getResources().getString(R.string.delete_success));
                    updateFavor();
                    break;
                case 34952:
                    ToastSNS.show(
                            mActivity,
                            mActivity.getResources().getString(
                                    R.string.add_favor_success));
                    updateFavor();
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own `handleMessage` run as well.
            return false;
        }
    });

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };
    private boolean isBottom;
    /**
     * Loads the next page when the list comes to rest at its end. `onScroll` records whether the
     * end is visible, and `onScrollStateChanged` acts on that at idle.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (isBottom) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (isCanDownload) {
                        isCanDownload = false;
                        http();
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Row 0 is the image header. Once it is no longer first, the pinned bar is shown.
            if (firstVisibleItem>=1) {
                lLayout.setVisibility(View.VISIBLE);
            } else {
                lLayout.setVisibility(View.GONE);
            }
            // The counts include the two header rows. For example, 3 rows visible from index 10
            // with 13 total means the last row is on screen.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                isBottom = true;
            } else {
                isBottom = false;
            }
        }
    };

    /**
     * Normal-mode adapter. Each row shows a track name and a more button that opens the action
     * window for that track.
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
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.local_song_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_song_name);
                holder.btnMore = (ImageButton) convertView
                        .findViewById(R.id.ibtn_single_edit);
            }
            holder.tvName.setText(list.get(position).getName());
            // The listener and tag are set on every bind because a recycled view may still carry
            // another row's index.
            holder.btnMore.setOnClickListener(this);
            holder.btnMore.setTag(position);
            return convertView;
        }

        private class ViewHolder {
            TextView tvName;
            ImageButton btnMore;
        }

        @Override
        public void onClick(View v) {
            // Records the tapped row in the activity's `position` field so the window actions know
            // which track to use.
            position = (Integer) v.getTag();
            showMoreWindow();
        }
    }

    private class ManagerAdapter extends BaseAdapter {
        /**
         * Maps track index to checked state; an absent key means unchecked. A `TreeMap` keeps keys
         * ascending, so playing and downloading the selection follow track order.
         */
        Map<Integer, Boolean> map = new TreeMap<Integer, Boolean>();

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
                convertView = LayoutInflater.from(mActivity).inflate(
                        R.layout.content_base_detail_manager_list_item, parent,
                        false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView
                        .findViewById(R.id.tv_name);
            }
            // Sets the checkbox on every bind so recycled views do not keep another row's state.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position)
                    : false);
            holder.tvName.setText(list.get(position).getName());
            return convertView;
        }

        private class ViewHolder {
            CheckBox cb;
            TextView tvName;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status bar on API 19 and later.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.favor_takingbook_detail);
        setTitle(0, "");
        ivIcon = (ImageView) findViewById(R.id.iv_song_bg);
        tvName = (TextView) findViewById(R.id.tv_song_name);
        tvInfo = (TextView) findViewById(R.id.tv_song_info);
        lv = (ListView) findViewById(R.id.lv_song_list);

        rlInfo = (RelativeLayout) findViewById(R.id.rl_song_info);
        btnPlay = (Button) findViewById(R.id.btn_play_all);
        btnFavor = (Button) findViewById(R.id.btn_cancle_favor);
        btnManager = (Button) findViewById(R.id.btn_manager);
        cb = (CheckBox) findViewById(R.id.cb);

        // The headers are inflated without a parent and added before `initData` sets the adapter.
        // Their order, image then buttons, fixes the offset of 2 used in `onItemClick` and the
        // `firstVisibleItem` test.
        imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_talkingbook_img_hean, null);
        btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);
        btnPlay2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        btnFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        lLayout = (LinearLayout) findViewById(R.id.llayout);

        lv.addHeaderView(imgHead);
        lv.addHeaderView(btnHead);
        initData();
    }

    public void initData() {
        manager = (NotificationManager) mActivity
                .getSystemService(NOTIFICATION_SERVICE);
        // Album id from the intent. The favor calls parse it with `Long.parseLong`, which throws
        // on a null or non-numeric value.
        id = getIntent().getStringExtra("favor_talkbook_id");
        list = new ArrayList<XmlyTrackInfo>();
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
        // Closes the gate before the first fetch so the scroll listener cannot start a second one.
        isCanDownload = false;
        http();
        imgHead.setOnClickListener(listener);
        btnPlay.setOnClickListener(btnListener);
        btnFavor.setOnClickListener(btnListener);
        btnManager.setOnClickListener(btnListener);
        cb.setOnClickListener(btnListener);

        btnPlay2.setOnClickListener(btnListener);
        btnFavor2.setOnClickListener(btnListener);
        btnManager2.setOnClickListener(btnListener);
        cb2.setOnClickListener(btnListener);

        // Sets the initial favor labels from the current favorites held by `IHTUserMng`.
        favor();
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(scrollListener);
    }

    /**
     * Adds this album to the favorites. `title` and `img` are filled by the first page's response
     * and are still null until it arrives.
     */
    private void addFavor() {
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(
                mActivity, 5, Long.parseLong(id), title, img, -1,
                null);
        add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(34952);
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        add.startSearch();
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each control id in the layout is paired with its header twin, so both copies share
            // one branch.
            switch (v.getId()) {
                case R.id.cb:
                case R.id.cb2:
                    select(v);
                    break;

                case R.id.btn_play_all:
                case R.id.btn_play_all2:
                    if (!isManager) {
                        playAll();
                    } else {
                        playSelector();
                    }
                    break;
                case R.id.btn_cancle_favor:
                case R.id.btn_cancle_favor2:
                    // The same button toggles: it removes the album if it is currently favorited,
                    // otherwise it adds it.
                    if (IHTUserMng.getInstance().isFavorMedia(
                            5,
                            Long.parseLong(id))) {
                        removeFavor();
                    } else {
                        addFavor();
                    }
                    break;
                case R.id.btn_manager:
                case R.id.btn_manager2:
                    manager();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Copies the tapped box's state to both checkboxes. Checking marks every track loaded so far,
     * so pages loaded afterwards stay unchecked until tapped; unchecking clears the whole map.
     */
    protected void select(View v) {
        CheckBox cb = (CheckBox) v;
        this.cb.setChecked(cb.isChecked());
        cb2.setChecked(cb.isChecked());
        if (cb.isChecked()) {
            for (int i = 0; i < list.size(); i++) {
                adapter2.map.put(i, true);
            }
        } else {
            adapter2.map.clear();
        }
        adapter2.notifyDataSetChanged();
        setPlayIcon();
    }

    /**
     * Plays the checked tracks in index order. `mPlayUtil` is created once, by whichever play
     * method runs first, so the handler it receives depends on that first call. When
     * `isDeviceValid` is true, it shows the play dialog instead of playing. With nothing checked,
     * an empty list is passed.
     */
    protected void playSelector() {
        if (mPlayUtil == null) {
            mPlayUtil = new MusicPlayUtils(mActivity, new Handler(),
                    0);
        }
        if (mPlayUtil.isDeviceValid()) {
            mPlayUtil.showPlayDialog();
        } else {
            List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
            for (Map.Entry<Integer, Boolean> entry : adapter2.map.entrySet()) {
                if (entry.getValue()) {
                    XmlyTrackInfo info = list.get(entry.getKey());
                    MusicSongInfo songInfo = new MusicSongInfo();
                    info.toMusicSongInfo(songInfo);
                    songlist.add(songInfo);
                }
            }
            mPlayUtil.playSong(songlist, 0, 0, true);
        }
    }

    /**
     * Toggles manage mode. Entering installs `adapter2`, which is kept across toggles so checks
     * survive, hides favor and play, shows the checkboxes and opens the manager window. Leaving
     * dismisses that window, which exists because entering created it, and restores the normal
     * adapter.
     */
    protected void manager() {
        if (!isManager) {
            isManager = true;
            if (adapter2 == null) {
                adapter2 = new ManagerAdapter();
            }
            lv.setAdapter(adapter2);
            btnManager.setText("取消");
            btnFavor.setVisibility(View.GONE);
            btnPlay.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);
            btnManager2.setText("取消");
            btnFavor2.setVisibility(View.GONE);
            btnPlay2.setVisibility(View.GONE);
            cb2.setVisibility(View.VISIBLE);
            showManagerWindow();
        } else {
            isManager = false;
            managerWindow.dismiss();
            lv.setAdapter(adapter);
            cb.setVisibility(View.GONE);
            btnManager.setText("管理");
            btnFavor.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.GONE);
            btnManager2.setText("管理");
            btnFavor2.setVisibility(View.VISIBLE);
            btnPlay2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Actions in the manager window. Play and download act on the rows checked in `adapter2.map`.
     */
    private View.OnClickListener manaerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_favor:
                    ToastSNS.show(mActivity, "敬请期待");
                    break;

                case R.id.btn_play:
                    playSelector();
                    break;
                case R.id.btn_download:
                    download();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Enables the window's play action when any entry is true. The map can hold false entries
     * after a row is tapped twice, so a non-empty map alone does not mean a selection.
     */
    private void setPlayIcon() {
        if (managerWindow != null) {
            for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
                if (e.getValue()) {
                    managerWindow.setPlayEnable(true);
                    return;
                }
            }
            managerWindow.setPlayEnable(false);
        }
    }

    /**
     * The window is built once and then reshown. `setBtnAddHide(true)` is applied only at
     * creation.
     */
    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new SingerManagerWindow(mActivity,
                    manaerListener);
            managerWindow.setBtnAddHide(true);
        }
        managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Looks up the stored favorite for this album to get the `favorId` the remove call needs. It
     * is only reached after `isFavorMedia` returned true.
     */
    private void removeFavor() {
        MusicFavorInfo info = IHTUserMng
                .getInstance()
                .findFavor(
                        5,
                        Long.parseLong(id));
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(
                mActivity, info.favorId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(30583);
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        remove.startSearch();
    }

    /**
     * The local `list` holds the checked tracks, while `this.list` is the full track list. With no
     * checked tracks it shows a toast; otherwise it converts each track to a `MusicSongInfo` and
     * hands the batch to `DownloadUtils`.
     */
    protected void download() {
        List<XmlyTrackInfo> list = new ArrayList<XmlyTrackInfo>();
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                list.add(this.list.get(e.getKey()));
            }
        }
        if (list.size()==0) {
            ToastSNS.show(mActivity, "请选择下载歌曲");
        } else {
            ToastSNS.show(mActivity, "开始下载,请稍后...");
            List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
            for (int i = 0; i < list.size(); i++) {
                MusicSongInfo info = new MusicSongInfo();
                list.get(i).toMusicSongInfo(info);
                songList.add(info);
            }
            DownloadUtils utils = new DownloadUtils();
            utils.download(mActivity,songList);
        }
    }

    /**
     * Refetches the user's favorites. When the call ends it posts 26214, which relabels the favor
     * buttons.
     */
    private void updateFavor() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(
                mActivity);
        get.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(26214);
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }
        });
        get.startSearch();
    }

    /**
     * Sets both favor button labels from whether `IHTUserMng` currently lists this album.
     */
    private void favor() {
        if (IHTUserMng.getInstance().isFavorMedia(
                5, Long.parseLong(id))) {
            btnFavor.setText("取消收藏");
            btnFavor2.setText("取消收藏");
        } else {
            btnFavor.setText("添加收藏");
            btnFavor2.setText("添加收藏");
        }
    }

    /**
     * Plays every track loaded so far; pages not yet fetched are not included. It passes true as
     * the last argument, unlike single-track `play`, which passes false.
     */
    private void playAll() {
        if (mPlayUtil == null) {
            mPlayUtil = new MusicPlayUtils(mActivity, new Handler(),
                    0);
        }
        if (mPlayUtil.isDeviceValid()) {
            mPlayUtil.showPlayDialog();
        } else {
            List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
            for (int i = 0; i < list.size(); i++) {
                XmlyTrackInfo track_info = list.get(i);
                MusicSongInfo songInfo = new MusicSongInfo();
                track_info.toMusicSongInfo(songInfo);
                songlist.add(songInfo);
            }
            mPlayUtil.playSong(songlist, 0, 0, true);
        }
    }

    /**
     * Fetches the page numbered `pager`. Trace: the first call sends page 0, sets `totalPager`
     * from the response and moves `pager` to 1. A later call with `pager == totalPager` only shows
     * a toast and sends nothing, so the gate stays closed and that toast appears once.
     */
    private void http() {
        if (pager != 0) {
            if (pager == totalPager) {
                ToastSNS.show(mActivity,"没有更多了");
            }
        }
        if (pager == 0 || pager < totalPager) {
            String url = ApiUtils.getXmlyTrackListApi(id, pager);
            RequestParams params = new RequestParams(
                    url);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    TakingBookBean bean = new TakingBookBean(result);
                    list.addAll(bean.tracks);
                    adapter.notifyDataSetChanged();
                    // Only the first page fills the header. It reaches the image, name and intro
                    // views by child index 0, 1 and 2, so the header layout must keep that order.
                    if (pager == 0) {
                        title = bean.album_title;
                        info =bean.album_intro;
                        img = bean.cover_url_middle;
                        ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
                        TextView tvName = (TextView) ((ViewGroup) imgHead).getChildAt(1);
                        TextView tvInfo = (TextView) ((ViewGroup) imgHead).getChildAt(2);
                        tvName.setText(title);
                        tvInfo.setText(info);
                        x.image().bind(iv, img);
                        totalPager = bean.total_page;
                    }
                    // Advances only on success, so a failed page is requested again on the next
                    // scroll to the bottom.
                    pager++;
                    isCanDownload = true;
                }
                @Override
                public void onFinished() {
                    // Runs after success, error or cancel alike, so a failed fetch does not leave
                    // the gate closed.
                    isCanDownload = true;
                }
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }
                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResoucre();
    }

    /**
     * Dismisses the manager window if it exists, so it does not outlive the activity.
     */
    public void releaseResoucre() {
        if (managerWindow != null) {
            managerWindow.dismiss();
            managerWindow = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // the first two rows are the list headers
        if (position >= 2) {
            // position counts the two header rows, so row 3 maps to track index 1. A missing map
            // entry counts as unchecked, so the first tap on a row checks it.
            int i = position - 2;
            if (!isManager) {
                play(i);
            } else {
                adapter2.map.put(i, adapter2.map.containsKey(i)?!adapter2.map
                        .get(i):true);
                adapter2.notifyDataSetChanged();
                // Refreshes the window's play action after each toggle.
                setPlayIcon();
            }
            
        }
    }

    /**
     * Plays one track by index. If `mPlayUtil` is first created here, it receives `mHandler`,
     * whose what-0 case replays the track at `position`.
     */
    private void play(int position) {
        if (mPlayUtil == null) {
            mPlayUtil = new MusicPlayUtils(mActivity, mHandler,
                    0);
        }
        if (mPlayUtil.isDeviceValid()) {
            mPlayUtil.showPlayDialog();
        } else {
            List<MusicSongInfo> songlist = new ArrayList<MusicSongInfo>();
            XmlyTrackInfo track_info = list.get(position);
            MusicSongInfo songInfo = new MusicSongInfo();
            track_info.toMusicSongInfo(songInfo);
            songlist.add(songInfo);
            mPlayUtil.playSong(songlist, 0, 0, false);
        }
    }

    private int notificationId = 0;
    /**
     * The window is created once. Its title is reset on every show from the track at `position`.
     */
    public void showMoreWindow() {
        if (moreWindow == null) {
            moreWindow = new PlayOrFavorWindow(mActivity ,itemsOnClick);
        }
        moreWindow.setTitle(list.get(position).getName());
        moreWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_favor:
                    ToastSNS.show(mActivity, "该功能暂不支持");
                    break;
                case R.id.tv_download:
                    download(list.get(position));
                    break;
                case R.id.tv_share:
                    share();
                    break;
                case R.id.tv_play:
                    play(position);
                    break;
                default:
                    break;
            }
            // Every choice, including unhandled ids, closes the window afterwards.
            moreWindow.dismiss();
        }
    };

    
    private void download(XmlyTrackInfo item){
    }
    
    private void createNotification(Notification notification, String name){
    }
    
    /**
     * Shares the track at `position` using its 64-type play URL, its name and its small cover URL.
     */
    protected void share() {
        if (shareWindow==null) {
            shareWindow = new ShareWindow(mActivity);
        }
        XmlyTrackInfo info = list.get(position);
        shareWindow.setShareContent(info.getPlayUrl(XmlyTrackInfo.PLAY_URL_TYPE_64), info.getName(), info.getSmallCoverUrl(), 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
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
