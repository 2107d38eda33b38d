/*
 * Holds a static helper for file-name strings.
 */
package com.ixbelia.soundbox.utils;

public class StringUtils {

    /**
     * Drops a file name's extension: "song.mp3" gives "song"; a name without a dot (or with one
     * only at the start) is returned as it is.
     */
    public static String removeSuffix(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        // Only the last dot counts, so "live.set.mp3" gives "live.set".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
