/*
 * Sends the broadcast through the xUtils application context, so it works with no activity at
 * hand.
 */
package com.ixbelia.soundbox.utils;

import android.content.Intent;

import org.xutils.x;

/**
 * Leaves the app from any screen through the "close" broadcast HTApplication registers (the
 * notification's close): it finishes the activities the application keeps and ends the process.
 */
public class ActivityUtils {

    public static void exitAll() {
        x.app().sendBroadcast(new Intent("close"));
    }
}
