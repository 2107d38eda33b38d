/*
 * Draws a progress line split by its percentage label: the reached part in myred, then the label,
 * then the rest in the divider colour.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixbelia.soundbox.ui.R;

/**
 * Horizontal bar 0-100 with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;
    private int mProgress;
    private Paint mPaint;
    /**
     * The gap kept on each side of the label, 4 dp.
     */
    private float mOffset;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mPaint.setStrokeWidth(2 * density);
        mOffset = 4 * density;
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = mProgress + "%";
        float textWidth = mPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // The label and its two gaps are taken off the track before scaling, so at 100% the label
        // ends at the right padding. For example, width 200, text 30, offset 8, no padding and
        // progress 50 give (200 - 30 - 16) * 50 / 100 = 77.
        float reachedEnd = left + (right - left - textWidth - 2 * mOffset) * mProgress / MAX;

        mPaint.setColor(getResources().getColor(R.color.myred));
        // At 0% reachedEnd equals left, so no reached line is drawn.
        if (reachedEnd > left) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, mPaint);
        }
        // The baseline is moved by half of descent plus ascent, which centres the text vertically
        // on the line.
        canvas.drawText(text, reachedEnd + mOffset, centerY - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        // The unreached line starts after the label and both gaps, and is skipped when nothing is
        // left, as at 100%.
        float unreachedStart = reachedEnd + textWidth + 2 * mOffset;
        if (unreachedStart < right) {
            mPaint.setColor(getResources().getColor(R.color.divider));
            canvas.drawLine(unreachedStart, centerY, right, centerY, mPaint);
        }
    }
}
