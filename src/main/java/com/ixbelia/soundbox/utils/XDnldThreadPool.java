/*
 * A fixed pool of worker threads takes tasks from one shared blocking queue. addDownloadTask only
 * enqueues; startTask starts the workers, each of which blocks on take(), downloads, and posts the
 * result to the task's Handler. mRunning is the shared switch: workers loop while it is true and
 * skip posting once it is false. stopTask clears it, empties the queue and interrupts the blocked
 * takes. startTask may be called again after stopTask to build new threads on the same queue.
 */
package com.ixbelia.soundbox.utils;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads URLs on a few worker threads (GET, no cookie) and answers each on the task's Handler:
 * msg.what = the task's what, msg.arg1 = 36865 on success or 36866 on failure, msg.arg2 = the
 * task's index, msg.obj = the body as a String (UTF-8), or a Bitmap when the answer's Content-Type
 * is an image; null on failure. Tasks added before startTask() wait for it.
 */
public class XDnldThreadPool {
    public static final int DOWNLOAD_SUCCESS = 0x9001;
    public static final int DOWNLOAD_FAILED = 0x9002;
    /**
     * At most three downloads run at once; further tasks wait in mTasks in the order they were
     * added.
     */
    private static final int THREAD_COUNT = 3;
    /**
     * In milliseconds, used for both connect and read, so a stalled server can hold a worker up to
     * 30 s in each phase.
     */
    private static final int TIMEOUT = 30000;

    private final LinkedBlockingQueue<Task> mTasks = new LinkedBlockingQueue<Task>();
    private Thread[] mThreads = null;
    /**
     * It is volatile because worker threads read it while other threads change it.
     */
    private volatile boolean mRunning = false;

    private static class Task {
        Handler handler;
        String url;
        int index;
        int what;
    }

    /**
     * Synchronized with stopTask so a start and a stop cannot interleave; a second call while
     * running is ignored and adds no threads.
     */
    public synchronized void startTask() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mThreads = new Thread[THREAD_COUNT];
        for (int i = 0; i < THREAD_COUNT; i++) {
            mThreads[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mRunning) {
                        try {
                            // take() blocks until a task arrives, and stopTask's interrupt ends
                            // that wait, which breaks the loop.
                            runTask(mTasks.take());
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }, "XDnld-" + i);
            // Any exception escaping runTask ends this worker and goes to ErrHandler; no
            // replacement thread is started, so the pool shrinks.
            mThreads[i].setUncaughtExceptionHandler(new ErrHandler());
            mThreads[i].start();
        }
    }

    /** Stops the workers and drops the waiting tasks; a running download answers no one. */
    public synchronized void stopTask() {
        mRunning = false;
        // The queue is emptied so that a later startTask does not run tasks that were queued
        // before the stop.
        mTasks.clear();
        if (mThreads != null) {
            for (Thread thread : mThreads) {
                // The interrupt wakes a worker blocked in take(). A worker in the middle of a
                // download finishes it, then sees mRunning false and neither posts nor loops.
                thread.interrupt();
            }
            mThreads = null;
        }
    }

    /** Drops the tasks not yet started. */
    public void cleanTasks() {
        // Same effect as removeAllTask. A task a worker has already taken still runs and answers.
        mTasks.clear();
    }

    public void removeAllTask() {
        mTasks.clear();
    }

    public void addDownloadTask(Handler handler, String url, int index, int what) {
        Task task = new Task();
        task.handler = handler;
        task.url = url;
        task.index = index;
        task.what = what;
        // offer on an unbounded queue never blocks or fails; duplicates are not merged, so a URL
        // added twice is downloaded twice.
        mTasks.offer(task);
    }

    private void runTask(Task task) {
        // body stays null on any exception or non-200 answer, which is what sets arg1 to
        // DOWNLOAD_FAILED.
        Object body = null;
        try {
            body = download(task.url);
        } catch (Exception e) {
            LogUtils.d(XDnldThreadPool.class, "download failed " + task.url + " : " + e);
        }
        // Checked after the download, so results finishing after stopTask are dropped; a task with
        // a null handler is downloaded but answers no one.
        if (mRunning && task.handler != null) {
            // arg2 carries the caller's index, so answers from three parallel workers can be
            // matched even when they arrive out of order.
            Message msg = task.handler.obtainMessage(task.what,
                    body != null ? DOWNLOAD_SUCCESS : DOWNLOAD_FAILED, task.index, body);
            task.handler.sendMessage(msg);
        }
    }

    private Object download(String addr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(addr).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status but 200 counts as failure, including other 2xx codes.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read() returns -1 at end of stream; a blocking read into a non-empty buffer does not
            // return 0, so > 0 stops only at the end.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String type = conn.getContentType();
            // An image answer is decoded into a Bitmap; decodeByteArray gives null for undecodable
            // data, which is then reported as failure.
            if (type != null && type.startsWith("image/")) {
                byte[] data = bytes.toByteArray();
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            // Every other type is read as UTF-8, whatever charset Content-Type names.
            return bytes.toString("UTF-8");
        } finally {
            // This also runs on the early non-200 return and when an exception is thrown.
            conn.disconnect();
        }
    }
}
