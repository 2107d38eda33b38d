/*
 * Keeps a copy of the latest waveform bytes and draws them as connected segments across the view's
 * width, centred on its mid-height. updateView uses postInvalidate, so it can be called off the UI
 * thread.
 */
package com.ixbelia.soundbox.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixbelia.soundbox.ui.R;

/**
 * Draws the last Visualizer capture (unsigned 8-bit samples, 128 = silence) as a line.
 */
public class WaveformView extends View {

    private byte[] mWaveform;
    private Paint mPaint;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.myred));
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void updateView(byte[] waveform) {
        // Cloned so the caller may reuse its buffer for the next capture.
        mWaveform = waveform == null ? null : waveform.clone();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The field is read once, so a concurrent updateView cannot swap arrays in the middle of a
        // draw.
        byte[] data = mWaveform;
        // Fewer than two samples make no segment.
        if (data == null || data.length < 2) {
            return;
        }
        float w = getWidth();
        float mid = getHeight() / 2f;
        // Four floats per segment: start x and y, then end x and y.
        float[] points = new float[(data.length - 1) * 4];
        for (int i = 0; i < data.length - 1; i++) {
            points[i * 4] = w * i / (data.length - 1);
            // & 0xFF reads the byte unsigned, and 128 maps to mid. For example, height 200 and
            // sample 192 give 100 - 64 * 100 / 128 = 50, a quarter of the way down.
            points[i * 4 + 1] = mid - ((data[i] & 0xFF) - 128) * mid / 128;
            points[i * 4 + 2] = w * (i + 1) / (data.length - 1);
            points[i * 4 + 3] = mid - ((data[i + 1] & 0xFF) - 128) * mid / 128;
        }
        canvas.drawLines(points, mPaint);
    }
}
