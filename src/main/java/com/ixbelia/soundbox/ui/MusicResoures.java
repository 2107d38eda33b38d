/*
 * Maps an audio format and bit rate to one of five quality labels from the music_quality string
 * array. load must run before getQualityString, which indexes straight into the loaded array.
 */
package com.ixbelia.soundbox.ui;

import android.content.Context;

import com.ixbelia.soundbox.ui.R;

public class MusicResoures {
    private static String[] MusicQuality = null;

    public static void load(Context context) {
        MusicQuality = context.getResources().getStringArray(
                R.array.music_quality);
    }

    public static String getQualityString(String fmt, int bitRate) {
        return MusicQuality[getQualityLevel(fmt, bitRate)];
    }

    /**
     * flac is always level 0, and other formats are graded by bit rate: 320 gives 1, 192 gives 2,
     * 64 gives 3 and 32 gives 4. The array therefore needs at least five entries.
     */
    public static int getQualityLevel(String fmt, int bitRate) {
        int index;
        if ("flac".equals(fmt)) {
            index = 0;
        } else {
            if (bitRate >= 256) {
                index = 1;
            } else if (bitRate >= 128) {
                index = 2;
            } else if (bitRate >= 64) {
                index = 3;
            } else {
                index = 4;
            }
        }
        return index;
    }
}
