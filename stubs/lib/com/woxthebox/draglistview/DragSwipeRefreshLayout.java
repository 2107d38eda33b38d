// Stand-in for the draglistview library com.woxthebox.draglistview.DragSwipeRefreshLayout: a SwipeRefreshLayout that
// asks the given scrolling view (e.g. a DragListView's RecyclerView) whether it can still scroll up.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class DragSwipeRefreshLayout extends SwipeRefreshLayout {

    private View mScrollingView;

    public DragSwipeRefreshLayout(Context context) {
        super(context);
    }

    public DragSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingView(View scrollingView) {
        mScrollingView = scrollingView;
    }

    @Override
    public boolean canChildScrollUp() {
        return mScrollingView != null ? mScrollingView.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
