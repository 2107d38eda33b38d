/*
 * Writes the thread name and stack trace to logcat, then to LocalLog's stream, which is System.out
 * until LocalLog is initialised.
 */
package com.ixbelia.soundbox.utils;

import android.util.Log;

/**
 * Logs an exception that ends a worker thread (network threads set it on themselves) and to the
 * local log file, so the thread dies without taking the process down.
 */
public class ErrHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("ErrHandler", "uncaught in " + thread.getName(), ex);
        LocalLog.out().print("uncaught in " + thread.getName() + ": " + Log.getStackTraceString(ex));
    }
}
