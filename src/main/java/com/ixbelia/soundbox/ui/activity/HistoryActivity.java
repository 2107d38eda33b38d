/*
 * Shows the user's play history in three swipeable pages: songs, a second page built by the same
 * fragment class, and radio. onCreate builds the three fragments in a fixed order that matches the
 * title array, binds the pager to a tab indicator, and starts a history request. When that request
 * ends on the main thread, initData loads the first page and selects its tab. Changing page loads
 * the new page's data and closes any management popup left open on the two song-style pages,
 * restoring their normal controls. onDestroy dismisses those popups.
 */
package com.ixbelia.soundbox.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserHistoryGet;
import com.ixbelia.headend.api.parser.MusicHistoryInfo;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.HistoryBaseFragment;
import com.ixbelia.soundbox.ui.fragment.HistoryRadio;
import com.ixbelia.soundbox.ui.fragment.HistorySongOrTalkingBook;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends HTBaseActivity {
    private ViewPager vpFavor;
    /**
     * Order fixes the page index: 0 songs, 1 talking book, 2 radio; the page-change listener,
     * initData and the title array all index into it.
     */
    private ArrayList<HistoryBaseFragment> mHistoryPager;
    private HistorySongOrTalkingBook historySong;
    private HistorySongOrTalkingBook historyTalkingBook;
    private String[] mMenuLists;
    private TabPageIndicator indicator;
    private List<MusicHistoryInfo> mHistoryList;

    @Override
    protected int getFragmentContainerId() {
        return 0;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.favor_detail);
        setTitle(0, R.string.history);
        vpFavor = (ViewPager) findViewById(R.id.vp_favor);
        mHistoryPager = new ArrayList<>();
        historySong = new HistorySongOrTalkingBook();
        historySong.setPagerType(1);
        // The second page's type depends on the language check: a result of 0 gives type 0,
        // anything else gives type 2, while the song page is always type 1.
        if (LanguageUtils.isZh(this) == 0) {
            historyTalkingBook = new HistorySongOrTalkingBook();
            historyTalkingBook.setPagerType(0);
        } else {
            historyTalkingBook = new HistorySongOrTalkingBook();
            historyTalkingBook.setPagerType(2);
        }
        mHistoryPager.add(historySong);
        mHistoryPager.add(historyTalkingBook);
        mHistoryPager.add(new HistoryRadio());
        mMenuLists = new String[]{getString(R.string.music),
                getString(R.string.talking_book),
                getString(R.string.radio)};
        // getItem hands back the prebuilt instances from mHistoryPager rather than creating new
        // ones, so the fields above refer to the fragments the pager shows.
        HistoryPagerAdapter mAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        vpFavor.setAdapter(mAdapter);
        vpFavor.setCurrentItem(0);
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        LogUtils.i(HistoryActivity.class, "viewpager == " + vpFavor);
        // The indicator is bound to the pager before the listener is set on it, and page changes
        // are then reported through the indicator.
        indicator.setViewPager(vpFavor);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every selection reloads the chosen page's data, not only the first visit.
                mHistoryPager.get(position).initData();
                // If a management popup exists on the song page, edit mode is left: the popup
                // closes, Play all returns, the checkbox and the selected count hide, the button
                // reads Management again, and the list gets its normal adapter back.
                if (historySong.managerWindow != null) {
                    historySong.managerWindow.dismiss();
                    historySong.btnPalyAll.setVisibility(View.VISIBLE);
                    historySong.cb.setVisibility(View.GONE);
                    historySong.btnEditAll.setText(R.string.Management);
                    historySong.mList.setAdapter(historySong.mAdapter);
                    historySong.tvSelectNum.setVisibility(View.GONE);
                }
                // Same reset for the second page; the radio page has no popup handled here.
                if (historyTalkingBook.managerWindow != null) {
                    historyTalkingBook.managerWindow.dismiss();
                    historyTalkingBook.btnPalyAll.setVisibility(View.VISIBLE);
                    historyTalkingBook.cb.setVisibility(View.GONE);
                    historyTalkingBook.btnEditAll.setText(R.string.Management);
                    historyTalkingBook.mList.setAdapter(historyTalkingBook.mAdapter);
                    historyTalkingBook.tvSelectNum.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        IHTAPIUserHistoryGet historyGet = new IHTAPIUserHistoryGet(this);
        historyGet.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase api) {
                // Called on the main thread when the history request ends; only then is the first
                // page loaded.
                initData();
            }
        });
        historyGet.startSearch();
    }

    public void initData() {
        mHistoryPager.get(0).initData();
        // Moves the tab back to the first page even if the user switched pages before the request
        // ended.
        indicator.setCurrentItem(0);
    }

    class HistoryPagerAdapter extends FragmentStatePagerAdapter {
        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mHistoryPager.get(position);
        }

        @Override
        public int getCount() {
            return mHistoryPager.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside mMenuLists; with three pages and three titles,
            // position 2 maps to the radio label.
            return mMenuLists[position % mMenuLists.length];
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResoucre();
    }

    public void releaseResoucre() {
        // Dismisses and drops each popup still held, after super.onDestroy has run.
        if (historySong.managerWindow != null){
            historySong.managerWindow.dismiss();
            historySong.managerWindow = null;
        }
        if (historyTalkingBook.managerWindow != null) {
            historyTalkingBook.managerWindow.dismiss();
            historyTalkingBook.managerWindow = null;
        }
    }

    @Override
    protected String getCloseWarning() {
        return null;
    }
}
