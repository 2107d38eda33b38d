/*
 * Shows a row of radio tabs whose titles come from the TuneinTagList string array, with each tab
 * backed by a BaseTuneinRadioFragment in a ViewPager. onCreate sets the layout and title, then
 * builds everything in initData. initData hides the spotify radio group, attaches an empty
 * RadioAdapter to the pager and the TabPageIndicator, fills the adapter with one fragment per
 * title, and then tells both to refresh. The adapter reads its page titles from the activity's
 * radioTabList, so the adapter and the activity share that array.
 */
package com.ixbelia.soundbox.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.fragment.BaseTuneinRadioFragment;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class TuneinRadioActivity extends HTBaseActivity{
    private ViewPager radioPager;
    /**
     * Filled in initData. getPageTitle indexes it by page position, so it must hold at least as
     * many entries as the adapter has fragments; initData keeps this by adding exactly one
     * fragment per entry.
     */
    private String[] radioTabList = null;
    /**
     * Added to each tab index to form the fragment's type, so tab 0 gets 5 and tab 2 gets 7.
     */
    private final int TYPE_OFFSET = 5;
    @Override
    protected int getFragmentContainerId() {
        return 0;
    }

    @Nullable
    @Override
    protected String getCloseWarning() {
        return null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tunein_radio);
        setTitle(0, getResources().getString(R.string.radio));

        initData();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void initData() {
        radioTabList = getResources().getStringArray(R.array.TuneinTagList);
        for (int i = 0; i < radioTabList.length; i++) {
            LogUtils.d(TuneinRadioActivity.class, "tab :" + radioTabList[i]);
        }

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rg_spotify);
        radioGroup.setVisibility(View.GONE);
        radioPager = (ViewPager)findViewById(R.id.vp_radio);
        final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
        final RadioAdapter mAdapter = new RadioAdapter(getSupportFragmentManager());
        radioPager.setAdapter(mAdapter);
        indicator.setViewPager(radioPager);
        for (int i = 0; i < radioTabList.length; i++) {
            BaseTuneinRadioFragment frg = new BaseTuneinRadioFragment(i + TYPE_OFFSET);
            mAdapter.addFragmnet(frg);
        }

        // The adapter was attached while still empty, so the pager must be told that its count
        // changed. The indicator is refreshed last so it builds its tabs from the filled adapter.
        mAdapter.notifyDataSetChanged();
        indicator.setCurrentItem(0);
        indicator.notifyDataSetChanged();
    }

    class RadioAdapter extends FragmentStatePagerAdapter {
        List<Fragment> mFragmentList = new ArrayList<>();

        public RadioAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragmnet(Fragment frag) {
            mFragmentList.add(frag);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return radioTabList[position];
        }

        @Override
        public int getCount() {
            LogUtils.d(TuneinRadioActivity.class, "getCount :" + mFragmentList.size());
            return mFragmentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }
    }
}
