/*
 * Provides static helpers: two string checks that trim their input before matching, a
 * blank-or-"null" test, and a bitmap cropper that keeps the centre square's pixels only inside an
 * anti-aliased circle.
 */
package com.ixbelia.soundbox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.regex.Pattern;

public class UIFactory {
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Matches an optional leading '+' then 7 to 15 digits only, so spaces, dashes or brackets make
     * the check fail.
     */
    private static final Pattern PHONE = Pattern.compile("^\\+?\\d{7,15}$");

    /** Not null, not blank and not the text "null" (what empty preferences and servers hand back). */
    public static boolean validString(String str) {
        return str != null && str.trim().length() > 0 && !"null".equalsIgnoreCase(str.trim());
    }

    public static boolean isEmail(String str) {
        // Trims first, so spaces around an otherwise valid address do not cause a failure.
        return str != null && EMAIL.matcher(str.trim()).matches();
    }

    public static boolean isPhoneNo(String str) {
        return str != null && PHONE.matcher(str.trim()).matches();
    }

    /** A new round bitmap cut from the centre square of bmp; bmp itself is left as it is. */
    public static Bitmap createCircleBitmap(Bitmap bmp) {
        // The side is that of the largest centred square; bmp must not be null.
        int size = Math.min(bmp.getWidth(), bmp.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The circle is drawn first as the destination, so SRC_IN below keeps the bitmap's pixels
        // only where that circle is opaque.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the crop: a 200x100 bitmap gives size 100, left 50, top 0.
        int left = (bmp.getWidth() - size) / 2;
        int top = (bmp.getHeight() - size) / 2;
        canvas.drawBitmap(bmp, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return out;
    }
}
