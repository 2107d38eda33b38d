/*
 * Wraps the bitmap in a BitmapDrawable with the context's resources, so it is scaled for the
 * screen density. A missing ImageView or a recycled bitmap is skipped silently.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Puts a downloaded cover into a list header's ImageView.
 */
public class BitmapUtils {

    /** A null bitmap (failed download) keeps the placeholder. */
    public static void setBitmap(Context context, ImageView iv, Bitmap bmp) {
        if (iv == null || bmp == null || bmp.isRecycled()) {
            return;
        }
        iv.setImageDrawable(new BitmapDrawable(context.getResources(), bmp));
    }
}
