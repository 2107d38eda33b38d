/*
 * Draws the items of an ArrayWheelAdapter around mCurrentItem, shifted by mOffset. Drags and
 * flings both go through scrollItems. Once mOffset passes half an item height, scrollItems steps
 * mCurrentItem and sends the change through changeItem. When the finger lifts or a fling ends,
 * mOffset returns to 0, so the current item snaps into the middle row. The item height is a fifth
 * of the view's height, so nothing scrolls or draws before layout.
 */
package com.ixbelia.soundbox.ui.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel of five visible items with the current one in the middle. Dragging or flinging
 * scrolls it item by item; every change of the current item goes to the changing listeners.
 * Edge items fade under the shadow colours, once set.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private ArrayWheelAdapter<?> mAdapter;
    private int mCurrentItem;
    /** Distance the items are moved from their rest place, positive downwards. */
    private float mOffset;
    private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
    private Paint mPaint;
    private GradientDrawable mTopShadow;
    private GradientDrawable mBottomShadow;
    private GestureDetector mDetector;
    private Scroller mScroller;
    private int mLastFlingY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mScroller = new Scroller(context);
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector go on to deliver scroll and fling for
                // this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous y minus the current y, so it is negated: a finger
                // moving down gives a positive dy, matching mOffset.
                scrollItems(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling starts at y 0 and computeScroll feeds scrollItems the change between
                // frames, so the previous y restarts at 0.
                mLastFlingY = 0;
                mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        mAdapter = adapter;
        mOffset = 0;
        invalidate();
    }

    public void setCurrentItem(int index) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        // The index is clamped to the list. With 10 items, 12 becomes 9 and -1 becomes 0.
        index = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, index));
        mOffset = 0;
        changeItem(index);
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mListeners.add(listener);
    }

    public void setShadowColor(int start, int middle, int end) {
        int[] colors = new int[]{start, middle, end};
        mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        invalidate();
    }

    private void changeItem(int index) {
        // Listeners are told only of real changes, so setting the current item again sends
        // nothing.
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            for (OnWheelChangedListener listener : mListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int itemHeight() {
        // A 250 px high view gives 50 px items; under 5 px it gives 0, which stops scrolling and
        // drawing.
        return getHeight() / VISIBLE_ITEMS;
    }

    /** Moves the items by dy; returns false once an end of the list stops them. */
    private boolean scrollItems(float dy) {
        int h = itemHeight();
        if (mAdapter == null || h == 0) {
            return false;
        }
        int last = mAdapter.getItemsCount() - 1;
        int item = mCurrentItem;
        mOffset += dy;
        // Each half item of offset steps one item. For h 50, item 3, offset 0 and dy 30: offset 30
        // > 25, so the item becomes 2 and the offset -20. Item 2 is then drawn 20 px above the
        // middle.
        while (mOffset > h / 2f && item > 0) {
            item--;
            mOffset -= h;
        }
        while (mOffset < -h / 2f && item < last) {
            item++;
            mOffset += h;
        }
        boolean moving = true;
        // Past the first or last item the offset is dropped, so the wheel can't be pulled beyond
        // its ends. Returning false lets computeScroll end a fling there.
        if ((item <= 0 && mOffset > 0) || (item >= last && mOffset < 0)) {
            mOffset = 0;
            moving = false;
        }
        changeItem(item);
        invalidate();
        return moving;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mAdapter == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch stops a running fling. It also keeps parents from taking the gesture
            // over as their own scroll.
            mScroller.forceFinished(true);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        mDetector.onTouchEvent(event);
        // A drag with no fling snaps back to the current item here. A fling snaps in computeScroll
        // when the scroller finishes.
        if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && mScroller.isFinished()) {
            mOffset = 0;
            invalidate();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int y = mScroller.getCurrY();
            // The fling is fed as the step since the last frame, not as an absolute position.
            if (!scrollItems(y - mLastFlingY)) {
                mScroller.forceFinished(true);
            }
            mLastFlingY = y;
            if (mScroller.isFinished()) {
                mOffset = 0;
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = itemHeight();
        if (mAdapter == null || h == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        mPaint.setTextSize(h / 2f);
        // Shifts the text so its middle, not its baseline, sits on each row's centre line.
        float baseline = -(mPaint.descent() + mPaint.ascent()) / 2;
        // Runs i from -3 to 3, one row beyond the five visible on each side, so rows sliding in by
        // up to half an item are drawn.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentItem + i;
            if (index < 0 || index >= mAdapter.getItemsCount()) {
                continue;
            }
            mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            CharSequence text = mAdapter.getItemText(index);
            canvas.drawText(text, 0, text.length(), getWidth() / 2f, centerY + i * h + mOffset + baseline, mPaint);
        }
        mPaint.setColor(Color.LTGRAY);
        // These two lines frame the middle row, where the current item rests.
        canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, mPaint);
        canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, mPaint);
        // setShadowColor always sets both shadows together, so checking one is enough. They cover
        // the top two and bottom two rows.
        if (mTopShadow != null) {
            mTopShadow.setBounds(0, 0, getWidth(), 2 * h);
            mTopShadow.draw(canvas);
            mBottomShadow.setBounds(0, getHeight() - 2 * h, getWidth(), getHeight());
            mBottomShadow.draw(canvas);
        }
    }
}
