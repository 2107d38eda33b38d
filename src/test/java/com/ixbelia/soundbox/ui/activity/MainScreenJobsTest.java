/*
 * Drives the main screen with Robolectric through two behaviours. A broadcast whose cmd extra is
 * 34952 must raise a dialog, and that dialog's confirm button must finish the main screen and open
 * the login screen. The first-launch tip must hide on click and stay hidden when the screen is
 * started again, so its dismissal has to outlive the first activity instance.
 */
package com.ixbelia.soundbox.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixbelia.soundbox.AppTestBase;
import com.ixbelia.soundbox.ui.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: told to log in again when the account is used elsewhere, and the first-launch tip. */
public class MainScreenJobsTest extends AppTestBase {

    @Test
    public void j6_usedElsewhereLeadsBackToLogin() throws Exception {
        MainActivity main = start(MainActivity.class);
        app.sendBroadcast(new Intent("com.ixbelia.fplaydevice.broadcast").putExtra("cmd", 34952));
        // Idling the main looper runs the broadcast receiver and whatever it posts, so the dialog
        // exists before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_confirm).performClick();
        waitForStarted(LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void j50_firstLaunchTipShowsOnce() {
        MainActivity first = start(MainActivity.class);
        assertEquals(View.VISIBLE, first.findViewById(R.id.rl_first_tip).getVisibility());
        first.findViewById(R.id.rl_first_tip).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.rl_first_tip).getVisibility());

        // A fresh instance has to read the earlier dismissal back, so GONE here shows it was kept
        // beyond the first activity.
        MainActivity second = start(MainActivity.class);
        assertEquals(View.GONE, second.findViewById(R.id.rl_first_tip).getVisibility());
    }
}
