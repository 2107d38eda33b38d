/*
 * Shows a tabbed pager of favorite lists from which a clock's content is chosen. Each onStart
 * builds a new pager adapter and shows a wait dialog, then requests the user's favorites. The
 * pages are filled only when that request ends. On success, one BaseFavorFragment per tab title is
 * added, with a type code chosen by tab index from one of two tables depending on the language
 * flag. On failure a toast is shown and a user check request is started.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbelia.headend.api.IHTAPIBase;
import com.ixbelia.headend.api.IHTAPIUserCheck;
import com.ixbelia.headend.api.IHTAPIUserFavorGet;
import com.ixbelia.soundbox.ui.R;
import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.utils.LanguageUtils;
import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.soundbox.utils.ToastSNS;

import java.util.ArrayList;
import java.util.List;

public class ClockOnlineContentFragment extends BaseFragment {
    private Dialog mWaitDialog;
    private ViewPager vpHitory;
    private TabPageIndicator indicatior;
    private ClockPagerAdapter mAdapter;

    private String[] tabList;
    /**
     * Type codes indexed by tab position: this table is used when lan is 0 and typeENList
     * otherwise. The historyList array must not be longer than the selected table (2 or 3
     * entries), or building the tabs throws ArrayIndexOutOfBoundsException.
     */
    private static int[] typeCNList = {1, 4};
    private static int[] typeENList = {1, 12, 11};
    private int lan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied to
        // the root view.
        return inflater.inflate(R.layout.fragment_clock_online, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        setTitle(view, MODE_TEXT, getActivity().getResources().getString(R.string.choose_to_play));

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the pager gets a fresh, empty adapter and the favorites are
        // requested again each time.
        initData();
    }


    private void initView(View v) {
        indicatior = (TabPageIndicator) v.findViewById(R.id.indicator);
        vpHitory = (ViewPager) v.findViewById(R.id.vp_history);
    }

    private void initData() {
        // Read again on every start; 0 selects typeCNList when the tabs are built.
        lan = LanguageUtils.isZh(getActivity().getApplicationContext());
        tabList = getActivity().getResources().getStringArray(R.array.historyList);
        mAdapter = new ClockPagerAdapter(getChildFragmentManager());
        vpHitory.setAdapter(mAdapter);
        // The indicator is bound while the adapter is still empty; its tabs are refreshed again
        // once the fragments are added.
        indicatior.setViewPager(vpHitory);

        showWaitDialog();

        // The pages stay empty until this request ends; the callback below both hides the wait
        // dialog and fills or abandons the tabs.
        IHTAPIUserFavorGet get = new IHTAPIUserFavorGet(getActivity());
        get.setOnIHTAPIInMainListener(new IHTAPIBase.OnIHTAPIInMainListener() {
            @Override
            public void onIHTCallEndInMain(IHTAPIBase searcher) {
                hideWaitDialog();
                if (searcher.isSuccess()) {
                    LogUtils.d(ClockOnlineContentFragment.class, "get favor success");

                    // Tab i, its title tabList[i] and its type code share the same index, so the
                    // titles and the type tables must list tabs in the same order.
                    for (int i = 0; i < tabList.length; i++) {
                        BaseFavorFragment fragment = new BaseFavorFragment(
                                lan == 0 ? typeCNList[i] : typeENList[i]);
                        mAdapter.addFragment(fragment);
                    }
                    mAdapter.notifyDataSetChanged();

                    indicatior.setCurrentItem(0);
                    indicatior.notifyDataSetChanged();
                } else {
                    ToastSNS.show(getActivity(),getActivity().getResources().getString(R.string.rescouce_get_failed));
                    // On failure no tabs are added, and a user check request is started.
                    startUserLogin();
                }
            }
        });
        get.startSearch();
    }

    private void startUserLogin() {
        IHTAPIUserCheck check = new IHTAPIUserCheck(getActivity());
        check.startSearch();
    }

    /**
     * The dialog is built and shown only on the first call; hideWaitDialog dismisses it but keeps
     * the reference, so later calls do not show it again.
     */
    private void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new Dialog(getActivity(), R.style.draw_dialog);
            mWaitDialog.setContentView(R.layout.wait_dialog);
            mWaitDialog.show();
        }
    }

    private void hideWaitDialog() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
        }
    }

    /**
     * Serves fragments in the order they were added; the page count grows only through addFragment
     * followed by notifyDataSetChanged.
     */
    class ClockPagerAdapter extends FragmentStatePagerAdapter {

        List<BaseFragment> fragmentList;

        public ClockPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentList = new ArrayList<>();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are taken by position from tabList, which lines up with the fragments because
            // both are added in array order.
            if (tabList != null) {
                return tabList[position];
            } else {
                return super.getPageTitle(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        public void addFragment(BaseFragment fragment) {
            fragmentList.add(fragment);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

}
