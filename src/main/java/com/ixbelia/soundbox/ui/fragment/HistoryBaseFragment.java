/*
 * Base fragment with an empty initData hook that subclasses can override to load their data.
 */
package com.ixbelia.soundbox.ui.fragment;

import android.support.v4.app.Fragment;

public class HistoryBaseFragment extends Fragment {
    public HistoryBaseFragment() {
    }

    public void initData() {

    }
}
