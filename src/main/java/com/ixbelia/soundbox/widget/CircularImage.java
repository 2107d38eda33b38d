/*
 * Clips drawing to a circular Path that is rebuilt on each size change. onDraw clips the canvas,
 * lets ImageView draw, then restores it so the clip does not carry over into later drawing.
 */
package com.ixbelia.soundbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is cut to the largest circle that fits the view.
 */
public class CircularImage extends ImageView {

    private Path mClip = new Path();

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mClip.reset();
        // Draws a centred circle whose radius is half the shorter side: a 200x120 view gets a
        // circle of radius 60 at (100, 60).
        mClip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The save count is kept so restoreToCount undoes exactly this clip.
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
