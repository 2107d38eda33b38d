/*
 * Tasks wait in mWaiting until the delayExec timer fires. The timer moves them to the thread pool
 * and sets mStarted, so later adds go straight to the pool. Each task downloads its picture,
 * caches it by url and calls the listener. mQueued, keyed by position and url, blocks duplicates
 * only while a task is pending or running. release shuts the pool down and empties the cache.
 */
package com.ixbelia.soundbox.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Downloads pictures on a few threads for list rows: add(position, url) queues one, and the
 * listener gets the position and the Bitmap on a worker thread (nothing on failure). Pictures stay
 * in a memory cache that get() reads. Queued pictures wait until delayExec's delay has passed.
 */
public class PictureDownload {

    public interface OnPictureDownloadListener {
        void onPictureDownload(Integer position, Bitmap bmp);
    }

    private static final int TIMEOUT = 15000;

    private final ScheduledExecutorService mPool;
    /**
     * The budget is an eighth of the heap, counted in bitmap bytes through sizeOf; when it fills,
     * the least recently used pictures go first.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final List<Runnable> mWaiting = new ArrayList<Runnable>();
    private final Set<String> mQueued = new HashSet<String>();
    private volatile OnPictureDownloadListener mListener;
    /**
     * Stays false until delayExec's timer fires; until then, add only queues tasks.
     */
    private boolean mStarted;
    private boolean mReleased;

    public PictureDownload(int threadCount) {
        mPool = Executors.newScheduledThreadPool(threadCount);
    }

    public void setOnPictureDownloadListener(OnPictureDownloadListener listener) {
        mListener = listener;
    }

    /** Starts the downloads ms from now; pictures added before then wait. */
    public synchronized void delayExec(int ms) {
        if (mReleased) {
            return;
        }
        mPool.schedule(new Runnable() {
            @Override
            public void run() {
                // Holding the lock makes the flag flip and the flush atomic with add, so no task
                // lands in mWaiting after it has been drained.
                synchronized (PictureDownload.this) {
                    mStarted = true;
                    for (Runnable task : mWaiting) {
                        mPool.execute(task);
                    }
                    mWaiting.clear();
                }
            }
        }, ms, TimeUnit.MILLISECONDS);
    }

    /** A position and url already queued are not queued twice. */
    public synchronized void add(final Integer position, final String url) {
        // Keyed by both values, so two rows with the same url each get their own download and
        // callback; the cache itself is keyed by url alone.
        final String key = position + " " + url;
        if (mReleased || TextUtils.isEmpty(url) || !mQueued.add(key)) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Bitmap bmp = download(url);
                synchronized (PictureDownload.this) {
                    // Removed before the null check, so a failed download can be queued again by a
                    // later add.
                    mQueued.remove(key);
                }
                if (bmp == null) {
                    return;
                }
                mCache.put(url, bmp);
                // Read once into a local, so a release between the check and the call cannot lead
                // to a call on null.
                OnPictureDownloadListener listener = mListener;
                if (listener != null) {
                    listener.onPictureDownload(position, bmp);
                }
            }
        };
        if (mStarted) {
            mPool.execute(task);
        } else {
            mWaiting.add(task);
        }
    }

    /** The picture of url if it was downloaded and is still cached, else null. */
    public Bitmap get(int position, String url) {
        if (url == null) {
            return null;
        }
        // Looked up by url only, so rows with the same url share one cached picture; a recycled
        // bitmap counts as absent.
        Bitmap bmp = mCache.get(url);
        return bmp == null || bmp.isRecycled() ? null : bmp;
    }

    /** Stops the downloads and forgets the listener and the cache. */
    public synchronized void release() {
        mReleased = true;
        mListener = null;
        mWaiting.clear();
        // shutdownNow interrupts running downloads and drops scheduled ones, including a pending
        // delayExec start.
        mPool.shutdownNow();
        mCache.evictAll();
    }

    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any status other than 200 gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream returns null for data it cannot decode, and that also counts as a
                // failure.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtils.d(PictureDownload.class, "picture download failed " + url + " : " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
