/*
 * String.valueOf makes a null message log as the text "null". The tag is the class's simple name,
 * without its package.
 */
package com.ixbelia.soundbox.utils;

import android.util.Log;

/**
 * Log lines tagged with the simple name of the class given.
 */
public class LogUtils {

    public static void d(Class<?> cls, String msg) {
        Log.d(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void i(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }
}
