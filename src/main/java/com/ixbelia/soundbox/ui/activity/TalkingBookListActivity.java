/*
 * Shows one category's sub-tags as swipeable pages with a tab strip, plus a pop-up grid listing
 * the same tags. onCreate reads the category name and id from the launching intent and builds the
 * pager, indicator and pop-up. initData then queues one tag-list download on an XDnldThreadPool,
 * and the reply reaches mHandler. On success the handler refills mCategroyInfo, adds one
 * ContentBaseFragment per tag and rebuilds the grid's TextViews in list, so the pager adapter,
 * indicator and grid all read from these two lists. Choosing a grid entry or swiping a page moves
 * the highlight through setTagSelect, and onDestroy drops queued tasks and pending handler
 * messages.
 */
package com.ixbelia.soundbox.ui.activity;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbelia.headend.api.parser.MusicParser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.ContentBaseFragment;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.PictureDownload;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.ixbelia.ximalaya.api.parser.XmlyProvinceInfo;
import com.ixbelia.ximalaya.api.parser.XmlyRadioInfo;
import com.ixbelia.ximalaya.api.parser.XmlyTagInfo;

import java.util.ArrayList;
import java.util.List;

public class TalkingBookListActivity extends HTBaseActivity implements View.OnClickListener{
    private GridView gvProvince;
    /**
     * Adapter for the pop-up grid; it hands out the prebuilt views held in list.
     */
    private Myadapter mTabGridAdapter;
    private PopupWindow window;

    private LinearLayout lv_tab;
    private ImageButton btnShowDetail;
    private ViewPager vpProRadio;
    private TabPageIndicator indicator;
    private RelativeLayout rlWaitting;
    private CategoryRadioAdapter mAdapter;

    /**
     * Page index sent with each download request; the shown code only ever resets it to 0, so
     * every request asks for the same page.
     */
    private int mCurPageNum = 0;
    /**
     * Set when a reply holds fewer than PAGE_SIZE tags or the download fails; goDownProvincePage
     * does nothing while it is true, until initData clears it again.
     */
    private boolean mIsEof = false;
    /**
     * Set when a request is queued and cleared by the handler's success branch.
     */
    private boolean isDownloading = false;
    private boolean isPagerLatest;

    private XDnldThreadPool mDnldThread;
    private PictureDownload mPicDownload;
    private List<XmlyTagInfo> mCategroyInfo;
    private List<XmlyRadioInfo> mRadioInfo;
    private List<XmlyProvinceInfo> mProvinceInfo;
    /**
     * One TextView per tag, index-aligned with mCategroyInfo; the grid adapter displays these
     * exact views and setTagSelect restyles them.
     */
    private List<View> list;

    protected static final int MESSAGE_CONTINUE_DOWNLOAD = 256;
    /**
     * Posted by showProvinceDetail one second after the pop-up is shown, so the grid selection is
     * applied only then.
     */
    private static final int MESSAGE_INIT_TAB_SELECTED = 512;
    /**
     * Number of tags a full reply is expected to hold; a reply with fewer, for example 12, sets
     * mIsEof.
     */
    private static final int PAGE_SIZE = 20;

    public static final int PROVINCE_RADIO = 2;

    /**
     * Index last picked in the pop-up grid; page swipes do not change it, so showProvinceDetail
     * copies the last grid pick, not the swiped page, into mLastPosition.
     */
    public int mCurPosition;
    /**
     * Category id kept as text: the long extra "id" concatenated with an empty string, so a
     * missing extra yields "-1".
     */
    private String mCategroyID;
    /**
     * Previously selected grid index, copied from mCurPosition each time the pop-up opens and
     * reset to 0 whenever the grid is rebuilt.
     */
    private int mLastPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag exists only from API 19, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 19) {
            //透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(R.layout.activity_talking_book_list);
        setTitle(0, getIntent().getStringExtra("category_name"));
        mCategroyID = getIntent().getLongExtra("id", -1) + "";
        isPagerLatest = false;

        rlWaitting = (RelativeLayout) findViewById(R.id.rl_waitting);
        vpProRadio = (ViewPager) findViewById(R.id.vp_province_radio);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        lv_tab = (LinearLayout) findViewById(R.id.ll_tab_indicator);
        btnShowDetail = (ImageButton) findViewById(R.id.btn_show_province_detail);
        btnShowDetail.setOnClickListener(this);

        list = new ArrayList<View>();
        mCategroyInfo = new ArrayList<XmlyTagInfo>();
        mRadioInfo = new ArrayList<XmlyRadioInfo>();
        mProvinceInfo = new ArrayList<XmlyProvinceInfo>();

        if (mDnldThread == null) {
            mDnldThread = new XDnldThreadPool();
        }
        // The pool is started before initData queues the first task.
        mDnldThread.startTask();

        mPicDownload = new PictureDownload(3);
        mAdapter = new CategoryRadioAdapter(getSupportFragmentManager());
        vpProRadio.setAdapter(mAdapter);
        indicator.setViewPager(vpProRadio);
        // initTabWindow must run before initData, because the download handler calls
        // initTabGridItem, which notifies mTabGridAdapter created in initTabWindow.
        initTabWindow();
        initData();
    }

    /**
     * Resets the paging state, shows the waiting overlay and queues the tag download; the listener
     * is attached to the indicator, so page changes it reports drive setTagSelect.
     */
    public void initData() {
        mCurPageNum = 0;
        mIsEof = false;
        showWaittingProcess();
        goDownProvincePage();
        indicator.setOnPageChangeListener(pagerListener);
    }

    private void showWaittingProcess() {
        rlWaitting.setVisibility(View.VISIBLE);
    }

    protected void hideWaittingProcess() {
        rlWaitting.setVisibility(View.GONE);
    }

    /**
     * Queues the tag-list request unless mIsEof is set; mHandler handles the reply under message
     * code 1.
     */
    private void goDownProvincePage(){
        if (!mIsEof) {
            // A released pool is recreated here; with an existing pool isDownloading is cleared,
            // so the guard below lets the request through in both cases.
            if (mDnldThread == null) {
                mDnldThread = new XDnldThreadPool();
            } else {
                isDownloading = false;
            }

            if (!isDownloading) {
                if(mHandler == null){
                    Log.e("xwk_text",  "Handler is null");
                }
                isDownloading = true;
                mDnldThread.addDownloadTask(mHandler, ApiUtils.getXmlyTagListApi(mCategroyID), mCurPageNum, 1);
            }
        }
    }

    /**
     * Keeps the tab highlight on the page the user swipes to.
     */
    private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            setTagSelect(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * CategoryRadio的适配器
     */
    class CategoryRadioAdapter extends FragmentStatePagerAdapter{

        /**
         * Fragments in tag order; getItem indexes this list while getCount and getPageTitle read
         * mCategroyInfo, so the two must match in order and cover the same positions.
         */
        List<ContentBaseFragment> mFragment;

        public CategoryRadioAdapter(FragmentManager fm) {
            super(fm);
            mFragment = new ArrayList<ContentBaseFragment>();
        }

        public void addFragment(ContentBaseFragment fragment){
            mFragment.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mCategroyInfo.get(position).getName();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragment.get(position);
        }

        @Override
        public int getCount() {
            return mCategroyInfo.size();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_show_province_detail:
                showProvinceDetail();
                break;
            default:
                break;
        }
    }

    private Activity mActivity = this;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * download replies are processed on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    switch (msg.arg1) {
                        case XDnldThreadPool.DOWNLOAD_SUCCESS: {
                            isDownloading = false;
                            String txt_json = (String) msg.obj;
                            LogUtils.i(TalkingBookListActivity.class, msg.obj.toString());

                            // Old tags are dropped before parsing, so each reply replaces the list
                            // rather than extending it.
                            mCategroyInfo.clear();
                            MusicParser.parseXmlyTagList(txt_json, mCategroyInfo);

                            if (mCategroyInfo.size() < PAGE_SIZE) {
                                mIsEof = true;
                            }
                            // An empty reply adds no pages and leaves the waiting overlay visible.
                            if (mCategroyInfo.size() > 0) {
                                hideWaittingProcess();
                                for(int i = 0;i < mCategroyInfo.size();i ++){
                                    // Each fragment receives its tag name and the parent category
                                    // id.
                                    ContentBaseFragment pager = new ContentBaseFragment(mCategroyInfo.get(i).getName(),mCategroyID);
                                    mAdapter.addFragment(pager);
                                }
                                isPagerLatest = true;
                                // The grid views must exist before setTagSelect(0) can highlight
                                // the first one; the adapters are notified last so the pager,
                                // indicator and grid see the new counts together.
                                initTabGridItem();
                                setTagSelect(0);
                                mAdapter.notifyDataSetChanged();
                                indicator.notifyDataSetChanged();
                            }
                        }
                        break;
                        case XDnldThreadPool.DOWNLOAD_FAILED:
                            // A failed download stops further requests until initData runs again.
                            mIsEof = true;
                            break;
                    }
                }
                    break;
                case MESSAGE_INIT_TAB_SELECTED:{
                    // Both indexes are checked against list because it may have been rebuilt with
                    // fewer tags since they were stored.
                    if (mLastPosition < list.size() && mCurPosition < list.size()) {
                        // Focus goes to the previously selected entry, while only the current one
                        // is marked selected.
                        list.get(mLastPosition).requestFocus();
                        list.get(mLastPosition).setSelected(false);
                        list.get(mCurPosition).setSelected(true);
                        mTabGridAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    };
    /**
     * Rebuilds list with one styled, focusable TextView per tag; each view's tag holds its index,
     * which windowItemClickListener reads to switch pages.
     */
    protected void initTabGridItem(){
        mLastPosition = 0;
        //初始化标签
        if(list != null)list.clear();
        windowItemClickListener listener = new windowItemClickListener();
        for(int i = 0;i < mCategroyInfo.size();i ++){
            TextView child = new TextView(mActivity);
            child.setText(mCategroyInfo.get(i).getName());
            child.setBackgroundResource(R.drawable.window_item_selecor);
            child.setGravity(Gravity.CENTER_HORIZONTAL);
            child.setPadding(20, 10, 20, 10);
            child.setFocusable(true);
            child.setTextSize(15);
            // This local ColorStateList named list shadows the field, which is why the view is
            // added through TalkingBookListActivity.this.list below.
            ColorStateList list = mActivity.getResources().getColorStateList(R.color.text_selector);
            child.setTextColor(list);
            child.setSingleLine();
            child.setTag(i);
            child.setOnClickListener(listener);
            TalkingBookListActivity.this.list.add(child);
        }
        mTabGridAdapter.notifyDataSetChanged();
    }
    /**
     * Gives the view at position the highlight background and fixed text color and restores the
     * normal style on all others; a position outside list highlights nothing.
     */
    private void setTagSelect(int position){
        for(int i = 0;i < list.size();i ++){
            TextView v = (TextView) list.get(i);
            if(i == position){
                v.setBackgroundResource(R.drawable.window_item2_selector);
                // Padding is set again after every background change because applying a background
                // drawable can replace the view's padding.
                v.setPadding(20, 10, 20, 10);
                v.setTextColor(0xfff54337);
            }else {
                v.setBackgroundResource(R.drawable.window_item_selecor);
                v.setPadding(20, 10, 20, 10);
                v.setTextColor(mActivity.getResources().getColorStateList(R.color.text_selector));
            }

        }
    }
    /**
     * 把dp转化为px
     */
    public int dip2px(float dpValue) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 10 × 1.5 + 0.5 = 15.5, truncated
        // to 15.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 把px转化为dp
     */
    public int px2dip(float pxValue) {
        final float scale = mActivity.getResources().getDisplayMetrics().density;
        // Inverse of dip2px: 15 px at density 1.5 gives 15 / 1.5 + 0.5 = 10.5, truncated to 10.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 初始化window
     */
    private void initTabWindow() {
        // Builds the pop-up once: its grid shows list through mTabGridAdapter, the title text is
        // hidden, and btn_hide dismisses the window.
        View view = View.inflate(mActivity,
                R.layout.window, null);
        gvProvince = (GridView) view.findViewById(R.id.gv_window);
        TextView tv_titletext = (TextView) view.findViewById(R.id.tv_province);
        tv_titletext.setVisibility(View.INVISIBLE);
        ImageButton btnHide = (ImageButton) view.findViewById(R.id.btn_hide);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        mTabGridAdapter = new Myadapter();
        gvProvince.setAdapter(mTabGridAdapter);
        //窗口的宽度和高度
        window = new PopupWindow(view, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        // The background drawable together with the focusable and outside-touchable settings lets
        // touches outside the pop-up and the back key dismiss it.
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.popupTabWindow_style);
        window.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        //点击弹出窗口外面，可以消失
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift, a touch whose y lies above the bottom edge of pop_layout closes
                // the pop-up; returning true consumes every touch on the root view.
                int heigth = v.findViewById(R.id.pop_layout).getBottom();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < heigth) {
                        window.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Handles a tap on a grid entry: reads the index from the view's tag, stores it in
     * mCurPosition, switches the pager to that page, closes the pop-up and moves the highlight.
     */
    class windowItemClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            TalkingBookListActivity.this.mCurPosition = position;
            vpProRadio.setCurrentItem(position);
            mAdapter.notifyDataSetChanged();
            window.dismiss();
            setTagSelect(position);
        }
    }
    /*
          显示Window
         */
    private void showProvinceDetail() {
        // Opens the pop-up with its top-left corner at the tab strip's on-screen position, then
        // schedules MESSAGE_INIT_TAB_SELECTED to mark the selection.
        int[] location = new int[2];
        mLastPosition = mCurPosition;
        // 获取控件当前的位置
        lv_tab.getLocationOnScreen(location);
        window.showAtLocation(lv_tab, Gravity.NO_GRAVITY, location[0], location[1]);
        mHandler.sendEmptyMessageDelayed(MESSAGE_INIT_TAB_SELECTED, 1000);
    }

    /**
     * Returns the stored view for each position and ignores convertView, so every grid cell keeps
     * its own TextView.
     */
    class Myadapter extends BaseAdapter {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            return list.get(position);
        }
    }

    /**
     * Stops the download pool, releases the picture loader and empties all four lists.
     */
    public void relase(){
        if(mDnldThread != null){
            mDnldThread.stopTask();
            mDnldThread = null;
        }
        if(mPicDownload != null){
            mPicDownload.release();
            mPicDownload = null;
        }
        mCategroyInfo.clear();
        mRadioInfo.clear();
        mProvinceInfo.clear();
        list.clear();
    }

    /**
     * Releases the picture loader, drops queued download tasks and removes pending messages,
     * including a delayed MESSAGE_INIT_TAB_SELECTED, before nulling the handler.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(mPicDownload != null){
            mPicDownload.release();
            mPicDownload = null;
        }

        if(mDnldThread != null){
            mDnldThread.cleanTasks();
            mDnldThread = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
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
}
