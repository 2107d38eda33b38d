/*
 * Bundles static helpers: a URL query editor, a Wi-Fi check through ConnectivityManager, a chmod
 * built on java.io.File's permission setters, and UTF-8 file read and write helpers that print
 * errors instead of throwing. The only state is the static market code.
 */
package com.ixbelia.soundbox.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class XLanvitiaCom {
    /**
     * Static, so there is one value for the whole process; it stays null until setMarketCode is
     * called.
     */
    private static String mMarketCode = null;

    /**
     * Sets key=value in the URL's query: an existing value of key is replaced, otherwise the pair
     * is appended with '?' or '&'. The value is used as given (not encoded).
     */
    public static String checkUrlKeyValue(String url, String key, String value) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url + "?" + key + "=" + value;
        }
        String base = url.substring(0, q + 1);
        String query = url.substring(q + 1);
        // The -1 limit keeps empty pieces such as those from "a=1&&b=2" or a trailing '&'; the
        // loop below then drops them.
        String[] pairs = query.split("&", -1);
        StringBuilder sb = new StringBuilder(base);
        boolean found = false;
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            // Matches a bare key or "key=..."; "keyx=1" does not match key "key" because the check
            // includes the '='.
            if (pair.equals(key) || pair.startsWith(key + "=")) {
                // Only the first occurrence is rewritten and later duplicates are removed:
                // "?k=1&k=2" with value 3 gives "?k=3".
                if (found) {
                    continue;
                }
                pair = key + "=" + value;
                found = true;
            }
            if (pair.length() == 0) {
                continue;
            }
            // An '&' is added only between pairs, since sb already holds the base up to and
            // including the '?'.
            if (sb.length() > base.length()) {
                sb.append('&');
            }
            sb.append(pair);
        }
        // For example, "a?x=1" with key k and value 2 gives "a?x=1&k=2", and "a?" gives "a?k=2"
        // because its single empty piece was skipped.
        if (!found) {
            if (sb.length() > base.length()) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }

    /** The market code from the manifest's ANDROID_MARKET meta-data. */
    public static void setMarketCode(String code) {
        mMarketCode = code;
    }

    public static boolean detectWifiNetwork(Context context) {
        // Any exception, such as a SecurityException when network-state permission is missing,
        // gives false.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which gives
            // false.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sets the file's permissions from an octal mode such as "777" (as far as java.io.File can). */
    public static void chmod(String path, String mode) {
        File file = new File(path);
        // Parsed as octal, so "755" is 493; a string that is not octal throws
        // NumberFormatException.
        int m = Integer.parseInt(mode, 8);
        // True when any group or other bit is set.
        boolean others = (m & 07) != 0 || (m & 070) != 0;
        // File can set a permission only for the owner or for everyone, so ownerOnly is false only
        // when group or other holds that permission. With "755": read and execute are set for
        // everyone, write for the owner only.
        file.setReadable((m & 0444) != 0, !others || (m & 044) == 0);
        file.setWritable((m & 0222) != 0, !others || (m & 022) == 0);
        file.setExecutable((m & 0111) != 0, !others || (m & 011) == 0);
    }

    public static void saveStringToFile(String path, String str) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // Overwrites any existing file. A null str throws inside the try and is only printed.
            out.write(str.getBytes("UTF-8"));
            out.flush();
        } catch (Exception e) {
            // Errors are printed, not thrown, so a caller cannot tell that a write failed.
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** null when the file does not exist or cannot be read. */
    public static String readStringFromFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            // Decoded as UTF-8 to match the encoding saveStringToFile writes.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
