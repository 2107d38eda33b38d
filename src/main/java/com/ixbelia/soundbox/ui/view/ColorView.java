/*
 * Draws a circle behind a TextView's text, outlined or filled according to mCircleColor.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn on a circle: filled with the circle colour once one is set, an outline in the
 * text colour while it is -1 (unset).
 */
public class ColorView extends TextView {

    /**
     * As a colour int, -1 is also opaque white, so setting white draws the outline rather than a
     * fill.
     */
    private int mCircleColor = -1;
    private Paint mPaint;

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline is one density-independent pixel wide.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
        invalidate();
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius fits the smaller side minus one stroke width, so the outline is not clipped.
        // For example, 48 by 40 px at density 2 gives 20 - 2 = 18.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mPaint.getStrokeWidth();
        if (mCircleColor == -1) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(getCurrentTextColor());
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mCircleColor);
        }
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
        // The circle is drawn first, so the text lies on top of it.
        super.onDraw(canvas);
    }
}
