/*
 * Shows a list of singers, filtered by the area and sex given in the launching intent, one initial
 * letter at a time. onCreate starts a download pool that fetches the 'A' list for mHandler. After
 * that, the side letter index and idle scrolling at either end of the list fetch other letters
 * over xUtils HTTP, and each success replaces mSingerInfo with what bean holds for that letter
 * before refreshing SongAdapter. currentLetter is the shared state that decides which reply may
 * replace the list, and isCanLoad limits scroll-driven requests to one at a time. Row clicks open
 * a detail screen, and the edit menu adds, removes or shares the singer at mCurrentEdit.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.headend.api.parser.MusicSingerInfo;
import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.SingerCharBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.SearchLinearLayout;
import com.ixbelia.soundbox.ui.window.FavorOtherEditWindow;
import com.ixbelia.soundbox.ui.window.ShareWindow;
import com.ixbelia.soundbox.ui.window.WordWindow;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.ToastSNS;
import com.ixbelia.soundbox.utils.UIFactory;
import com.ixbelia.soundbox.utils.XDnldThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * The activity listens for its own row clicks and letter-index clicks. Its scroll listener and
 * handler are field objects that share the state below.
 */
public class SingerListActivity extends HTBaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Backing list for SongAdapter. Each successful load clears it and refills it for one letter,
     * so it never mixes two letters.
     */
    private List<MusicSingerInfo> mSingerInfo;
    private SongAdapter mAdapter;
    private XDnldThreadPool mDnldThread;
    private ListView mList;
    private SearchLinearLayout leterSearch;
    private WordWindow window;

    private TextView tvletter;
    private SingerCharBean bean;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams params;
    private View toastView;

    /**
     * The letter whose list is shown or being fetched. It starts at 'A' to match the initial
     * download, and reply handlers compare against it to drop replies for a letter the user has
     * since left.
     */
    private char currentLetter = 'A';
    private boolean isBottom;
    private boolean isTop;
    /**
     * Set to false while a scroll-triggered request is in flight, so repeated idle events at an
     * end do not stack requests.
     */
    private boolean isCanLoad = true;
    private Activity mActivity = this;
    private ShareWindow shareWindow;
    private FavorOtherEditWindow menuWindow;
    /**
     * Index into mSingerInfo of the singer the favor, share and menu actions work on. It is set by
     * a row click or a row's edit button.
     */
    public int mCurrentEdit = 0;

    private String mArea;
    private String mSex;
    private boolean isDownLoading;

    /**
     * Boundary characters, one per index. The constructor turns them into GB2312 values in table,
     * and Char2Alpha searches those values. Some characters repeat (indexes 7 and 8, and 19 to
     * 21), so those indexes share a value.
     */
    private char[] chartable =
            {
                    '啊', '芭', '擦', '搭', '蛾', '发', '噶', '哈',
                    '哈', '击', '喀', '垃', '妈', '拿', '哦', '啪',
                    '期', '然', '撒', '塌', '塌', '塌', '挖', '昔',
                    '压', '匝', '座'
            };

    private char[] alphatable =
            {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
                    'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                    'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
            };

    /**
     * Holds 27 values, one more than alphatable, so the last letter's range has an upper bound in
     * table[26].
     */
    private int[] table = new int[27];

    protected static final int MESSAGE_FAVOR_SINGER_ADD_SUCCESS = 256;
    protected static final int MESSAGE_FAVOR_SINGER_REMOVE_SUCCESS = 257;
    protected static final int MESSAGE_VIEWHOLDER_RESETBMP = 257;


    /**
     * Fills table during construction, before onCreate, because Char2Alpha reads it and would
     * otherwise see zeros.
     */
    public SingerListActivity() {
        // 初始化汉字顺序表
        for (int i = 0; i < 27; i++) {
            table[i] = gbValue(chartable[i]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_list);
        // From API 19 the status bar is made translucent, so the layout draws beneath it.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setTitle(0, getIntent().getStringExtra("singer_title"));
        mList = (ListView) findViewById(R.id.lv_singer_list);
        leterSearch = (SearchLinearLayout) findViewById(R.id.ll_letter);
        mSingerInfo = new ArrayList<>();
        mDnldThread = new XDnldThreadPool();
        // The pool is started here, before initData queues the first download through
        // godownOnePage.
        mDnldThread.startTask();
        mAdapter = new SongAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        mList.setSelected(true);
        leterSearch.setOnClickListener(this);
        //init letter
        initData();
    }

    public void initData() {
        bean = new SingerCharBean();
        toastView = LayoutInflater.from(mActivity).inflate(R.layout.singer_toast, null);
        mArea = getIntent().getStringExtra("singer_area");
        mSex = getIntent().getStringExtra("singer_sex");
        isDownLoading = false;
        godownOnePage();
        initLetter();
        //设置listview的监听事件
        mList.setOnScrollListener(listener);
    }

    /**
     * Fills the side index with 26 letter views, each as tall as a 26th of the screen height less
     * 61 dp. For example, heightPixels 1920 at density 3 gives 1920 - 183 + 0.5 = 1737 after
     * truncation, so each letter is 1737 / 26 = 66 px high.
     */
    private void initLetter() {
        char letterChar = 'A';
        WindowManager wm = mActivity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        final int screenHeight = (int) (outMetrics.heightPixels - 61 * outMetrics.density + 0.5f);
        int letterHight = screenHeight / 26;
        leterSearch.removeAllViews();
        for (int i = 0; i < 26; i++) {
            TextView letter = new TextView(mActivity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, letterHight);
            params.height = letterHight;
            letter.setLayoutParams(params);
            letter.setText(String.valueOf(letterChar));
            // The tag holds the index 0 to 25, which matches the section offset added to 65 in
            // onCallBack.
            letter.setTag(i);
            letterChar += 1;
            leterSearch.addView(letter);
        }

        leterSearch.setOnSearchClickListener(new SearchLinearLayout.OnSearchClick() {

            @Override
            public void onCallBack(int section, int positionY) {
                // Section 0 gives 65 ('A') and section 25 gives 90 ('Z'). Any section outside that
                // range is ignored and leaves currentLetter as it was.
                char c = (char) (65 + section);
                if (c <= 90 && c >= 65) {
                    currentLetter = c;
                    showWindow(currentLetter + "");
                }
            }

            @Override
            public void onCallBackUp(int section, int positionY) {
                // On release, the letter last set by onCallBack is captured, so the reply is
                // stored under the letter that was requested.
                final char c = currentLetter;
                x.http().get(new RequestParams(ApiUtils.getSingerList(mArea, mSex, c + "")), new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onSuccess(String jsonText) {
                        // This reply replaces the list without a currentLetter check and without
                        // touching isCanLoad.
                        mSingerInfo.clear();
                        List<MusicSingerInfo> tmpList = new ArrayList<MusicSingerInfo>();
                        MusicParser.parseSingerList(jsonText, tmpList);
                        bean.add(c, tmpList);
                        mSingerInfo.addAll(bean.getList(c));
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    /**
     * 展示首字母
     */
    protected void showWindow(String word) {
        // The WordWindow is created once and reused. Each call only changes its text and shows it
        // centred over R.id.main.
        if (window == null) {
            window = new WordWindow(mActivity);
        }
        window.setWord(word);
        window.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.CENTER, 0, 0);
    }

    @SuppressWarnings("deprecation")
    private void showMyToast(String word) {
        // The overlay window and its TextView are created on the first call only, and later calls
        // just change the text. params and tvletter therefore stay null until this method has run
        // once.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            params = new WindowManager.LayoutParams();
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_TOAST;
            // Not touchable and not focusable, so the overlay never takes input from the list
            // beneath it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.gravity = Gravity.CENTER;
            tvletter = new TextView(mActivity);
            WindowManager.LayoutParams mparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            tvletter.setLayoutParams(mparams);
            tvletter.setTextSize(25);
            tvletter.setTextColor(Color.argb(0xee, 0x00, 0x00, 0x00));
            tvletter.setPadding(30, 20, 30, 20);
            tvletter.setBackgroundColor(Color.argb(0x88, 0x00, 0x00, 0x00));
            tvletter.setText(word);
            mWindowManager.addView(tvletter, params);
        } else {
            tvletter.setText(word);
        }
    }


    /**
     * Queues the letter-'A' list on the pool with mHandler as the receiver. Message 1 with
     * DOWNLOAD_SUCCESS in mHandler loads it. Nothing is queued while isDownLoading is set or
     * before the pool exists.
     */
    private void godownOnePage() {
        if (!isDownLoading) {
            if (mDnldThread != null) {
                final String dnldUrl = ApiUtils.getSingerList(mArea, mSex, "A");
                mDnldThread.addDownloadTask(mHandler, dnldUrl,
                        0, 1);
            }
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

    @Override
    public void onClick(View v) {
    }

    /**
     * 获取收藏信息
     */
    protected void updateFavorInfo() {
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(mActivity);
        get.startSearch();
    }

    /**
     * 添加收藏歌手
     */
    private void AddFavorSinger() {
        // The favor type 3 used here is the same one isFavor and removeFavorSinger pass to
        // IHTUserMng.
        MusicSingerInfo singer = mSingerInfo.get(mCurrentEdit);
        IHTAPIUserFavorAdd add = new IHTAPIUserFavorAdd(mActivity, 3, singer.id, singer.name, singer.headIcon, -1, null);
        add.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                // Only a successful call is reported. The toast and favor refresh then run on
                // mHandler, not in this callback.
                if (searcher.isSuccess()) {
                    mHandler.sendEmptyMessage(MESSAGE_FAVOR_SINGER_ADD_SUCCESS);
                }
            }
        });
        add.startSearch();
    }

    /**
     * Reads the favor state for the singer at mCurrentEdit from IHTUserMng's local data, so it is
     * only as fresh as the last updateFavorInfo.
     */
    private boolean isFavor() {
        return IHTUserMng.getInstance().isFavorMedia(3,
                mSingerInfo.get(mCurrentEdit).id);
    }

    private void removeFavorSinger() {
        List<Long> favorInfoList = new ArrayList<>();
        // The favor record is looked up by type and singer id because the remove call needs its
        // favorId, not the singer id.
        MusicFavorInfo favor = IHTUserMng.getInstance().findFavor(3,
                mSingerInfo.get(mCurrentEdit).id);
        IHTAPIUserFavorRemove remove = new IHTAPIUserFavorRemove(mActivity, favor.favorId);
        remove.setOnIHTAPIListener(new IHTAPIBase.OnIHTAPIListener() {
            @Override
            public void onIHTCallBegin(IHTAPIBase searcher) {
            }

            @Override
            public void onIHTCallEnd(IHTAPIBase searcher) {
                if (searcher.isSuccess()) {
                    mHandler.sendEmptyMessage(MESSAGE_FAVOR_SINGER_REMOVE_SUCCESS);
                }
            }
        });
        remove.startSearch();
    }

    private void share() {
        if (shareWindow == null) {
            shareWindow = new ShareWindow(mActivity);
        }
        MusicSingerInfo singerTemp = mSingerInfo.get(mCurrentEdit);
        shareWindow.setShareContent(singerTemp.name, singerTemp.name,
                singerTemp.headIcon, 1);
        shareWindow.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The menu window is built once with itemsOnClick. Each time it opens, its favor state and
     * title are refreshed for the singer at mCurrentEdit.
     */
    private void showEditDialog() {
        if (menuWindow == null) {
            menuWindow = new FavorOtherEditWindow(mActivity, itemsOnClick);
        }
        menuWindow.setFavorStatus(isFavor());
        menuWindow.setTitle(mSingerInfo.get(mCurrentEdit).name);
        menuWindow.showAtLocation(mActivity.findViewById(R.id.main),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mCurrentEdit is recorded here too, although the detail screen only receives name,
        // picture and id as extras.
        mCurrentEdit = position;
        Intent intent = new Intent(mActivity, SingerDetailActivity.class);
        intent.putExtra("singer", mSingerInfo.get(position).name);
        intent.putExtra("singer_img", mSingerInfo.get(position).headIcon);
        intent.putExtra("singer_id", Long.valueOf(mSingerInfo.get(position).id));
        startActivity(intent);
    }

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity. The
     * HTTP callbacks and API listeners therefore hand UI work to it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FAVOR_SINGER_ADD_SUCCESS:
                    ToastSNS.show(mActivity, R.string.add_favor_success);
                    updateFavorInfo();
                    break;
                case MESSAGE_FAVOR_SINGER_REMOVE_SUCCESS:
                    ToastSNS.show(mActivity, R.string.delete_success);
                    updateFavorInfo();
                    break;
                case 1:
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS:
                            // A letter picked from the index meanwhile keeps its own list.
                            if (currentLetter != 'A') break;
                            String jsonText = (String) msg.obj;
                            mSingerInfo.clear();
                            List<MusicSingerInfo> tmpList = new ArrayList<MusicSingerInfo>();
                            MusicParser.parseSingerList(jsonText, tmpList);
                            bean.add('A', tmpList);
                            mSingerInfo.addAll(bean.getList('A'));
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * viewholder按钮点击事件
     *
     */
    private class SingleEditListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            mCurrentEdit = holder.position;
            showEditDialog();
        }
    }

    /**
     * The menu is dismissed before the action runs. The favor button adds or removes the singer
     * depending on isFavor, so one button toggles the state.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.btn_cancle_favor:
                    if (isFavor()) {
                        removeFavorSinger();
                    } else {
                        AddFavorSinger();
                    }
                    break;
                case R.id.btn_share:
                    share();
                    break;
            }
        }

    };

    public class OnMediaPictureDownloadListener implements
            PictureDownload.OnPictureDownloadListener {
        @Override
        public void onPictureDownload(Integer position, Bitmap bmp) {
            // The bitmap and row position are passed to mHandler so they reach the UI thread. With
            // no handler the bitmap is recycled at once, because nothing else holds it.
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
     * listview的Item
     *
     */
    class ViewHolder {
        TextView songName;
        ImageView songImag;
        ImageButton singleEdit;
        // 当前item的顺序位置
        int position = -1;
    }

    /**
     * Reads mSingerInfo directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    class SongAdapter extends BaseAdapter {
        private ViewHolder mholder;
        private ImageOptions options = new ImageOptions.Builder()
                .setFailureDrawableId(R.drawable.icon_no_pic)
                .setLoadingDrawableId(R.drawable.icon_no_pic)
                .build();
        /**
         * viewholder列表
         */
        private List<ViewHolder> mViewHolders = new ArrayList<ViewHolder>();

        /**
         * 构造函数
         */
        public SongAdapter() {
        }

        @Override
        public int getCount() {
            return mSingerInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return mSingerInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is only kept when a new row is inflated; for a reused row it is
            // replaced by the row's stored tag.
            mholder = new ViewHolder();
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.favor_img_list_item,
                        null);
                mholder.songImag = (ImageView) convertView
                        .findViewById(R.id.iv_song_img);
                mholder.songName = (TextView) convertView
                        .findViewById(R.id.tv_song_name);
                mholder.singleEdit = (ImageButton) convertView
                        .findViewById(R.id.ibtn_single_edit);
                mholder.singleEdit.setOnClickListener(new SingleEditListener());
                mViewHolders.add(mholder);
                convertView.setTag(mholder);
            } else {
                mholder = (ViewHolder) convertView.getTag();
            }
            mholder.singleEdit.setTag(mholder);
            // Position is rewritten on every bind because recycled rows move. SingleEditListener
            // reads it to set mCurrentEdit.
            mholder.position = position;
            mholder.singleEdit.setVisibility(View.GONE);

            MusicSingerInfo singer = mSingerInfo.get(position);
            // Rows with a usable picture URL load it through xUtils with icon_no_pic as the
            // loading and failure image. Other rows show icon_no_pic directly, so a recycled row
            // never keeps an old picture.
            if (UIFactory.validString(singer.headIcon)) {
                x.image().bind(mholder.songImag, singer.headIcon, options);
            } else {
                mholder.songImag.setImageResource(R.drawable.icon_no_pic);
            }
            final String songName = mSingerInfo.get(position).name;
            mholder.songName.setText(songName);
            return convertView;
        }

    }

    /**
     * Maps each character through Char2Alpha and concatenates the results. If any exception is
     * thrown on the way, the whole result becomes an empty string, not a partial one.
     */
    public String String2Alpha(String SourceStr) {
        String Result = "";
        int StrLength = SourceStr.length();
        int i;
        try {
            for (i = 0; i < StrLength; i++) {
                Result += Char2Alpha(SourceStr.charAt(i));
            }
        } catch (Exception e) {
            Result = "";
        }
        return Result;
    }

    /**
     * ASCII letters bypass the GB lookup: 'c' gives 'c' - 'a' + 'A' = 'C'. Any other character is
     * placed among the ranges in table, and '0' is returned when it falls before the first
     * boundary or in no range.
     */
    public char Char2Alpha(char ch) {
        if (ch >= 'a' && ch <= 'z')
            return (char) (ch - 'a' + 'A');
        if (ch >= 'A' && ch <= 'Z')
            return ch;
        int gb = gbValue(ch);
        // gbValue returns 0 for characters that GB2312 encodes in fewer than two bytes or cannot
        // encode. Such characters map to '0' here whenever table[0] is above 0.
        if (gb < table[0])
            return '0';
        int i;
        // The scan stops at the first matching index. Where boundaries repeat, only the first of
        // the equal indexes is returned. For example, index 7 wins over index 8 because both share
        // one value.
        for (i = 0; i < 26; i++) {
            if (match(i, gb))
                break;
        }
        if (i >= 26)
            return '0';
        else
            return alphatable[i];
    }

    /**
     * Tests whether gb lies in the range that starts at table[i] and runs up to the next different
     * boundary. Equal neighbours are skipped, so for i = 19 the end is table[22].
     */
    private boolean match(int i, int gb) {
        if (gb < table[i])
            return false;
        int j = i + 1;
        while (j < 26 && (table[j] == table[i]))
            j++;
        // Only the last range reaches j = 26. It includes its end value table[26], while every
        // other range excludes its end.
        if (j == 26)
            return gb <= table[j];
        else
            return gb < table[j];
    }

    /**
     * Builds a 16-bit value from the two GB2312 bytes, with the first byte high. The masks undo
     * Java's signed bytes: a first byte of -2 gives (-2 << 8) & 0xff00 = 0xFE00.
     */
    private int gbValue(char ch) {
        int gbValue = 0;
        String str = new String();
        str += ch;
        try {
            byte[] bytes = str.getBytes("GB2312");
            if (bytes.length < 2)
                return 0;
            gbValue = (bytes[0] << 8) & 0xff00;
            gbValue += (bytes[1] & 0xff);
            return gbValue;
        } catch (Exception e) {
        }
        return 0;
    }

    // listview滚动事件
    private AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The bottom of the list with the scroll settled loads the next letter. When the whole
            // list fits on screen, both isBottom and isTop are set, and this branch clears
            // isCanLoad first, so the top branch below is skipped.
            if (isBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isCanLoad) {
                if (currentLetter == 'Z') {
                    // This return leaves the whole method, so at 'Z' the top branch below is not
                    // checked on this event either.
                    return;
                }
                isCanLoad = false;
                // currentLetter advances before the request, and onSuccess uses the letter that
                // was requested.
                currentLetter = (char) (currentLetter + 1);
                final char letter = currentLetter;

                showWindow(currentLetter + "");
                x.http().get(new RequestParams(ApiUtils.getSingerList(mArea, mSex, currentLetter + "")), new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onFinished() {
                        // Also restoring the flag here lets a failed or cancelled request release
                        // the guard. Otherwise scrolling would stop loading for good.
                        isCanLoad = true;
                    }

                    @Override
                    public void onSuccess(String jsonText) {
                        isCanLoad = true;
                        // A letter picked from the index meanwhile keeps its own list.
                        if (letter != currentLetter) return;
                        mSingerInfo.clear();
                        List<MusicSingerInfo> tmpList = new ArrayList<MusicSingerInfo>();
                        MusicParser.parseSingerList(jsonText, tmpList);
                        bean.add(letter, tmpList);
                        mSingerInfo.addAll(bean.getList(letter));
                        mAdapter.notifyDataSetChanged();
                        // After moving forward a letter, the view jumps to the first row of the
                        // new list.
                        mList.setSelection(0);
                    }
                });
            }

            if (isTop && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isCanLoad) {
                // 'A' has no previous letter, so scrolling up at the top of it loads nothing.
                if (currentLetter == 'A') return;
                isCanLoad = false;
                currentLetter = (char) (currentLetter - 1);
                final char letter = currentLetter;

                showWindow(currentLetter + "");
                x.http().get(new RequestParams(ApiUtils.getSingerList(mArea, mSex, currentLetter + "")), new Callback.CommonCallback<String>() {

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onFinished() {
                        isCanLoad = true;
                    }

                    @Override
                    public void onSuccess(String jsonText) {
                        isCanLoad = true;
                        // A letter picked from the index meanwhile keeps its own list.
                        if (letter != currentLetter) return;
                        mSingerInfo.clear();
                        List<MusicSingerInfo> tmpList = new ArrayList<MusicSingerInfo>();
                        MusicParser.parseSingerList(jsonText, tmpList);
                        bean.add(letter, tmpList);
                        mSingerInfo.addAll(bean.getList(letter));
                        mAdapter.notifyDataSetChanged();
                        // After moving back a letter, the view jumps to its last row, so scrolling
                        // continues upward. For an empty list this passes -1.
                        mList.setSelection(mSingerInfo.size() - 1);
                    }
                });
            }

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // The flags are recomputed on every scroll callback, and onScrollStateChanged only
            // reads them once the list is idle. An empty list has 0 + 0 == 0, so it counts as the
            // bottom.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                isBottom = true;
            } else {
                isBottom = false;
            }

            if (firstVisibleItem == 0) {
                isTop = true;
            } else {
                isTop = false;
            }

        }
    };
}
