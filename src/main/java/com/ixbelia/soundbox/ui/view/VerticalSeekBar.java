/*
 * Turns the stock horizontal SeekBar upright by swapping width and height when measuring and
 * sizing, and by rotating the canvas. The parent class still lays out its track along its own
 * width, which after the swap is this view's height. Touch handling is replaced: progressAt turns
 * the finger's y into a value, and every setProgress repositions the thumb by running
 * onSizeChanged again. OnSeekBarTouch brackets each gesture, while OnSeekBarBack receives only the
 * value at lift.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn rotated so that progress runs from the bottom (0) to the top (max). A touch sets
 * the progress from its height; the value is handed to OnSeekBarBack once, when the finger lifts.
 */
public class VerticalSeekBar extends SeekBar {

    public interface OnSeekBarBack {
        void onProgressChanged(SeekBar seekBar, int progress);
    }

    public interface OnSeekBarTouch {
        void onTouchBegin();

        void onTouchEnd();
    }

    private OnSeekBarBack mBack;
    private OnSeekBarTouch mTouch;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarBack(OnSeekBarBack back) {
        mBack = back;
    }

    public void SetOnSeekTouchListener(OnSeekBarTouch touch) {
        mTouch = touch;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The sizes are swapped, so SeekBar lays its track and thumb along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then reported swapped back, so the bar's long side is
        // vertical.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90 and translating by -height, drawing x = 0 lands at the bottom and
        // x = height at the top, while drawing y becomes screen x.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed from the rotated size again
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar consumes nothing and reports nothing.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                if (mTouch != null) {
                    mTouch.onTouchBegin();
                }
                // The value jumps to the finger on touch-down instead of waiting for movement.
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getY()));
                setPressed(false);
                if (mBack != null) {
                    // The value is reported only here, once per gesture, after the final position
                    // is applied.
                    mBack.onProgressChanged(this, getProgress());
                }
                if (mTouch != null) {
                    mTouch.onTouchEnd();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends without reporting any value.
                setPressed(false);
                if (mTouch != null) {
                    mTouch.onTouchEnd();
                }
                break;
        }
        // Every event is consumed, so the whole gesture after a down comes to this view.
        return true;
    }

    // The rotated bar starts at the bottom: the bar's left padding is at the bottom, its right padding at the top.
    private int progressAt(float y) {
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        // With no track, such as before layout, the current progress is kept rather than divided
        // by zero or a negative size.
        if (track <= 0) {
            return getProgress();
        }
        // For example, height 220, paddings of 10, max 100 and y 65 give 100 * (220 - 10 - 65) /
        // 200 + 0.5 = 73 after truncation. A y beyond either end is clamped.
        int progress = (int) (getMax() * (getHeight() - getPaddingLeft() - y) / track + 0.5f);
        return Math.max(0, Math.min(getMax(), progress));
    }
}
