/*
 * Feeds fixed JSON answers straight into the parse methods of the sign-in classes and checks the
 * shared user manager's active flag. The flag is first set to the opposite value, so each
 * assertion shows that parse changed it. It then runs the download pool against a local
 * com.sun.net.httpserver server and collects the Handler messages the pool posts to the main
 * looper.
 */
package com.ixbelia.headend.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixbelia.headend.manager.IHTUserMng;
import com.ixbelia.headend.preferences.IHTPreferencesUser;
import com.ixbelia.soundbox.utils.XDnldThreadPool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How the headend classes read answers: session check, QQ sign-in, downloads by Handler message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HeadendAnswerTest {

    @Before
    public void setUp() {
        IHTPreferencesUser.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void checkWithSidMakesTheUserActive() {
        IHTUserMng.getInstance().setActiveUser(false);
        IHTAPIUserCheck check = new IHTAPIUserCheck(RuntimeEnvironment.getApplication());
        check.parse("{\"ret\":0,\"sid\":\"s1\"}");
        assertTrue(check.isSuccess());
        assertTrue(IHTUserMng.getInstance().isActiveUser());
    }

    @Test
    public void qqSignInNeedsTheUserId() {
        IHTUserMng.getInstance().setActiveUser(true);
        IHTAPIUserQQLogin login = new IHTAPIUserQQLogin(RuntimeEnvironment.getApplication(), "t", "o", "", "", 1);
        // The answer has no id, so the flag set true above must be cleared.
        login.parse("{\"ret\":0,\"name\":\"alice\",\"mail\":\"a@x\",\"nickname\":\"A\",\"phone\":\"1\",\"birthday\":\"\",\"headimg\":\"\"}");
        assertFalse(IHTUserMng.getInstance().isActiveUser());

        login = new IHTAPIUserQQLogin(RuntimeEnvironment.getApplication(), "t", "o", "", "", 1);
        // With an id, the same answer signs the user in, and getUserId returns that id.
        login.parse("{\"ret\":0,\"id\":1,\"name\":\"alice\",\"mail\":\"a@x\",\"nickname\":\"A\",\"phone\":\"1\",\"birthday\":\"\",\"headimg\":\"\"}");
        assertTrue(login.isSuccess());
        assertEquals(1, login.getUserId());
        assertTrue(IHTUserMng.getInstance().isActiveUser());
    }

    @Test
    public void downloadsAnswerByHandlerMessage() throws Exception {
        // Port 0 picks a free port on the loopback address, and a backlog of 0 takes the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = "{\"list\":[\"w\"]}".getBytes("UTF-8");
                // Only /ok answers 200; every other path gets 404 with the same body, which shows
                // how the pool treats an error status that still carries a body.
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        final List<Message> got = new ArrayList<Message>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message once handleMessage returns, so the test keeps a
                // copy instead of msg itself.
                Message copy = new Message();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
        XDnldThreadPool pool = new XDnldThreadPool();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The third argument comes back as arg2, which the checks below use to tell the two
        // answers apart.
        pool.addDownloadTask(handler, base + "/ok", 7, 1);
        pool.addDownloadTask(handler, base + "/missing", 8, 1);
        pool.startTask();
        // Up to 100 rounds of 50 ms. The download threads run in real time, and idle delivers the
        // messages they have posted to the main looper.
        for (int i = 0; i < 100 && got.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pool.stopTask();
        server.stop(0);
        assertEquals(2, got.size());
        for (Message msg : got) {
            assertEquals(1, msg.what);
            if (msg.arg2 == 7) {
                // 36865 marks a successful download, with the body as obj; 36866 marks a failed
                // one, with no obj.
                assertEquals(36865, msg.arg1);
                assertEquals("{\"list\":[\"w\"]}", msg.obj);
            } else {
                assertEquals(36866, msg.arg1);
                assertNull(msg.obj);
            }
        }
    }
}
