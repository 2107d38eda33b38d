/*
 * When no drawable is set, onSizeChanged paints a wheel bitmap sized to the content area and sets
 * it. onTouchEvent maps each touch back through the inverse image matrix to a pixel of that bitmap
 * and passes the pixel's colour, made opaque, to the callback. Without a callback, touches are
 * consumed and nothing happens.
 */
package com.ixbelia.soundbox.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Colour wheel (hue round the circle, white at the centre). Touching or dragging on the wheel
 * reports the colour of the pixel under the finger; touches outside the wheel report nothing.
 */
public class RGBImageView extends ImageView {

    public interface OnImageCallBack {
        /**
         * Called from onTouchEvent for every event except cancel, so one drag can call it many
         * times.
         */
        void getRGB(int rgb);
    }

    private OnImageCallBack mCallBack;

    public RGBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImageRGB(OnImageCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        // Runs only when no drawable is set, so an image set elsewhere is kept, and a later resize
        // does not replace the wheel set the first time.
        if (getDrawable() == null && width > 0 && height > 0) {
            setImageBitmap(createWheel(width, height));
        }
    }

    private static Bitmap createWheel(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float cx = width / 2f;
        float cy = height / 2f;
        // The radius uses the shorter side; the corners outside the circle stay transparent, and
        // onTouchEvent treats them as off the wheel.
        float radius = Math.min(width, height) / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A SweepGradient starts at three o'clock and runs clockwise, so red sits at the right and
        // the hues pass through magenta, blue, cyan, green and yellow back to red.
        paint.setShader(new SweepGradient(cx, cy, new int[]{Color.RED, Color.MAGENTA, Color.BLUE,
                Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED}, null));
        canvas.drawCircle(cx, cy, radius, paint);
        // A second pass fades from opaque white at the centre to transparent at the rim, so
        // touches nearer the centre give paler colours.
        paint.setShader(new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, paint);
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        // Returns true even when it does nothing, so the view keeps receiving the rest of the
        // gesture.
        if (mCallBack == null || event.getAction() == MotionEvent.ACTION_CANCEL || !(drawable instanceof BitmapDrawable)) {
            return true;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Padding is subtracted first because the image matrix maps bitmap coordinates into the
        // content box inside the padding.
        float[] point = new float[]{event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix inverse = new Matrix();
        // Inverting the image matrix undoes the scaleType's scale and offset: with the bitmap
        // drawn at scale 0.5, a touch at content (50, 40) maps to pixel (100, 80).
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        int x = (int) point[0];
        int y = (int) point[1];
        // Touches that map outside the bitmap report nothing.
        if (x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            if (Color.alpha(pixel) != 0) {
                // Alpha is forced to 0xFF, so half-transparent anti-aliased rim pixels still
                // report a full colour.
                mCallBack.getRGB(pixel | 0xFF000000);
            }
        }
        return true;
    }
}
