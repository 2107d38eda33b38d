/*
 * Formats the message before logging, so the formatting runs even when debug output is filtered
 * out.
 */
package com.ixbelia.soundbox.utils;

import android.util.Log;

/**
 * Debug log with a format string, as String.format takes it.
 */
public class CLog {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(format, args));
    }
}
