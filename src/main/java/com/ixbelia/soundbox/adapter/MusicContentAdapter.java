/*
 * Pages the music content screen with the caller's fragments, in list order. The page count and
 * each page come straight from the list.
 */
package com.ixbelia.soundbox.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of the music content screen: one per fragment of the caller's list, in its order.
 */
public class MusicContentAdapter extends FragmentPagerAdapter {

    private List<Fragment> mList;

    public MusicContentAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        mList = list;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the page's fragment isn't already held by the
        // FragmentManager, and gets the same instance stored in the list.
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }
}
