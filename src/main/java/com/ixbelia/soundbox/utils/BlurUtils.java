/*
 * fastblur copies the input into a mutable ARGB_8888 bitmap and reads its pixels into an int
 * array. It then runs three rounds of a row blur followed by a column blur, bouncing between two
 * arrays, and writes the result back.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in Java (no RenderScript, so any radius): three box-blur passes each way, close to
 * a Gaussian blur.
 */
public class BlurUtils {

    /** A blurred ARGB_8888 copy of bitmap; radius < 1 gives an unblurred copy. */
    public static Bitmap fastblur(Context context, Bitmap bitmap, int radius) {
        // The input bitmap is never changed; the caller gets a new bitmap even when no blur is
        // applied.
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return out;
        }
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        out.getPixels(pix, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, radius, true);
            // Rows are written into tmp, then columns from tmp go back into pix, so after the loop
            // the result is in pix.
            boxBlur(tmp, pix, w, h, radius, false);
        }
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /** Each pixel becomes the mean of the 2r+1 pixels around it along rows or columns, edges repeated. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean rows) {
        int lines = rows ? h : w;
        int len = rows ? w : h;
        // step walks along one line: 1 for a row, w for a column. start is the index of the line's
        // first pixel.
        int step = rows ? 1 : w;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = rows ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            // Seeds the running sum for pixel 0 from indexes -r..r, clamped to the line; with r =
            // 2 that is pixels 0, 0, 0, 1, 2.
            for (int k = -r; k <= r; k++) {
                int p = in[start + clamp(k, len) * step];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one pixel by dropping index i-r and adding i+r+1, so each step
                // costs the same whatever r is.
                int pOut = in[start + clamp(i - r, len) * step];
                int pIn = in[start + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
