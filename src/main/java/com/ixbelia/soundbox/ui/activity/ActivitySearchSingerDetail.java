/*
 * Shows one singer's songs, fetched over HTTP from the "id" intent extra, and lets the user play
 * or download a song, play the whole list, or switch into a selection mode where checked songs can
 * be played, favorited or added to a song list. Play and download requests go through mHandler. A
 * PREPARE message creates the helper on first use and either shows its dialog or posts the
 * matching START message with arg1 0. START then plays playList from mCurPosition or downloads
 * info. Both adapters read the shared list, and ManagerAdapter's index-to-checked map feeds every
 * bulk action and the selection count. Favorite changes post handler codes that reload the
 * favorites and then relabel the favor buttons.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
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
import com.ixbelia.soundbox.bean.SearchSingerDetailBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.window.AddSongsListWindow;
import com.ixbelia.soundbox.ui.window.FavorSingerDetailWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.utils.BitmapUtils;
import com.ixbelia.soundbox.utils.LocalSongPlayWindow;
import com.ixbelia.soundbox.utils.MusicDownUtils;
import com.ixbelia.soundbox.utils.MusicPlayUtils;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.widget.CircularImage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Implements both listener interfaces itself, so the header buttons, pinned bar buttons, bottom
 * bar and checkboxes all route into onClick, and list rows route into onItemClick.
 */
public class ActivitySearchSingerDetail extends HTBaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    /**
     * Both helpers are created on first use inside the handler, and each is given mHandler plus
     * the START code for its own flow.
     */
    protected MusicPlayUtils mPlayUtil = null;
    protected MusicDownUtils mDnldUtil = null;
    private final static int MESSAGE_PREPARE_PLAY_SONG = 0x201;
    private final static int MESSAGE_START_PLAY = 0X202;
    protected final static int MESSAGE_PREPARE_DNLD = 0X203;
    protected final static int MESSAGE_START_DNLD = 0X204;
    private LocalSongPlayWindow playWindow;
    private NotificationManager manager;
    private int notificationId = 0;

    /**
     * Song whose "more" icon was tapped last; ListAdapter's click sets it, and the popup actions,
     * share and the download message all read it.
     */
    private MusicSongInfo info;
    private View btnHead;
    private Button btnAllPlay2;
    private Button btnAllFavor2;
    private Button btnManager2;
    private Button btnPlay;
    private Button btnAdd;
    private Button btnFavor;
    private ListView lv;
    private TextView tvBack;
    private TextView tvTitle;
    private ImageView ivIcon;
    private ImageView itbnPlayer;
    private Button btnAllPlay;
    private Button btnAllFavor;
    private Button btnManager;

    private View imgHead;
    private SearchSingerDetailBean bean;
    /**
     * Created empty in init and filled by the HTTP callback; a song's index here is the key used
     * by ManagerAdapter.map and by onItemClick once the header rows are taken off.
     */
    private List<MusicSongInfo> list ;
    /**
     * Result of the last favor() call; decides whether the favor button removes or adds the
     * singer.
     */
    private boolean isFavor;
    private CheckBox cb2;
    private CheckBox cb;
    private LinearLayout btnLayout;
    private TextView tvSelectNum;
    private TextView tvSelectNum2;
    private LinearLayout lLayout;
    private String title;
    /**
     * True while ManagerAdapter is the list's adapter; onItemClick and the play-all buttons branch
     * on it.
     */
    private boolean isManager;
    private ManagerAdapter adapter2;
    private ListAdapter adapter;
    private FavorSingerDetailWindow detailWindow;
    private ShareWindow shareWindow;
    private AddSongsListWindow songsListWindow;
    /**
     * Singer id read in download(); it stays -1 when the extra is absent, and then nothing is
     * loaded.
     */
    private long id;
    private String imgUrl;

    /**
     * The handler is built while the activity is constructed on the main thread, so every message
     * is handled on the UI thread, including those posted from API callbacks.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MESSAGE_PREPARE_PLAY_SONG:
                    if (mPlayUtil == null){
                        mPlayUtil = new MusicPlayUtils(ActivitySearchSingerDetail.this, mHandler, MESSAGE_START_PLAY);
                    }
                    // With no valid device the dialog is skipped, and START is posted directly
                    // with arg1 0 as the chosen option.
                    if (mPlayUtil.isDeviceValid()){
                        mPlayUtil.showPlayDialog();
                    }else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = ActivitySearchSingerDetail.MESSAGE_START_PLAY;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_PLAY:
                    int pos = msg.arg1;
                    // Callers must set playList, mCurPosition and mIsPlayAll before sending
                    // PREPARE, because START reads all three as they are when it runs.
                    mPlayUtil.playSong(playList, mCurPosition, pos, mIsPlayAll);
                    break;

                case MESSAGE_PREPARE_DNLD:

                    if (mDnldUtil == null){
                        mDnldUtil = new MusicDownUtils(ActivitySearchSingerDetail.this, mHandler, MESSAGE_START_DNLD);
                    }
                    if (mDnldUtil.isDeviceValid()){
                        mDnldUtil.showPlayDialog();
                    }else {
                        Message go = mHandler.obtainMessage();
                        go.arg1 = 0;
                        go.what = ActivitySearchSingerDetail.MESSAGE_START_DNLD;
                        mHandler.sendMessage(go);
                    }
                    break;
                case MESSAGE_START_DNLD:
                    pos = msg.arg1;
                    // Downloads info, the song chosen from the popup; the waiting toast shows only
                    // when startDnldMusic returns true.
                    if(mDnldUtil.startDnldMusic(info, null, pos) == true) {

                        ToastSNS.show(ActivitySearchSingerDetail.this, R.string.waiting);
                    }
                    break;


                // Shows the success toast and starts a favorites reload with no listener attached,
                // so no relabel follows from this case.
                case 0x2222:
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.add_favor_success);
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(ActivitySearchSingerDetail.this);
                    get.startSearch();
                    return false;
                // singer added to favorites
                case 0x8888:
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.add_favor_success);
                    updateFavor();
                    return false;
                // favorites list refreshed
                case 0x6666:
                    favor();
                    return false;
                // singer removed from favorites
                case 0x7777:
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.delete_success);
                    updateFavor();
                    return false;
                default:
                    return false;
            }
            // Reached only through the break of the four play and download cases; every other case
            // returns on its own.
            return false;
        }
    });
    private boolean mIsPlayAll;
    private List<MusicSongInfo> playList;
    private int mCurPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK string is parsed as an integer; translucent status bars exist from API 19
        // onward.
        if (Integer.parseInt(Build.VERSION.SDK) >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_activity_search_singer_detail);
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The order matters: findView must give lv before init sets its adapter, and init must
        // create list and adapter before download's callback appends to them. favor() reads id,
        // which download sets.
        findView();
        init();
        download();
        favor();
    }

    private void download() {
        // With no "id" extra, id stays -1 and neither the song list nor the header image is
        // requested.
        id = getIntent().getLongExtra("id", -1);
        if (id!=-1){
            String url = ApiUtils.getApiSingerSongList(id);
            imgUrl = getIntent().getStringExtra("img");
            RequestParams params = new RequestParams(url);

            // Runs asynchronously. onSuccess appends the parsed songs and stores the singer name
            // in title, which stays null until then; addFavor sends that title.
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    bean = new SearchSingerDetailBean(result);
                    list.addAll(bean.songs);
                    adapter.notifyDataSetChanged();
                    tvTitle.setText(bean.singer);
                    title = bean.singer;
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
            // imgHead is inflated from listview_image_head, and its first child is used as the
            // header picture.
            ImageView iv = (ImageView) ((ViewGroup) imgHead).getChildAt(0);

            // Once the image loads, its bitmap is passed to BitmapUtils.setBitmap together with
            // the same view; this cast assumes a BitmapDrawable.
            x.image().bind(iv, imgUrl, new Callback.CommonCallback<Drawable>() {
                @Override
                public void onSuccess(Drawable result) {
                    Bitmap bitmap = ((BitmapDrawable)result).getBitmap();
                    BitmapUtils.setBitmap(ActivitySearchSingerDetail.this, iv, bitmap);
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
    }

    private void init() {
        // This one list is shared by both adapters, so the manager view shows the same songs at
        // the same indexes.
        list = new ArrayList<>();
        adapter = new ListAdapter();
        lv.setAdapter(adapter);
    }

    private void findView() {
        lv = (ListView) findViewById(R.id.lv);
        tvBack = (TextView) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivIcon = (ImageView) findViewById(R.id.iv_icon);
        itbnPlayer = (ImageView) findViewById(R.id.iv_right);
        btnAllPlay = (Button) findViewById(R.id.btn_play_all);
        btnAllFavor = (Button) findViewById(R.id.btn_cancle_favor);
        btnManager = (Button) findViewById(R.id.btn_manager);
        btnLayout = (LinearLayout) findViewById(R.id.llayout);
        cb = (CheckBox) findViewById(R.id.cb);
        btnFavor = (Button) findViewById(R.id.btn_favor);
        btnAdd = (Button) findViewById(R.id.btn_add);
        btnPlay = (Button) findViewById(R.id.btn_play);
        tvSelectNum = (TextView) findViewById(R.id.tv_select_num);
        // The headers are inflated without a parent and added in this order, so they take list
        // positions 0 and 1. That is why onItemClick subtracts 2.
        imgHead = LayoutInflater.from(this).inflate(R.layout.listview_image_head, null);
        btnHead = LayoutInflater.from(this).inflate(R.layout.listview_btn_head, null);
        cb2 = (CheckBox) btnHead.findViewById(R.id.cb2);
        btnAllPlay2 = (Button) btnHead.findViewById(R.id.btn_play_all2);
        btnAllFavor2 = (Button) btnHead.findViewById(R.id.btn_cancle_favor2);
        btnManager2 = (Button) btnHead.findViewById(R.id.btn_manager2);
        tvSelectNum2 = (TextView) btnHead.findViewById(R.id.tv_select_num2);
        // llayout2 is a pinned copy of the header button bar. Each control exists twice (suffix 2
        // for the header copy), so every state change updates both copies.
        lLayout = (LinearLayout) findViewById(R.id.llayout2);
        lv.addHeaderView(imgHead);
        lv.addHeaderView(btnHead);

        btnAllPlay.setOnClickListener(this);
        btnAllFavor.setOnClickListener(this);
        btnManager.setOnClickListener(this);
        btnFavor.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        cb.setOnClickListener(this);
        cb2.setOnClickListener(this);
        btnAllPlay2.setOnClickListener(this);
        btnAllFavor2.setOnClickListener(this);
        btnManager2.setOnClickListener(this);

        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        itbnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ActivitySearchSingerDetail.this, MusicPlayerActivity.class);
                startActivity(intent);
            }
        });
        lv.setOnItemClickListener(this);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Once the image header (position 0) scrolls out, the pinned bar is shown. For
                // example, firstVisibleItem 0 hides it and 1 shows it.
                if(firstVisibleItem >= 1) {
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

    /**
     * Adapter for normal mode: each row shows the song's poster and name, and its "more" icon
     * opens the action popup for that song.
     */
    private class ListAdapter extends BaseAdapter implements View.OnClickListener{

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
            ViewHolder holder ;
            // Recycled rows keep their ViewHolder in the view tag, so inflation and findViewById
            // run only for new rows.
            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_singer_detail_list_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.civIcon = (CircularImage) convertView.findViewById(R.id.civ_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivMore = (ImageView) convertView.findViewById(R.id.iv_more);
                holder.ivMore.setOnClickListener(this);
            }
            // The tag is reset on every bind, not only on inflation, because a recycled row may
            // now show another song; onClick reads the song from this tag.
            holder.ivMore.setTag(list.get(position));
            x.image().bind(holder.civIcon, list.get(position).posters);
            holder.tvName.setText(list.get(position).name);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Stores the tapped song in the shared info field before the popup opens; every popup
            // action then works on it.
            info = (MusicSongInfo) v.getTag();
            showMoreWindow();
        }

        private class ViewHolder{
            CircularImage civIcon;
            TextView tvName;
            ImageView ivMore;
        }
    }

    private void showMoreWindow() {
        // The popup is created once and reused; only its title changes for each song.
        if(detailWindow == null) {
            detailWindow = new FavorSingerDetailWindow(this, itemsOnClick);
        }
        detailWindow.setTitle(info.name);
        detailWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, 0);
    }

    private void download(MusicSongInfo info){


    }

    private void createNotification(Notification notification, String name) {

    }

    /**
     * Handles the popup buttons, all acting on info. After the switch, the window is dismissed for
     * any id, including unmatched ones.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {

        @Override

        public void onClick(View v) {

            switch (v.getId()){
                case R.id.btn_play:
                    mIsPlayAll = false;
                    playList = list;
                    // indexOf returns the first song equal to info, and playback starts there
                    // within the whole list.
                    mCurPosition = list.indexOf(info);
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
                    break;
                case R.id.btn_download:
                    mHandler.sendEmptyMessage(MESSAGE_PREPARE_DNLD);
                    break;
                case R.id.btn_cancle_favor:
                    if (info != null) {
                        ToastSNS.show(ActivitySearchSingerDetail.this, R.string.waiting);
                        List<MusicSongInfo> tmpList = new ArrayList<MusicSongInfo>();
                        tmpList.add(info);
                        // Index 0 makes songFavor's callback reach position -1 at once, so a
                        // single song gives one request, then a toast and a reload.
                        songFavor(tmpList, 0);
                    } else {
                        ToastSNS.show(ActivitySearchSingerDetail.this, R.string.format_error);
                    }
                    break;
                case R.id.btn_share:
                    share();
                    break;
                case R.id.btn_add2songlist:
                    if (info != null) {
                        List<MusicSongInfo> tmpList = new ArrayList<MusicSongInfo>();
                        tmpList.add(info);
                        showSongList(tmpList);
                    } else {
                        ToastSNS.show(ActivitySearchSingerDetail.this, R.string.format_error);
                    }
                    break;
                default:
                    break;
            }
            detailWindow.dismiss();

        }

    };

    private void share() {
        if(shareWindow == null) {
            shareWindow = new ShareWindow(this);
        }
        // Shares the first resource's url, or an empty string when the song has no resources.
        String url = info.reses.size() == 0 ? "" : info.reses.get(0).url;
        shareWindow.setShareContent(url, info.name, info.posters, 5);
        shareWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the first two rows are the image and button headers
        if(position >= 2) {
            // Converts the list position to an index into list; for example, position 3 becomes
            // song 1.
            position -= 2;
            if(!isManager) {
                mCurPosition = position;
                mIsPlayAll = false;
                playList = list;
                mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
            } else {
                // Toggles the row: a missing key becomes true and an existing key flips. Unchecked
                // rows can stay in the map as false, so every reader filters on the value.
                adapter2.map.put(position, adapter2.map.containsKey(position) ? !adapter2.map.get(position) : true);
                setSelectNum();
                adapter2.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Plays the checked songs and then leaves selection mode. play() copies the
                // selection into playList before manager() clears the map.
                play();
                manager();
                break;
            case R.id.btn_add:
                addSongList();
                break;
            case R.id.cb:
            case R.id.cb2:
                select(v);
                break;
            case R.id.btn_play_all:
            case R.id.btn_play_all2:
                // Outside selection mode the whole list plays from the top; inside it only the
                // checked songs play.
                if (!isManager) {
                    PlayAll();
                } else {
                    play();
                }
                break;
            case R.id.btn_cancle_favor:
            case R.id.btn_cancle_favor2:
                if(isFavor) {
                    removeFavor();
                } else {
                    addFavor();
                }
                break;
            case R.id.btn_manager:
            case R.id.btn_manager2:
                manager();
                break;


            case R.id.btn_favor:
                List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
                // Walks the TreeMap in ascending index order, so songList follows list order. For
                // example, rows 0 and 2 checked give [song0, song2]; songFavor then starts at
                // index 1 and adds song2 before song0.
                Set set = adapter2.map.entrySet();
                for (Iterator it = set.iterator(); it.hasNext();) {
                  Map.Entry entry =(Map.Entry) it.next();
                  if((Boolean)entry.getValue() == true){
                      songList.add(list.get((Integer) entry.getKey()));
                  }
                }

                // The size check keeps songFavor from being called with index -1 on an empty list.
                if (songList.size() != 0) {
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.waiting);
                    songFavor(songList, songList.size() - 1);  //收藏单曲
                } else {
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.waiting);
                }
                break;
        }
    }

    private void addSongList() {
        List<MusicSongInfo> songList = new ArrayList<MusicSongInfo>();
        // Collects checked songs in list order. adapter2 exists only after the first manager()
        // call, which shows the bottom bar holding this button.
        for(Map.Entry<Integer,Boolean> entry : adapter2.map.entrySet()){
            if(entry.getValue() == true) {
                songList.add(list.get(entry.getKey()));
            }
        }
        if(songList.size() == 0) {
            ToastSNS.show(this, R.string.play_select);
        } else {
            showSongList(songList);
        }
    }

    private void showSongList(List<MusicSongInfo> songList) {
        if(songsListWindow == null) {
            songsListWindow = new AddSongsListWindow(this);
        }
        songsListWindow.setMusicSongs(songList);
        songsListWindow.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // adds songs to favorites one by one, from index i down to 0
    private void songFavor(final List<MusicSongInfo> songList, final int i) {
        // Each request's main-thread end callback starts the next one at i - 1, so the n requests
        // run one after another. When index 0 finishes, the success toast and the favorites reload
        // happen once.
        MusicSongInfo info = songList.get(i);
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(this, 1, info.id, info.name, info.posters, -1, null);
        add.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                int position = i - 1;
                if(position == -1) {
                    ToastSNS.show(ActivitySearchSingerDetail.this, R.string.add_favor_success);
                    IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(ActivitySearchSingerDetail.this);
                    get.startSearch();
                } else {
                    songFavor(songList, position);
                }
            }
        });
        add.startSearch();
    }

    private void select(View v) {
        CheckBox cb = (CheckBox) v;
        // Both select-all checkboxes copy the tapped one's state, so the header and pinned copies
        // stay in step.
        this.cb.setChecked(cb.isChecked());
        cb2.setChecked(cb.isChecked());
        if (cb.isChecked()) {
            // Checking marks every index from 0 to size - 1 as true, and unchecking clears the
            // map, so the count drops to 0.
            for(int i = 0; i < list.size(); i++) {
                adapter2.map.put(i, true);
            }
        } else {
            adapter2.map.clear();
        }
        setSelectNum();
        this.cb.setText(cb.isChecked() ? R.string.cancel : R.string.check_all);
        cb2.setText(!cb.isChecked() ? R.string.check_all : R.string.cancel);
        adapter2.notifyDataSetChanged();
    }

    /**
     * Toggles selection mode. ManagerAdapter is built once and kept, and leaving the mode clears
     * its map so the next entry starts with nothing checked.
     */
    private void manager() {
        if(!isManager) {
            isManager = true;
            if(adapter2 == null) {
                adapter2 = new ManagerAdapter();
            }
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
            // Called after the count labels are made visible, because setSelectNum does nothing
            // while tvSelectNum is hidden.
            setSelectNum();
        } else {
            cb.setChecked(false);
            cb2.setChecked(false);
            adapter2.map.clear();
            isManager = false;
            cb.setVisibility(View.GONE);
            btnManager.setText(R.string.Management);
            btnAllFavor.setVisibility(View.VISIBLE);
            btnAllPlay.setVisibility(View.VISIBLE);
            cb2.setVisibility(View.GONE);
            btnManager2.setText(R.string.Management);
            btnAllFavor2.setVisibility(View.VISIBLE);
            btnAllPlay2.setVisibility(View.VISIBLE);
            lv.setAdapter(adapter);
            btnLayout.setVisibility(View.GONE);
            tvSelectNum.setVisibility(View.GONE);
            tvSelectNum2.setVisibility(View.GONE);
        }
    }

    private void setSelectNum() {
        // Counts only true entries and puts the count into both labels. btnPlay is marked selected
        // only when at least one song is checked.
        if(tvSelectNum.getVisibility() == View.VISIBLE) {
            int count = 0;
            Set<Map.Entry<Integer, Boolean>> entries = adapter2.map.entrySet();
            for (Map.Entry<Integer, Boolean> e : entries) {
                if (e.getValue()){
                    count++;
                }
            }
            tvSelectNum.setText("选择了"+count+"首");
            tvSelectNum2.setText("选择了"+count+"首");
            btnPlay.setSelected(count == 0 ? false : true);
        }
    }

    private void favor() {
        // Asks the user manager's stored favorites whether this singer id, under type 3, is a
        // favorite; removeFavor and addFavor use the same type.
        isFavor = IHTUserMng.getInstance().isFavorMedia(3, id);
        btnAllFavor.setText(isFavor ? R.string.cancel_favor : R.string.add_favor);
        btnAllFavor2.setText(!isFavor ? R.string.add_favor : R.string.cancel_favor);
    }

    private void addFavor() {
        // Sends the title and imgUrl set by download(). The end callback posts 0x8888, which shows
        // a toast, calls updateFavor, then 0x6666, then favor() to relabel the buttons.
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(ActivitySearchSingerDetail.this, 3, id, title, imgUrl, -1, null);
        add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(0x8888);
            }
        });
        add.startSearch();
    }

    private void removeFavor() {
        // The stored favorite record supplies the favorId that the remove call needs; the local
        // info here hides the field of the same name.
        MusicFavorInfo info = IHTUserMng.getInstance().findFavor(3, id);
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(this, info.favorId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(0x7777);
            }
        });
        remove.startSearch();
    }

    private void updateFavor() {
        // Reloads the favorites and then posts 0x6666, so favor() reads isFavor from the updated
        // data on the UI thread.
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(ActivitySearchSingerDetail.this);
        get.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {

            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                mHandler.sendEmptyMessage(0x6666);
            }
        });
        get.startSearch();
    }

    private void PlayAll(){
        // Plays the whole list from song 0, the same list the normal adapter shows.
        mIsPlayAll = true;
        playList = list;
        mCurPosition = 0;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }
    private void play() {
        mIsPlayAll = true;
        // A fresh list is made when playList is unset or is the shown list itself, so clear()
        // below never empties list. An earlier selection list is reused as it is.
        if (playList == null || playList == list){
            playList = new ArrayList<>();
        }
        playList.clear();

        for(Map.Entry<Integer,Boolean> entry : adapter2.map.entrySet()){
            if(entry.getValue() == true) {
                playList.add(list.get(entry.getKey()));
            }
        }
        mCurPosition = 0;
        mHandler.sendEmptyMessage(MESSAGE_PREPARE_PLAY_SONG);
    }

    private class ManagerAdapter extends BaseAdapter{
        /**
         * Keys are list indexes and values are checked flags. The TreeMap keeps the keys in
         * ascending order, so collected selections follow list order.
         */
        private Map<Integer,Boolean> map = new TreeMap<Integer, Boolean>();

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
            ViewHolder holder ;
            if(convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(ActivitySearchSingerDetail.this).inflate(R.layout.search_singer_detail_manager_item, parent, false);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
                holder.iv = (ImageView) convertView.findViewById(R.id.civ_icon);
                holder.tv = (TextView) convertView.findViewById(R.id.tv_name);
            }
            holder.tv.setText(list.get(position).name);
            x.image().bind(holder.iv, list.get(position).posters);
            // A row with no key in the map shows as unchecked; the checkbox is reset on every bind
            // because rows are recycled.
            holder.cb.setChecked(map.containsKey(position) ? map.get(position).booleanValue() : false);
            return convertView;
        }

        private class ViewHolder{
            CheckBox cb;
            ImageView iv;
            TextView tv;
        }
    }
}
