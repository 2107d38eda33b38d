/*
 * Animates spreading rings while started. Each onDraw works out the ring phases from the time
 * since start and then schedules the next frame, so drawing stops on its own once stop() clears
 * the flag.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.ixbelia.soundbox.ui.R;

/**
 * Searching animation: rings spread from the centre and fade out while started.
 */
public class WhewView extends View {

    private static final int RINGS = 3;
    /**
     * One ring's growth from the centre to full size takes 2400 ms.
     */
    private static final long PERIOD = 2400;
    private Paint mPaint;
    private boolean isStarting;
    private long mStartTime;

    public WhewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void start() {
        // A repeated start keeps the original start time, so the rings do not jump.
        if (!isStarting) {
            isStarting = true;
            mStartTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stop() {
        isStarting = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isStarting) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long time = SystemClock.uptimeMillis() - mStartTime;
        mPaint.setColor(getResources().getColor(R.color.myred));
        for (int i = 0; i < RINGS; i++) {
            // Rings are offset by a third of the period. At 1000 ms the phases are 1000, 1800 and
            // 200 out of 2400, that is about 0.42, 0.75 and 0.08.
            float f = ((time + i * PERIOD / RINGS) % PERIOD) / (float) PERIOD;
            // setAlpha must come after setColor, which resets the alpha. The alpha falls from 160
            // to 0 as a ring grows.
            mPaint.setAlpha((int) (160 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * f, mPaint);
        }
        // The next frame is asked for only while started, because a stopped view returns before
        // reaching this line.
        postInvalidateOnAnimation();
    }
}
