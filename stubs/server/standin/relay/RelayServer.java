// Stand-in for the cloud relay (the WebSocket service at the app's ConnectionConfig.WS_SERVER) that passes JSON between the app ("UID:n") and speakers ("DID:n") by "from" and "to".
package standin.relay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A connection takes the address in the "from" of its messages (the app's 801 hello or any command; a
 * speaker's first message). A message with a "to" goes to the connection holding that address; one to a
 * speaker that is not connected is answered with 806 (offline). When a speaker's connection closes, the users
 * that wrote to it get 805. When a user's address is taken by a connection with another session cookie,
 * the older connection gets 807 (logged in elsewhere).
 */
public class RelayServer {
    private final Map<String, WebSocket> byAddr = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> addrOf = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> cookieOf = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> usersOf = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;
    private final WebSocketServer ws;

    private RelayServer(int port) {
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onStart() {
                started.countDown();
            }

            @Override
            public void onOpen(WebSocket c, ClientHandshake h) {
                String cookie = h.getFieldValue("Cookie");
                cookieOf.put(c, cookie == null ? "" : cookie);
            }

            @Override
            public void onMessage(WebSocket c, String text) {
                route(c, text);
            }

            @Override
            public void onClose(WebSocket c, int code, String reason, boolean remote) {
                gone(c);
            }

            @Override
            public void onError(WebSocket c, Exception e) {
                if (c == null) { // the server itself failed (port taken)
                    failure = e;
                    started.countDown();
                }
            }
        };
    }

    /** Starts on 127.0.0.1:port (0 = a free port) and waits until it listens. */
    public static RelayServer start(int port) {
        RelayServer r = new RelayServer(port);
        r.ws.start();
        try {
            if (!r.started.await(10, TimeUnit.SECONDS) || r.failure != null)
                throw new IllegalStateException("relay did not start", r.failure);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    public int port() {
        return ws.getPort();
    }

    public String url() {
        return "ws://127.0.0.1:" + port() + "/mpp/command.cmd";
    }

    /** The addresses ("UID:n", "DID:n") connected now. */
    public Set<String> addresses() {
        return new TreeSet<>(byAddr.keySet());
    }

    public void stop() {
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void route(WebSocket c, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String from = m.has("from") ? m.get("from").getAsString() : null;
        String to = m.has("to") ? m.get("to").getAsString() : null;
        if (from != null)
            claim(c, from);
        if (to == null)
            return; // heartbeat
        if (from != null && to.startsWith("DID:"))
            usersOf.computeIfAbsent(to, k -> ConcurrentHashMap.newKeySet()).add(from);
        WebSocket dest = byAddr.get(to);
        if (dest != null && dest.isOpen())
            dest.send(text);
        else if (from != null && to.startsWith("DID:"))
            c.send(note(806, to, from));
    }

    private void claim(WebSocket c, String addr) {
        String had = addrOf.put(c, addr);
        if (had != null && !had.equals(addr))
            byAddr.remove(had, c);
        WebSocket old = byAddr.put(addr, c);
        if (old != null && old != c && old.isOpen() && addr.startsWith("UID:")
                && !String.valueOf(cookieOf.get(old)).equals(cookieOf.get(c)))
            old.send(note(807, "DID:0", addr));
    }

    private void gone(WebSocket c) {
        cookieOf.remove(c);
        String addr = addrOf.remove(c);
        if (addr == null || !byAddr.remove(addr, c))
            return;
        Set<String> users = usersOf.remove(addr);
        if (users == null)
            return;
        for (String user : users) {
            WebSocket u = byAddr.get(user);
            if (u != null && u.isOpen())
                u.send(note(805, addr, user));
        }
    }

    private static String note(int action, String from, String to) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("from", from);
        o.addProperty("to", to);
        return o.toString();
    }

    /** Args: [port] (default 0, a free one). Prints the URL to put in ConnectionConfig.WS_SERVER. */
    public static void main(String[] args) throws Exception {
        RelayServer r = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("relay " + r.url());
        Thread.sleep(Long.MAX_VALUE);
    }
}
