/*
 * Base for tests that need the whole app. Before each test it starts a fresh local back-end,
 * points the app's static settings at it and at free ports, and clears singleton fields left from
 * earlier tests. Only then does it ask for the application, which lazy loading creates at that
 * moment. The helpers let tests send https hosts to local servers, run the main looper while
 * background threads work, wait for activities, read toasts and catch System.exit. The order in
 * startApp matters: each static must be set before the application reads it.
 */
package com.ixbelia.soundbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbelia.fplay.conn.ConnectionConfig;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.app.ApiUtils;
import com.ixbelia.soundbox.ui.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/**
 * The app as the manifest starts it (HTApplication), against a fresh stand-in back-end on a free port.
 * Before the application is made: ApiUtils' back-end prefixes point at the stand-in, the speaker ports
 * are free ones, and the singletons that keep a Context from an earlier test are dropped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public abstract class AppTestBase {
    protected BackendServer backend;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        backend = BackendServer.start(0);
        ApiUtils.HITINGA_API_PREFIX = backend.baseUrl();
        ApiUtils.HITINGA_API_TEXT = backend.baseUrl();
        // Both sockets are opened on port 0 to learn free ports, then closed at the end of the try
        // so the app can bind the UDP port itself.
        try (DatagramSocket udp = new DatagramSocket(0); ServerSocket tcp = new ServerSocket(0)) {
            ConnectionConfig.UDP_PORT = udp.getLocalPort();
            // no relay: nothing listens there
            ConnectionConfig.WS_SERVER = "ws://127.0.0.1:" + tcp.getLocalPort() + "/mpp/command.cmd";
        }
        // Class.forName also runs each class's static initializer. org.xutils.x$Ext is the binary
        // name of a nested class.
        for (String cls : new String[]{"com.ixbelia.fplay.device.FplayDeviceMng",
                "com.ixbelia.headend.manager.IHTUserMng", "com.ixbelia.headend.preferences.IHTPreferencesUser",
                "com.ixbelia.headend.preferences.IHTSavelocalHistory", "com.ixbelia.soundbox.ui.LocalMusicFile",
                "com.lanvitia.dlna.DLNAManager", "com.ixbelia.soundbox.utils.WifiStatCheck",
                "com.ixbelia.soundbox.utils.LocalLog", "com.ixbelia.soundbox.ui.MusicManager",
                "com.ixbelia.spotify.api.SpotifyShare", "com.ixbelia.soundbox.utils.ToastSNS", "org.xutils.x$Ext"}) {
            dropStatics(Class.forName(cls));
        }
        // bindService creates and binds the app's real services (PlayerService, the media and UPnP services)
        System.setProperty("robolectric.bindRealServices", "true");
        // Because of lazy loading, the application is created here, after every static above has
        // been set.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopApp() {
        // HTApplication.onTerminate (Robolectric calls it after the test) releases the app's own parts
        backend.stop();
    }

    /** Sets the static fields of cls that hold a cls (its instance) or an Application to null. */
    private static void dropStatics(Class<?> cls) throws Exception {
        for (Field f : cls.getDeclaredFields()) {
            // Static final fields are left out because setting them by reflection throws. Fields
            // of other types, such as a Context, are kept.
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
                    && (f.getType() == cls || f.getType() == Application.class)) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    /** The text of the last ToastSNS shown. */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the custom view's text by the id no_file_id, and gives null when no toast has been
        // shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.no_file_id)).getText().toString();
    }

    /**
     * Sends the app's requests for WeChat's web API (https://api.weixin.qq.com) to the WeChat stand-in at url
     * (a URL handler for https, set once in this JVM; other hosts keep the JDK's handler).
     */
    protected static void routeWechatTo(String url) throws Exception {
        // The handler reads this property on every connection, so a later call with a new url
        // takes effect even though the factory is installed only once.
        System.setProperty("standin.wechat", url);
        routeHttps();
    }

    /** As routeWechatTo, for Login with Amazon's token route (https://api.amazon.com) and its stand-in at url. */
    protected static void routeAmazonTo(String url) throws Exception {
        System.setProperty("standin.amazon", url);
        routeHttps();
    }

    /** As routeWechatTo, for Spotify's accounts service (https://accounts.spotify.com) and its stand-in at url. */
    protected static void routeSpotifyAccountsTo(String url) throws Exception {
        System.setProperty("standin.spotify", url);
        routeHttps();
    }

    /**
     * Makes the JVM's http client send what Android's would for a URL the app builds with characters a URI may not
     * hold (a quote, a space): Android's HttpURLConnection (OkHttp) percent-encodes them, the JDK's sends them raw
     * (which the stand-in back-end's HTTP server refuses). Set once in this JVM, with the https routes.
     */
    protected static void encodeHttpAsAndroid() throws Exception {
        routeHttps();
    }

    private static void routeHttps() throws Exception {
        // URL.setURLStreamHandlerFactory throws if it is called a second time in a JVM, so a
        // system property records that it has already run.
        if (System.getProperty("standin.wechat.routed") != null) {
            return;
        }
        System.setProperty("standin.wechat.routed", "true");
        // These are made before the factory is installed, so they keep the JDK's own handlers. A
        // URL built on them with the same protocol uses that handler and never comes back to the
        // factory.
        final URL jdkHttps = new URL("https://localhost/");
        final URL jdkHttp = new URL("http://localhost/");
        // Returning null for any other protocol leaves it to the JDK's default handler.
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                StringBuilder spec = new StringBuilder();
                for (char c : u.toString().toCharArray()) {
                    // Space, quote, angle brackets, backslash, caret, backtick, braces and bar
                    // each become %XX; for example a space gives %20 and a quote %22. Every other
                    // character is kept as it is.
                    spec.append(" \"<>\\^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
                }
                return new URL(jdkHttp, spec.toString()).openConnection();
            }
        } : !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if ("api.weixin.qq.com".equals(u.getHost())) {
                    return new URL(System.getProperty("standin.wechat") + u.getFile()).openConnection();
                }
                if ("api.amazon.com".equals(u.getHost())) {
                    return new URL(System.getProperty("standin.amazon") + u.getFile()).openConnection();
                }
                if ("accounts.spotify.com".equals(u.getHost())) {
                    return new URL(System.getProperty("standin.spotify") + u.getFile()).openConnection();
                }
                // Any other host goes to the JDK's https handler unchanged.
                return new URL(jdkHttps, u.toString()).openConnection();
            }
        });
    }

    /** The account the app logs in with at its next start. */
    protected static void saveAccount(String account, String password) {
        IHTPreferencesUser.getInstance().setLastUserEmail(account);
        IHTPreferencesUser.getInstance().setLastUserPassword(password);
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper (and its delayed messages) until cond holds, while the HTTP threads work. */
    protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        // Waits up to 30 s of real time, checking the condition before the first round. Each round
        // advances the main looper by 20 ms and sleeps 20 ms, so background threads can post their
        // results.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper as waitFor does, for ms, where what must not happen is checked after. */
    protected static void runFor(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /** Runs tap and checks that the app then ends its process (System.exit(0), stopped short of ending the JVM). */
    @SuppressWarnings("removal")
    protected static void assertAppExits(Runnable tap) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only the exit is stopped, and the exception
        // carries the status to the catch below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            tap.run();
            // idle runs work the tap has posted, since the exit may come from a posted task.
            shadowOf(Looper.getMainLooper()).idle();
            // An AssertionError is not a SecurityException, so it passes the catch and fails the
            // test.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is put back even when the test fails.
            System.setSecurityManager(before);
        }
    }

    /** Waits for the app to start an activity and returns its Intent (the activity is not created). */
    protected Intent waitForStarted(final Class<? extends Activity> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Drains every started intent on each round and keeps the last one that matches.
                // Other intents are used up here and are no longer there for later waits.
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
