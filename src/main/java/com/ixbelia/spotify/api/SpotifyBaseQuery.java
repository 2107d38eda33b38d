/*
 * No failure reaches the caller as an exception. A non-2xx code or a thrown exception is logged,
 * and the constructor's empty value is kept. The worker thread writes mResult and mSuccess inside
 * request() and posts the callback only after request() returns, so onResult always sees the final
 * values. Each request reads the bearer token from SpotifyShare when it is sent. join and imageOf
 * are package helpers for the subclasses and for the JSON models next to them.
 */
package com.ixbelia.spotify.api;

import android.os.Handler;
import android.os.Looper;

import com.ixbelia.soundbox.utils.LogUtils;
import com.ixbelia.spotify.server.SpotifyUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request to the Spotify Web API with the bearer token SpotifyShare keeps. A query starts in its
 * constructor (start() as its last step), runs on its own thread and hands itself to OnSpotifyResult on
 * the main thread. isSuccess() is true for a 2xx answer that parse() could read; otherwise getResult()
 * gives the query's empty result.
 */
public abstract class SpotifyBaseQuery {
    /** The Web API's base address (tests point it at a stand-in). */
    public static String SPOTIFY_API_PREFIX = "https://api.spotify.com/v1";

    /**
     * Called exactly once per query, on the main thread, whether the request succeeded or not.
     */
    public interface OnSpotifyResult {
        void onResult(SpotifyBaseQuery query);
    }

    private final OnSpotifyResult mCallback;
    /**
     * Holds the constructor's empty value until parse returns for a 2xx answer; a failure never
     * overwrites it.
     */
    private Object mResult;
    private boolean mSuccess = false;

    /** empty: what getResult() gives when the request fails. */
    protected SpotifyBaseQuery(OnSpotifyResult callback, Object empty) {
        mCallback = callback;
        mResult = empty;
    }

    /** The result of a 2xx body (empty for PUT and DELETE). */
    protected abstract Object parse(String body) throws Exception;

    /**
     * Call this only once the subclass is ready for parse(), because parse runs on the new thread
     * as soon as the response arrives. With a null callback the result is still computed but
     * nobody is told.
     */
    protected void start(final String method, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(method, path);
                // The worker thread ends right after posting; the callback then runs on the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCallback != null) {
                            mCallback.onResult(SpotifyBaseQuery.this);
                        }
                    }
                });
            }
        }, "spotify-query").start();
    }

    private void request(String method, String path) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(SPOTIFY_API_PREFIX + path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + SpotifyShare.getInstance().getAccessToken());
            if ("PUT".equals(method) || "POST".equals(method)) {
                // The Web API wants a Content-Length on PUT and POST, even for an empty body.
                conn.setDoOutput(true);
                // Closing the stream without writing anything sends the empty body before the
                // response code is read.
                conn.setFixedLengthStreamingMode(0);
                conn.getOutputStream().close();
            }
            int code = conn.getResponseCode();
            // Integer division keeps the hundreds digit: 200, 201 and 204 give 2, while 401 gives
            // 4 and goes to the else branch.
            if (code / 100 == 2) {
                // parse runs before mSuccess is set. If parse throws, the catch below logs it,
                // mSuccess stays false and mResult keeps the empty value.
                mResult = parse(read(conn.getInputStream()));
                mSuccess = true;
            } else {
                // getErrorStream can be null; read turns that into an empty string so the log line
                // is still built.
                LogUtils.d(SpotifyBaseQuery.class, method + " " + path + " failed: " + code + " " + read(conn.getErrorStream()));
            }
        } catch (Exception e) {
            LogUtils.d(SpotifyBaseQuery.class, method + " " + path + " failed: " + e);
        } finally {
            if (conn != null) {
                // Runs on every path, including when parse or read threw.
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream and closes it, then decodes all the bytes as UTF-8 at once. A
     * multibyte character split across two 4096-byte reads therefore decodes correctly.
     */
    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** The ids (or URIs' ids) joined with commas, for an "ids" parameter. */
    static String join(String[] ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids) {
            // The comma goes before every id except the first. For example, {"spotify:track:a1",
            // "b2"} gives "a1,b2", because an id without a colon is kept whole.
            b.append(b.length() > 0 ? "," : "").append(SpotifyUtils.getUriId(id));
        }
        return b.toString();
    }

    /** The URL of the first (largest) of an object's "images", or null. */
    static String imageOf(JSONObject obj) {
        JSONArray images = obj == null ? null : obj.optJSONArray("images");
        // optJSONObject(0) gives null for an empty array, so a missing or empty "images" list
        // makes the result null.
        JSONObject first = images == null ? null : images.optJSONObject(0);
        return first == null ? null : first.optString("url");
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Object getResult() {
        return mResult;
    }
}
