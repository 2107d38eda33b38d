/*
 * Checks the app's custom widgets on bare views under Robolectric: a vertical seek bar, a flow
 * layout, a wheel picker and a tab strip bound to a ViewPager. Each test builds one view with the
 * plain application context and fixes its size through size(). Where needed it feeds touch events
 * through touch(), then compares what the listeners received or where the children landed. No
 * activity is started.
 */
package com.ixbelia.soundbox.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbelia.soundbox.ui.view.viewpagerindicator.viewpagerindicator.TabPageIndicator;
import com.ixbelia.soundbox.ui.view.wheelview.ArrayWheelAdapter;
import com.ixbelia.soundbox.ui.view.wheelview.OnWheelChangedListener;
import com.ixbelia.soundbox.ui.view.wheelview.WheelView;
import com.ixbelia.soundbox.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the screens rely on: volume bar direction, flow wrapping, wheel changes, tab taps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Measures with EXACTLY specs and lays out at the origin, so getWidth and getHeight are
     * exactly w and h before any touch arrives.
     */
    private static void size(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /**
     * Builds one event at the view's horizontal centre and the given y and hands it straight to
     * onTouchEvent, bypassing dispatch. The event is recycled afterwards because obtain takes it
     * from a shared pool.
     */
    private static void touch(View v, int action, long time, float y) {
        MotionEvent e = MotionEvent.obtain(0, time, action, v.getWidth() / 2f, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void verticalSeekBarTopIsMaxBottomIsZeroReportedOnRelease() {
        VerticalSeekBar bar = new VerticalSeekBar(context, null);
        bar.setMax(100);
        size(bar, 32, 140);
        final List<Integer> reported = new ArrayList<Integer>();
        bar.setOnSeekBarBack(new VerticalSeekBar.OnSeekBarBack() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress) {
                reported.add(progress);
            }
        });
        // A press alone reports nothing; the value is reported only on release.
        touch(bar, MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(reported.isEmpty());
        touch(bar, MotionEvent.ACTION_UP, 10, 0);
        // y 0 is the top edge and gives max, 100; y 140, the full height, gives 0, so the list
        // reads [100, 0].
        touch(bar, MotionEvent.ACTION_DOWN, 20, 140);
        touch(bar, MotionEvent.ACTION_UP, 30, 140);
        assertEquals("[100, 0]", reported.toString());
    }

    @Test
    public void flowLayoutStartsNewRowWhenWidthRunsOut() {
        FlowLayout flow = new FlowLayout(context, null);
        for (int i = 0; i < 3; i++) {
            flow.addView(new View(context), new ViewGroup.LayoutParams(40, 20));
        }
        // Width is fixed at 100 and height UNSPECIFIED, so the layout picks its own height. Three
        // children 40 wide: the first two fit (40 + 40 = 80 within 100), and the third would need
        // 120, so it moves to a second row.
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        assertEquals(0, flow.getChildAt(1).getTop());
        // A check of at least 40 rather than exactly 40 lets any spacing between children pass.
        assertTrue(flow.getChildAt(1).getLeft() >= 40);
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertTrue(flow.getChildAt(2).getTop() >= 20);
        // The measured height ends exactly at the bottom of the last row.
        assertEquals(flow.getChildAt(2).getBottom(), flow.getMeasuredHeight());
    }

    @Test
    public void wheelDragReportsEachChangeWithOldAndNewValue() {
        WheelView wheel = new WheelView(context, null);
        wheel.setViewAdapter(new ArrayWheelAdapter<String>(context, new String[]{"00", "01", "02", "03"}));
        size(wheel, 80, 250); // five items of 50 px
        final List<String> changes = new ArrayList<String>();
        wheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView w, int oldValue, int newValue) {
                changes.add(oldValue + ">" + newValue);
            }
        });
        // Each move upward of one item height (50 px) turns the wheel by one item: 200 to 150
        // gives 0>1, and 150 to 95 gives 1>2.
        touch(wheel, MotionEvent.ACTION_DOWN, 0, 200);
        touch(wheel, MotionEvent.ACTION_MOVE, 10, 150);
        touch(wheel, MotionEvent.ACTION_MOVE, 20, 95);
        // Item 3 is the last of four, so the long drag adds only 2>3.
        touch(wheel, MotionEvent.ACTION_MOVE, 30, -300); // past the last item: stops there
        assertEquals("[0>1, 1>2, 2>3]", changes.toString());
        // A change made in code also reaches the listener, with old value 3 and new value 1.
        wheel.setCurrentItem(1);
        assertEquals("3>1", changes.get(3));
    }

    @Test
    public void tabsShowPageTitlesAndTapSelectsPage() {
        ViewPager pager = new ViewPager(context);
        // A minimal adapter with three plain pages titled "T0" to "T2"; instantiateItem returns
        // the page view itself, which is why isViewFromObject compares identity.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "T" + position;
            }
        });
        TabPageIndicator indicator = new TabPageIndicator(context, null);
        indicator.setViewPager(pager);
        // The indicator's first child holds one tab view per page, each showing that page's title.
        ViewGroup tabs = (ViewGroup) indicator.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals("T1", ((TextView) tabs.getChildAt(1)).getText().toString());
        // Tapping tab 2 moves the pager to page 2 and marks that tab as selected.
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
    }
}
