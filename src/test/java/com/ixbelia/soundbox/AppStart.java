/*
 * Drives the app from its launcher intent through up to five screens, building each one and taking
 * it through setup. After each screen it waits up to 8 s for the next activity the app starts, and
 * it prints each screen's name. Optional system properties save an account before the first
 * screen, so the app can sign in on its own.
 */
package com.ixbelia.soundbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Not a test of a job: the README's start command. Starts the app from its launcher activity (as the manifest
 * names it) against the stand-in back-end, follows the screens it opens and prints the one it reaches.
 * mvn -B test -Dtest=AppStart [-Dstart.account=alice -Dstart.password=alice123]
 */
public class AppStart extends AppTestBase {

    @Test
    public void startFromTheLauncher() throws Exception {
        String account = System.getProperty("start.account");
        // The account is saved before any activity exists, so it is already there when the first
        // screen loads.
        if (account != null) {
            saveAccount(account, System.getProperty("start.password", ""));
        }
        System.out.println("Stand-in back-end: " + backend.baseUrl() + (account != null ? ", saved account " + account : ""));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // Five hops at most, so screens that keep starting each other cannot loop for ever.
        for (int hop = 0; intent != null && hop < 5; hop++) {
            screen = (Activity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            intent = nextScreen(8000);
        }
        System.out.println("Screen reached: " + (screen == null ? "none" : screen.getClass().getSimpleName()));
    }

    /** The next activity the app starts within ms (its looper and HTTP threads running), or null. */
    private Intent nextScreen(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Intent next = shadowOf(app).getNextStartedActivity();
            // getNextStartedActivity removes the intent from the queue; an intent with no
            // component cannot be built and is dropped.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }
}
