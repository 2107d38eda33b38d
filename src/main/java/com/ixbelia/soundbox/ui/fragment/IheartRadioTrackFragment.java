/*
 * Shows a paged list of genres for COUNTRY, fetched over HTTP with xUtils, with a tab indicator
 * above the pager and a popup of buttons for jumping to any page. onViewCreated calls initView,
 * which binds an empty RadioAdapter to the pager and indicator, builds the popup, registers for
 * player messages and starts refreshDate. When the request succeeds, tabList and the adapter's
 * fragment list are filled in the same order, and initTabGridItem adds one button per name to the
 * popup. The index i of a name, its page and its button all match, and mCurPosition holds the
 * index that is currently selected. A pending request is cancelled in onDestroyView.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.ixbelia.headend.api.parser.MusicSongInfo;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.bean.IheartGenersParaser;
import com.ixbelia.soundbox.bean.IheartGenresBean;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.activity.onPlayerMsgUpdate;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class IheartRadioTrackFragment extends BaseFragment implements onPlayerMsgUpdate, View.OnClickListener{

    private String TAG = "IheartRadioTrackFragment";

    private ViewPager vpRadio;
    private TabPageIndicator indicator;
    private RadioAdapter mAdapter;
    private PopupWindow window;
    private GridView gvProvince;
    private FlowLayout tabParent;
    /**
     * Genre names for COUNTRY. Index i is the title of pager page i and the text of button i in
     * tabParent, and RadioAdapter.getPageTitle reads it directly.
     */
    private List<String> tabList;
    private List<View> viewList;
    private List<View> tabViewList = new ArrayList<View>();
    private Myadapter mTabGridAdapter;

    private ImageButton btnShowDetail;
    private LinearLayout lv_tab;
    public static final String COUNTRY = "United States";
    private IheartGenresBean bean;

    /**
     * Index of the selected button in tabParent and of the page last requested from the pager.
     * refreshDate resets it to 0, to match the first button that initTabGridItem preselects.
     */
    private int mCurPosition;
    /**
     * Copy of mCurPosition, taken each time the popup is opened.
     */
    private int mLastPosition = 0;
    private View waitting;
    /**
     * Handle to the genres request that is in flight, kept so that onDestroyView can cancel it.
     */
    private Callback.Cancelable mGenresRequest;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout_* attributes on the layout's root element are not applied.
        return inflater.inflate(R.layout.fragment_ihear_track, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(view, 0 ,"Channel");
        setMusicMenu(view);
        initView(view);
    }

    private void initView(View view) {
        tabList = new ArrayList<String>();
        viewList = new ArrayList<View>();
        waitting = view.findViewById(R.id.rl_waitting);
        btnShowDetail = (ImageButton) view.findViewById(R.id.btn_show_province_detail);
        lv_tab = (LinearLayout) view.findViewById(R.id.ll_tab_indicator);
        btnShowDetail.setOnClickListener(this);
        indicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        vpRadio = (ViewPager) view.findViewById(R.id.vp_radio);
        // The pager's pages are held by this fragment's child fragment manager.
        mAdapter = new RadioAdapter(getChildFragmentManager());
        // The pager and the indicator are bound while the page list is still empty. These notify
        // calls refresh an empty state until the refreshDate callback fills mAdapter.
        vpRadio.setAdapter(mAdapter);
        indicator.setViewPager(vpRadio);
        indicator.setCurrentItem(0);
        mAdapter.notifyDataSetChanged();
        indicator.notifyDataSetChanged();

        // The popup and its tabParent must exist before the request completes, because
        // initTabGridItem adds its buttons to tabParent.
        initFlexibleWindow();
        // Registers for player callbacks. onSongChange and onPlayStatusChange are empty in this
        // class.
        getMainActivity().registerOnPlayerMsg(this);
        refreshDate();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Resets the selection to the first page, shows the waiting overlay and starts an asynchronous
     * GET. On success it parses the genres and rebuilds the page list. On error it only logs, so
     * the overlay stays visible.
     */
    public void refreshDate() {
        mCurPosition = 0;
        waitting.setVisibility(View.VISIBLE);
        LogUtils.d(IheartRadioTrackFragment.class, "get geners list");
        RequestParams params = new RequestParams(ApiUtils.getIheartGenersList());
        params.setAutoResume(true);
        mGenresRequest = x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d(IheartRadioTrackFragment.class, "result is :" + result);
                // The callback can arrive after the view is gone or the fragment is detached. In
                // that case the result is dropped rather than touching views that no longer exist.
                if (result!= null && getView() != null && getActivity() != null) {
                    bean = new IheartGenresBean();
                    IheartGenersParaser.paraseGeners(result, bean);
                    // The bean writes the names for COUNTRY into tabList. The loop below then uses
                    // each index i to fetch the matching Geners, which keeps titles and pages in
                    // the same order.
                    bean.getNameByCountry(COUNTRY, tabList);
                    // Old pages are cleared before the new ones are added, so a repeated refresh
                    // does not stack pages from earlier results.
                    mAdapter.clearFragment();
                    for (int i = 0; i < tabList.size(); i++) {
                        IheartGenresBean.Geners mGeners = bean.getGenersByCountryPos(COUNTRY, i);
                        // Page i is built from the id of genre i. For example, if tabList holds
                        // three names, pages 0 to 2 get the ids of those three genres in order.
                        BaseIheartFragment fragment = new BaseIheartFragment(mGeners.getId());
                        mAdapter.addFragment(fragment);
                    }
                    // The overlay is hidden only on this success path.
                    waitting.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                    indicator.notifyDataSetChanged();
                    initTabGridItem();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtils.d(IheartRadioTrackFragment.class, "reslut get failed!!");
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
     * Reads the clicked view's Integer tag as a page index, records it in mCurPosition, moves the
     * pager there and closes the popup.
     */
    class windowItemClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Unboxing the tag requires the view to carry an Integer tag.
            int position = (int) v.getTag();
            mCurPosition = position;

            vpRadio.setCurrentItem(position);
            mAdapter.notifyDataSetChanged();
            window.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_show_province_detail:
                showProvinceDetail();
                break;
        }
    }

    /**
     * Shows the popup with its top-left corner at the screen position of the tab bar, so it covers
     * the area from the tab row downward. location[0] is x and location[1] is y.
     */
    private void showProvinceDetail() {
        int[] location = new int[2] ;
        mLastPosition = mCurPosition;
        // If lv_tab is null, the popup is not shown.
        if (lv_tab != null) {
            lv_tab.getLocationOnScreen(location);
            window.showAtLocation(lv_tab, Gravity.NO_GRAVITY, location[0], location[1]);
        }
    }

    /**
     * Builds the popup that holds tabParent, with a hide button that dismisses it.
     */
    private void initFlexibleWindow() {
        View view = View.inflate(getActivity(), R.layout.iheart_tab_window, null);
        ImageButton btnHide = (ImageButton) view.findViewById(R.id.btn_hide);
        tabParent = (FlowLayout) view.findViewById(R.id.fl_window);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        window =new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /* 设置触摸取消 */
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.popupTabWindow_style);
        // ColorDrawable takes an ARGB value, so this is black with alpha 0xB0 out of 0xFF, a dark
        // translucent backdrop. A background drawable is set together with outside-touchable.
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        window.setBackgroundDrawable(dw);
        // Returning true makes the popup's root consume touches that its children do not handle,
        // so they do not fall through. The buttons inside still receive their clicks first.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Builds a GridView-based popup over viewList and assigns it to window, replacing whatever
     * popup window held before.
     */
    private void initTabWindow() {
        View view = View.inflate(getActivity(), R.layout.window, null);
        gvProvince = (GridView) view.findViewById(R.id.gv_window);
        ImageButton btnHide = (ImageButton) view.findViewById(R.id.btn_hide);
        btnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });
        mTabGridAdapter = new Myadapter();
        gvProvince.setAdapter(mTabGridAdapter);
        window =new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        /* 设置触摸取消 */
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setAnimationStyle(R.style.popupTabWindow_style);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        window.setBackgroundDrawable(dw);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Adds one button per tabList entry to tabParent. Each button's tag is its index, and button 0
     * starts selected with red text.
     */
    private void initTabGridItem() {
        LogUtils.d(IheartRadioTrackFragment.class, "init tabParent: " + tabList.size());
        for (int i = 0; i < tabList.size(); i++) {
            Button child = new Button(getActivity());
            child.setBackgroundResource(R.drawable.rec_black_bg);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                child.setSelected(true);
                // rgb(245, 67, 55) marks the selected button. rgb(0, 0, 0) in the click handler
                // marks an unselected one.
                child.setTextColor(Color.rgb(245, 67, 55));
            }
            // The click handler reads this tag back as the page index.
            child.setTag(i);
            child.setLayoutParams(params);
            child.setPadding(15, 2, 15, 2);
            child.setTextSize(15);
            child.setText(tabList.get(i));
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(true);
                    ((Button) v).setTextColor(Color.rgb(245, 67, 55));
                    int position = (int) v.getTag();
                    // The button at the previous mCurPosition is turned back to black before
                    // mCurPosition moves. For example, if mCurPosition is 0 and button 3 is
                    // clicked, button 3 turns red, button 0 turns black, and mCurPosition becomes
                    // 3.
                    Button last = (Button) tabParent.getChildAt(mCurPosition);
                    if (v != null) {
                        LogUtils.d(IheartRadioTrackFragment.class, "last set selected");
                        last.setSelected(false);
                        last.setTextColor(Color.rgb(0, 0, 0));
                    }
                    mCurPosition = position;
                    // The tag can be used as the pager index because buttons and pages are both
                    // built in tabList order.
                    vpRadio.setCurrentItem(position);
                    tabParent.invalidate();
                    window.dismiss();

                }
            });
            tabParent.addView(child);
            LogUtils.d(IheartRadioTrackFragment.class, "tabParent add item ");
        }
        tabParent.invalidate();
    }

    /**
     * Returns the prebuilt views stored in viewList, ignoring convertView. The item id is the
     * position.
     */
    class Myadapter extends BaseAdapter{

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object getItem(int position) {
            return viewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return viewList.get(position);
        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling here means a late onSuccess does not run against views that are being
        // destroyed. The field is cleared so the request is not cancelled twice.
        if (mGenresRequest != null) {
            mGenresRequest.cancel();
            mGenresRequest = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSongChange(MusicSongInfo info) {

    }

    @Override
    public void onPlayStatusChange(boolean isPlay) {

    }

    /**
     * Serves pages from mFragmentList and titles from tabList, so both lists must have the same
     * length and order. If tabList were shorter, getPageTitle would throw
     * IndexOutOfBoundsException.
     */
    class RadioAdapter extends FragmentStatePagerAdapter {
        List<Fragment> mFragmentList = new ArrayList<Fragment>();

        public RadioAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return tabList.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored in the list, not a new fragment, each time the pager
            // asks.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Does not notify the pager itself. refreshDate calls notifyDataSetChanged after it has
         * added all the pages.
         */
        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

        public void clearFragment() {
            mFragmentList.clear();
        }
    }
}
