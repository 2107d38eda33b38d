/*
 * Keeps a row of title tabs and a ViewPager in step. setViewPager registers this view as the
 * pager's listener and builds the tabs. A tap on a tab moves the pager, and the pager's
 * onPageSelected comes back to setCurrentItem, which recolours the tabs and scrolls the chosen one
 * to the middle. Tabs are rebuilt only in notifyDataSetChanged, so callers must call it after the
 * adapter's pages change.
 */
package com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.R;

/**
 * One tab per pager page, titled from the adapter's getPageTitle. A tap on a tab shows its page;
 * the tab of the shown page is marked and scrolled into view. Tabs fill the width when they fit.
 * Page changes are passed on to the listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    private LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The LinearLayout is the one child a HorizontalScrollView allows. fillViewport stretches
        // it to the view's width when the tabs are narrower, so the tab weights can share out the
        // spare room.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager view) {
        // Setting the same pager again returns early, so this view is not added as its listener
        // twice. An earlier pager is unhooked first so that it stops driving these tabs.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void notifyDataSetChanged() {
        // Reads mViewPager directly, so setViewPager must have run first. A pager without an
        // adapter gives zero tabs.
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // This is 12 dp of side padding in pixels; at density 2 it is 24 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setTextSize(15);
            // The index is stored as the tag so the click listener below knows which page to show.
            tab.setTag(i);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem((Integer) v.getTag());
                }
            });
            // With weight 1 and wrap width, the tabs share the extra width equally when they all
            // fit. When they don't fit, each keeps its own width and the row scrolls.
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Rebuilding dropped the marks, so the tab of the page already shown is marked again.
        setCurrentItem(mViewPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            TextView tab = (TextView) mTabLayout.getChildAt(i);
            tab.setSelected(i == item);
            tab.setTextColor(i == item ? getResources().getColor(R.color.myred) : Color.BLACK);
        }
        // An item outside 0..tabs - 1 marks no tab, and getChildAt returns null, so nothing
        // scrolls.
        final View selected = mTabLayout.getChildAt(item);
        if (selected != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab. With a 400 px view and a 100 px tab at left 500, the scroll
                    // x is 500 - 150 = 350. The scroll is posted so the position is read after
                    // newly added tabs are laid out.
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is marked before the outside listener hears of the new page.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
