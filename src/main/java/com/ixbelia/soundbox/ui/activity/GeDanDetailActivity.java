/*
 * Shows one song list, fetched by the integer "id" Intent extra, in a ListView that has two header
 * rows: a poster image and a button bar. A floating copy of that button bar (lLayout) appears once
 * the poster scrolls off screen, so every button, checkbox and count label exists twice and both
 * copies are updated together. Normal mode uses ListAdapter, where tapping a row plays from that
 * song and the row's more icon opens a per-song action window. Manage mode swaps in
 * ManagerAdapter, whose position-to-checked map feeds batch play, add, download and favor from
 * SingerManagerWindow. All playback goes through mHandler: MESSAGE_PREPARE_PLAY_SONG either shows
 * the device dialog or posts MESSAGE_START_PLAY, which plays from the list or the selection
 * depending on isManager and mCurPosition.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GeDanDetailActivity extends HTBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    /**
     * Message codes for mHandler: PREPARE decides how playback starts, and START plays, using
     * msg.arg1 as the third argument to playSong.
     */
    protected static final int MESSAGE_PREPARE_PLAY_SONG = 0;
    protected static final int MESSAGE_START_PLAY = 1;


    /**
     * btnPlayAll, btnFavor, btnManager, cb and tvSelectNum come from the activity layout; the
     * fields ending in 2 are the same controls inside the btnHead header.
     */
    private Button btnPlayAll;
    private Button btnFavor;
    private Button btnManager;
    private LinearLayout lLayout;
    private Button btnPlayAll2;
    private Button btnFavor2;
    private Button btnManager2;
    private View btnHead;
    private View imgHead;
    private ListAdapter adapter;
    /**
     * Songs of this list, empty until download() succeeds; both adapters read it, and
     * ManagerAdapter.map keys are indices into it.
     */
    private List<MusicSongInfo> list;
    /**
     * True while in manage mode; it switches onItemClick between play and toggle-select, and
     * MESSAGE_START_PLAY between list and infos.
     */
    private boolean isManager;
    private TextView tvSelectNum;
    private TextView tvSelectNum2;
    private CheckBox cb;
    private CheckBox cb2;
    private ListView lv;
    private ManagerAdapter adapter2;
    private SingerManagerWindow managerWindow;


    private SongListBean bean;
    /**
     * Favor state of the song at mCurPosition, read in showMoreWindow and used by songFavor to
     * pick add or remove.
     */
    private boolean isSongFavor;
    /**
     * Favor state of the whole list (favor kind 2 in this file), mirrored in the text of btnFavor
     * and btnFavor2.
     */
    private boolean isFavor;
    private String title;
    private String img;
    private int id;
    private ShareWindow shareWindow;
    private AddSongListWindow addSongListWindow;
    /**
     * Index into list with the two header rows already subtracted; set by row taps and by the more
     * icon before any per-song action runs.
     */
    private int mCurPosition;
    private boolean mIsPlayAll;
    protected MusicPlayUtils mPlayUtil;
    private FavorSingerDetailWindow detailWindow;
    private NotificationManager manager;
    private int notificationId = 0;
    private Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // The translucent status flag is only applied on KitKat or later; older devices keep
            // the normal status bar.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_ge_dan_detail);
        title = "";
        // The title stays empty until the song list response supplies bean.title.
        setTitle(0, title);
        lv = (ListView) findViewById(R.id.lv);
        btnPlayAll = (Button) findViewById(R.id.btn_start);
        btnFavor = (Button) findViewById(R.id.btn_collect);
        btnManager = (Button) findViewById(R.id.btn_manage);
        cb = (CheckBox) findViewById(R.id.cb);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);

        lLayout = (LinearLayout) findViewById(R.id.llayout);

        // Inflated without a parent because ListView.addHeaderView attaches them.
        imgHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(mActivity).inflate(R.layout.listview_btn_head, null);

        //head layout
        btnPlayAll2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        btnFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);


        // Header order fixes row positions: imgHead is position 0 and btnHead is position 1, which
        // is why onItemClick subtracts 2.
        lv.addHeaderView(imgHead);
        lv.addHeaderView(btnHead);

        btnPlayAll.setOnClickListener(this);
        btnFavor.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        cb.setOnClickListener(this);

        btnPlayAll2.setOnClickListener(this);
        btnFavor2.setOnClickListener(this);
        btnManager2.setOnClickListener(this);
        cb2.setOnClickListener(this);


        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Once the first visible row is btnHead or any song (index 1 or more), the poster
                // is off screen, so the floating bar is shown; at index 0 it is hidden so the bar
                // is not shown twice.
                if (firstVisibleItem >= 1) {
                    lLayout.setVisibility(View.VISIBLE);
                } else {
                    lLayout.setVisibility(View.GONE);
                }
            }
        });
        // Runs last because isFavor() sets text on btnFavor2, which is only bound above.
        initData();
    }


    public void initData() {
        manager = (NotificationManager) (mActivity.getSystemService(Context.NOTIFICATION_SERVICE));
        list = new ArrayList<>();
        adapter = new ListAdapter();
        // The adapter is attached to the still empty list; rows appear when download() adds songs
        // and notifies it.
        lv.setAdapter(adapter);

        // Falls back to -1 when the extra is absent; the same id is used for the favor lookup and
        // the request URL.
        id = getIntent().getIntExtra("id", -1);
        isFavor();
        download();
        lv.setOnItemClickListener(this);
    }

    private void isFavor() {
        // Reads the user's cached favorites, so the label reflects the last fetched state rather
        // than a fresh server query.
        isFavor = IHTUserMng.getInstance().isFavorMedia(2, id);
        btnFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
        btnFavor2.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
    }

    private void download() {
        RequestParams rp = new RequestParams(ApiUtils.getApiGeDanSongList(""+id));
        x.http().get(rp, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Parses the whole response into SongListBean; title and poster are kept so a
                // later list favor add can send them.
                bean = new SongListBean(result);
                title = bean.title;
                setTitle(0, bean.title);
                img = bean.poster;

                // Assumes the image header's first child is the ImageView that shows the poster.
                final ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);
                x.image().bind(iv, bean.poster, new Callback.CommonCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable drawable) {
                        // The loaded drawable is cast to BitmapDrawable and its bitmap handed to
                        // BitmapUtils for display in the header.
                        BitmapUtils.setBitmap(mActivity, iv, ((BitmapDrawable) drawable).getBitmap());
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                    }

                    @Override
                    public void onCancelled(CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
                // Appends parsed songs to the empty list, then notifies so the ListView draws the
                // rows.
                list.addAll(bean.songs);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Builds the checked songs and downloads them as one batch; with nothing checked it only shows
     * the play_select toast.
     */
    protected void download2() {
        List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
        // TreeMap iterates keys in ascending order, so songs keep list order; entries set to false
        // are skipped, e.g. {0:true, 2:false, 3:true} yields songs 0 and 3.
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                list.add(this.list.get(e.getKey()));
            }
        }
        if (list.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            DownloadUtils utils = new DownloadUtils();
            utils.download(mActivity, list);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Popup windows are dismissed here so they do not outlive the activity.
        if (detailWindow != null) {
            detailWindow.dismiss();
        }
        if (managerWindow != null) {
            managerWindow.dismiss();
        }
    }

    /**
     * Lazily creates the per-song action window, then reloads the song's favor state (kind 1) each
     * time so the window shows the current label.
     */
    private void showMoreWindow() {
        if (detailWindow == null) {
            detailWindow = new FavorSingerDetailWindow(mActivity, itemsOnClick);
        }

        // mCurPosition must already point at the tapped row; ListAdapter.onClick sets it just
        // before calling here.
        MusicSongInfo info = list.get(mCurPosition);
        detailWindow.setTitle(info.name);
        isSongFavor = IHTUserMng.getInstance().isFavorMedia(1, info.id);
        detailWindow.setFavor(isSongFavor);
        detailWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }


    /**
     * Reuses one window and passes it the song at mCurPosition each time it opens.
     */
    private void addSongList() {
        if (addSongListWindow == null) {
            addSongListWindow = new AddSongListWindow(mActivity);
        }
        addSongListWindow.setMusicSong(list.get(mCurPosition));
        addSongListWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }

    /**
     * Handles buttons of the per-song window, always acting on the song at mCurPosition; the
     * window is dismissed after any click, matched or not.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                    // Single-song play: MESSAGE_START_PLAY then plays the full list from
                    // mCurPosition with play-all off.
                    mIsPlayAll = false;
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);

                    break;

                case R.id.btn_download:
                    DownloadUtils utils = new DownloadUtils();
                    utils.download(mActivity, list.get(mCurPosition));
                    break;

                case R.id.btn_cancle_favor:
                    songFavor();
                    break;

                case R.id.btn_share:
                    share();
                    break;

                case R.id.btn_add2songlist:
                    addSongList();
                    break;
            }
            detailWindow.dismiss();
        }

    };

    /**
     * Adds or removes the current song as a favor depending on isSongFavor; wasFavor is frozen so
     * the callback's toast matches the action taken, and the favorites are then refetched.
     */
    protected void songFavor() {
        MusicSongInfo ms = list.get(mCurPosition);
        final boolean wasFavor = isSongFavor;
        IHTAPIBase base = null;
        if (wasFavor) {
            // The remove call needs the stored favorId, which comes from the cached favor record
            // for this song.
            MusicFavorInfo mfi = IHTUserMng.getInstance().findFavor(1, ms.id);
            base = new IHTAPIUserFavorRemove(mActivity, mfi.favorId);
        } else {
            base = new IHTAPIUserFavorAdd(mActivity, 1, ms.id, ms.name, ms.posters, -1, null);
        }
        base.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase base) {
                ToastSNS.show(mActivity, wasFavor ? R.string.delete_success : R.string.add_favor_success);

                IHTAPIUserFavorGet favor = new IHTAPIUserFavorGet(mActivity);
                favor.startSearch();
            }
        });
        base.startSearch();
    }

    private void download(MusicSongInfo ms) {
    }

    private void createNotification(Notification notification, String name) {
    }

    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        MusicSongInfo ms = list.get(mCurPosition);
        // Shares the first resource URL, or an empty string when the song has no resources.
        String url = ms.reses.size() == 0 ? "" : ms.reses.get(0).url;
        // An empty poster is replaced by a fixed default image address.
        String poster = ms.posters.equals("") ? "http://www.vendor.example/static/img/logo_200.png" : ms.posters;
        shareWindow.setShareContent(url, ms.name, poster, 5);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
    }


    @Override
    public void onClick(View v) {
        // Each pair of ids is the same control in the floating bar and in the header, so both
        // behave the same.
        switch (v.getId()) {
            case R.id.btn_start:
            case R.id.btn_play_all2:
                mIsPlayAll = true;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                break;

            case R.id.btn_collect:
            case R.id.btn_cancle_favor2:
                favor();
                break;
            case R.id.btn_manage:
            case R.id.btn_manager2:
                manager();
                break;
            case R.id.cb:
            case R.id.cb2:
                select(v);
                break;
        }
    }

    /**
     * Toggles manage mode. Entering swaps in the selection adapter, shows the batch window and the
     * check-all controls; leaving clears every selection and checkbox, dismisses the window and
     * restores the normal rows.
     */
    private void manager() {

        if (!isManager) {
            isManager = true;
            // The selection adapter is created once and kept; its map is cleared on leaving, so no
            // selection carries over.
            if (adapter2 == null) {
                adapter2 = new ManagerAdapter();

            }
            lv.setAdapter(adapter2);
            showManagerWindow();
            btnManager.setText(R.string.cancel);
            btnPlayAll.setVisibility(View.GONE);
            btnFavor.setVisibility(View.GONE);
            cb.setVisibility(View.VISIBLE);

            btnManager2.setText(R.string.cancel);
            btnPlayAll2.setVisibility(View.GONE);
            btnFavor2.setVisibility(View.GONE);
            cb2.setVisibility(View.VISIBLE);
            tvSelectNum.setVisibility(View.VISIBLE);
            tvSelectNum2.setVisibility(View.VISIBLE);
            // Called after the count labels become visible, because setSelectNum does nothing
            // while tvSelectNum is hidden.
            setSelectNum();
        } else {
            cb.setChecked(false);
            cb2.setChecked(false);
            adapter2.map.clear();
            isManager = false;
            // managerWindow exists here, since entering manage mode always calls showManagerWindow
            // first.
            managerWindow.dismiss();
            lv.setAdapter(adapter);
            btnManager.setText(R.string.Management);
            btnPlayAll.setVisibility(View.VISIBLE);
            btnFavor.setVisibility(View.VISIBLE);
            cb.setVisibility(View.GONE);

            btnManager2.setText(R.string.Management);
            btnPlayAll2.setVisibility(View.VISIBLE);
            btnFavor2.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.GONE);
            tvSelectNum.setVisibility(View.GONE);
            tvSelectNum2.setVisibility(View.GONE);
        }
    }

    /**
     * Counts only true entries, because deselected rows stay in the map as false; e.g. {1:true,
     * 4:false} gives "selected" + 1 and enables play.
     */
    private void setSelectNum() {
        if (tvSelectNum.getVisibility() == View.VISIBLE) {
            int count = 0;
            for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
                if (e.getValue()) {
                    count++;
                }
            }
            String selectedText = getString(R.string.selected);
            tvSelectNum.setText(selectedText + count);
            tvSelectNum2.setText(selectedText + count);

            if(managerWindow != null) {
                // Play in the batch window is disabled while the count is zero.
                if (count == 0) {
                    managerWindow.setPlayEnable(false);

                } else {
                    managerWindow.setPlayEnable(true);
                }
            }
        }
    }

    /**
     * v is whichever check-all box was clicked; its state is copied to both boxes so the header
     * and floating bar agree.
     */
    private void select(View v) {

        CheckBox cb = (CheckBox) v;
        this.cb.setChecked(cb.isChecked());
        cb2.setChecked(cb.isChecked());

        if (cb.isChecked()) {
            // Check-all marks every index from 0 to list.size() - 1; unchecking removes all
            // entries.
            for (int i = 0; i < this.list.size(); i++) {
                adapter2.map.put(i, true);
            }
        } else {
            adapter2.map.clear();
        }

        setSelectNum();

        this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        cb2.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        adapter2.notifyDataSetChanged();
    }

    /**
     * Adds or removes this whole list as a favor (kind 2). The flag is flipped only in the success
     * callback, after which isFavor() reloads it from IHTUserMng and relabels both buttons, and
     * the favorites are refetched.
     */
    private void favor() {
        IHTAPIBase base;
        if (isFavor) {

            MusicFavorInfo mfi = IHTUserMng.getInstance().findFavor(2, id);
            base = new IHTAPIUserFavorRemove(mActivity, mfi.favorId);
        } else {
            // The add request sends the title and poster kept from the song list response, which
            // are still empty if that response has not arrived.
            base = new IHTAPIUserFavorAdd(mActivity, 2, id, title, img, -1, null);
        }

        base.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase base) {
                if (isFavor) {
                    ToastSNS.show(mActivity, R.string.delete_success);

                } else {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                }
                isFavor = !isFavor;

                isFavor();
                IHTAPIUserFavorGet favor = new IHTAPIUserFavorGet(mActivity);
                favor.startSearch();
            }
        });
        base.startSearch();
    }

    /**
     * Same list favor toggle, but with a plain listener: results are posted to mHandler, so the
     * follow-up UI work runs in handleMessage on the handler's thread.
     */
    private void addOrDeteleFavor() {
        if (isFavor) {

            MusicFavorInfo mfi = IHTUserMng.getInstance().findFavor(2, id);
            IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, mfi.favorId);
            remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallEnd(IHTAPIBase base) {
                    // Handled by the favor removed case, which toasts and refetches favorites.
                    mHandler.sendEmptyMessage(30583);

                }

                @Override
                public void onIHTCallBegin(IHTAPIBase base) {

                }
            });
            remove.startSearch();

        } else {
            IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 2, id, title, img, -1, null);
            add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
                @Override
                public void onIHTCallEnd(IHTAPIBase base) {
                    // Handled by the case that only reloads the list favor state and button
                    // labels.
                    mHandler.sendEmptyMessage(26214);
                }

                @Override
                public void onIHTCallBegin(IHTAPIBase base) {

                }
            });
            add.startSearch();
        }

    }

    /**
     * Refetches the user's favorites; the result is not used here.
     */
    private void updateFavor() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallEnd(IHTAPIBase base) {
            }

            @Override
            public void onIHTCallBegin(IHTAPIBase base) {

            }
        });
        get.startSearch();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions 0 and 1 are the header rows and are ignored; e.g. tapping the third song gives
        // position 4, which becomes index 2.
        if (position >= 2) {
            position -= 2;

            if (!isManager) {
                mCurPosition = position;
                mIsPlayAll = false;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            } else {
                // Toggles selection: a missing key becomes true, true becomes false, false becomes
                // true.
                adapter2.map.put(position, adapter2.map.containsKey(position) ? !adapter2.map.get(position) : true);
                setSelectNum();
                adapter2.notifyDataSetChanged();
            }
        }
    }


    /**
     * Snapshot of the selected songs, built by play() and read by MESSAGE_START_PLAY in manage
     * mode.
     */
    private List<MusicSongInfo> infos;

    private void showManagerWindow() {
        if (managerWindow == null) {
            managerWindow = new SingerManagerWindow(mActivity, listener);
        }
        // Anchored to the activity's main view at the bottom, like the other popups.
        managerWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
    }

    /**
     * Handles the batch window buttons, each acting on the rows checked in adapter2.map.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_play:
                    mIsPlayAll = true;
                    play();
                    break;

                case R.id.btn_add:
                    showAddsWindow();
                    break;

                case R.id.btn_download:
                    download2();
                    break;

                case R.id.btn_favor:
                    // Collects checked songs in list order and favors them one at a time, starting
                    // from the last index.
                    List<MusicSongInfo> list = new ArrayList<MusicSongInfo>();
                    for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
                        if (e.getValue()) {
                            list.add(GeDanDetailActivity.this.list.get(e.getKey()));
                        }
                    }
                    if (list.size() != 0) {
                        ToastSNS.show(mActivity, R.string.waiting);
                        // Example with three songs: favor(list, 2), then 1, then 0, and j = -1
                        // ends the chain.
                        favor(list, list.size() - 1);
                    }
                    break;
            }
        }

    };

    /**
     * Rebuilds infos from the current selection; with none it only toasts, otherwise playback
     * starts through the handler.
     */
    private void play() {
        infos = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                infos.add(list.get(e.getKey()));
            }
        }
        if (infos.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
        }
    }

    private AddSongsListWindow addsWindow;

    /**
     * Creates the multi-song add window once, and opens it only when at least one row is checked.
     */
    protected void showAddsWindow() {
        if (addsWindow == null) {
            addsWindow = new AddSongsListWindow(mActivity);
        }
        List<MusicSongInfo> list = new ArrayList<>();
        for (Map.Entry<Integer, Boolean> e : adapter2.map.entrySet()) {
            if (e.getValue()) {
                list.add(this.list.get(e.getKey()));
            }
        }
        if (list.size() == 0) {
            ToastSNS.show(mActivity, R.string.play_select);
        } else {
            addsWindow.setMusicSongs(list);
            addsWindow.showAtLocation(mActivity.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER, 0, 0);
        }
    }


    /**
     * Precondition: 0 <= i < list.size(). Each request starts only after the previous one ends on
     * the main thread, so adds run strictly one by one down to index 0.
     */
    protected void favor(final List<MusicSongInfo> list, final int i) {

        MusicSongInfo ms = list.get(i);
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 1, ms.id, ms.name, ms.posters, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {


            @Override
            public void onIHTCallEndInMain(IHTAPIBase base) {
                int j = i - 1;
                // After index 0 completes, j is -1: one success toast for the whole batch, then a
                // single favorites refetch.
                if (-1 == j) {
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    IHTAPIUserFavorGet favor = new IHTAPIUserFavorGet(mActivity);
                    favor.startSearch();
                } else {
                    favor(list, j);
                }
            }
        });
        add.startSearch();
    }

    /**
     * Created with the default constructor as a field of the activity, so it handles messages on
     * the main thread's looper.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_PREPARE_PLAY_SONG:
                    if (mPlayUtil == null) {
                        // Created on first use and reused; it receives this handler and
                        // MESSAGE_START_PLAY.
                        mPlayUtil = new MusicPlayUtils(mActivity, mHandler, MESSAGE_START_PLAY);
                    }
                    // With a valid device, the play dialog is shown; otherwise START is posted at
                    // once with arg1 set to 0.
                    if (mPlayUtil.isDeviceValid()) {
                        mPlayUtil.showPlayDialog();
                    } else {
                        android.os.Message message = mHandler.obtainMessage();
                        message.arg1 = 0;
                        message.what = MESSAGE_START_PLAY;
                        mHandler.sendMessage(message);
                    }

                    break;

                case MESSAGE_START_PLAY:
                    if (!isManager) {
                        // Normal mode plays the whole list from mCurPosition; mIsPlayAll is true
                        // only for the play-all buttons.
                        mPlayUtil.playSong(list, mCurPosition, msg.arg1,mIsPlayAll);
                    } else {
                        // Leaves manage mode first, which clears adapter2.map; infos is a separate
                        // list built in play(), so the selection still plays from its first song.
                        manager();
                        mPlayUtil.playSong(infos, 0, msg.arg1,mIsPlayAll);
                    }
                    break;

                // favor added
                case 34952:
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    updateFavor();
                    break;
                // favor removed
                case 30583:
                    ToastSNS.show(mActivity, R.string.delete_success);
                    updateFavor();
                    break;
                // refresh the favor state of this list
                case 26214:
                    isFavor();
                    break;
                case 204:
                    mPlayUtil.playSong(infos, 0, 0,true);
                    break;
            }
        }


    };

    /**
     * Normal rows show name and singer; each more icon is tagged with its row index so the shared
     * onClick knows which song was meant.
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
            ViewHolder holder;
            // Recycled row views keep their ViewHolder in the tag, so lookups and the click
            // listener are set only once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.hot_list_detail_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvAutor = (TextView) convertView.findViewById(R.id.tv_author);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.ivMore.setOnClickListener(this);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tvName.setText(list.get(position).name);
            holder.tvAutor.setText(list.get(position).singer);
            // The tag is reset on every bind because a recycled view can move to another position.
            holder.ivMore.setTag(Integer.valueOf(position));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // mCurPosition is set before showMoreWindow, which reads it.
            mCurPosition = (Integer) v.getTag();
            switch (v.getId()) {
                case R.id.iv_more:
                    showMoreWindow();
                    break;
            }
        }

        private class ViewHolder {
            TextView tvName;
            TextView tvAutor;
            ImageView ivMore;
        }
    }


    /**
     * Selection rows for manage mode; map holds position to checked, and a missing key counts as
     * unchecked.
     */
    private class ManagerAdapter extends BaseAdapter {


        /**
         * A TreeMap so every iteration over the selection runs in ascending index order.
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
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.content_singer_manager_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Checkbox state is set on every bind so a recycled row does not keep another row's
            // check mark; taps change the map through onItemClick, not through the checkbox.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position) : false);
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

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }
}
