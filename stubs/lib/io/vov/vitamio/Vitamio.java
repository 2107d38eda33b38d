// Stand-in for Vitamio io.vov.vitamio.Vitamio. The stand-in MediaPlayer hands on to android.media.MediaPlayer and
// needs no native libraries unpacked, so it is ready as soon as there is a context.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    public static boolean isInitialized(Context context) {
        return context != null;
    }
}
