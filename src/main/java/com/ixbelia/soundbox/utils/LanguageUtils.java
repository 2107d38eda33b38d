/*
 * Reads the stored language on each call and, as a side effect, updates the static phone label.
 * Callers call isZh before showing that label so it matches the current language.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;

/**
 * The app language chosen in LanguageActivity (preferences "language", key "language": 0 Chinese,
 * 1 English; 0 when nothing is stored).
 */
public class LanguageUtils {
    /** The name shown for this phone as a play target, in the language last read by isZh. */
    public static String phone = "手机";

    /** 0 when the app language is Chinese, otherwise the stored value (1 = English). */
    public static int isZh(Context context) {
        int lan = context.getSharedPreferences("language", Context.MODE_PRIVATE).getInt("language", 0);
        phone = lan == 0 ? "手机" : "Phone";
        return lan;
    }
}
