/*
 * A lazily created singleton holds one append-mode, auto-flushing UTF-8 PrintStream. init opens it
 * once and close releases it. out() returns it, or System.out when it is absent, so callers can
 * log at any time without checks.
 */
package com.ixbelia.soundbox.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * A log file of the app's own (local.log in java.io.tmpdir, which Android sets to the app's cache
 * directory). Until init() or after close(), out() writes to System.out.
 */
public class LocalLog {
    private static LocalLog mInstance = null;
    private PrintStream mOut = null;

    public static synchronized LocalLog Ext() {
        if (mInstance == null) {
            mInstance = new LocalLog();
        }
        return mInstance;
    }

    public static PrintStream out() {
        PrintStream out = Ext().mOut;
        return out != null ? out : System.out;
    }

    public synchronized void init() {
        if (mOut == null) {
            try {
                File file = new File(System.getProperty("java.io.tmpdir"), "local.log");
                // Append mode keeps lines from earlier runs; auto-flush writes each println out at
                // once.
                mOut = new PrintStream(new FileOutputStream(file, true), true, "UTF-8");
            } catch (Exception e) {
                // When the file cannot be opened, logging stays on System.out; a later init tries
                // again.
                mOut = null;
            }
        }
    }

    public synchronized void close() {
        if (mOut != null) {
            mOut.close();
            mOut = null;
        }
    }
}
