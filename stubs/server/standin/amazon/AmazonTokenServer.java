// Stand-in for Login with Amazon's token route (https://api.amazon.com/auth/O2/token): trades an authorization code
// of the Login with Amazon stand-in, once, with its PKCE code verifier, for an access and a refresh token of this
// run's Amazon user, and keeps the tokens it issued. On 127.0.0.1; tests send the app's requests for that host here.
package standin.amazon;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.backend.BackendServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AmazonTokenServer {
    private final HttpServer http;
    private final Set<String> usedCodes = new HashSet<String>();
    private final List<String> accessTokens = new ArrayList<String>();

    public static AmazonTokenServer start(int port) throws IOException {
        return new AmazonTokenServer(port);
    }

    private AmazonTokenServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/auth/O2/token", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The access tokens issued so far. */
    public synchronized List<String> accessTokens() {
        return new ArrayList<String>(accessTokens);
    }

    public void stop() {
        http.stop(0);
    }

    /** The token answer, or an OAuth error (null token) for a bad grant. */
    private synchronized String[] exchange(JsonObject req) throws Exception {
        String code = str(req, "code");
        // Only the authorization-code grant: a refresh_token grant, which Login with Amazon
        // accepts, is refused with unsupported_grant_type, so the refresh token issued below is
        // never redeemable here.
        if (!"authorization_code".equals(str(req, "grant_type"))) {
            return new String[]{null, "unsupported_grant_type"};
        }
        if (code == null || !code.startsWith("AN") || usedCodes.contains(code)) {
            return new String[]{null, "invalid_grant"};
        }
        JsonObject grant = new Gson().fromJson(new String(Base64.getUrlDecoder().decode(code.substring(2)),
                StandardCharsets.UTF_8), JsonObject.class);
        String verifier = str(req, "code_verifier");
        String expect = verifier == null ? null : "plain".equals(str(grant, "method")) ? verifier
                : Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // Every code needs a PKCE verifier here, while Login with Amazon also redeems a code made
        // without a challenge when the client secret is sent.
        if (expect == null || !expect.equals(str(grant, "challenge"))
                || !str(grant, "client_id").equals(str(req, "client_id"))
                || !str(grant, "redirect_uri").equals(str(req, "redirect_uri"))) {
            return new String[]{null, "invalid_grant"};
        }
        usedCodes.add(code);
        String token = "Atza|" + UUID.randomUUID().toString().replace("-", "");
        accessTokens.add(token);
        return new String[]{"{\"access_token\":\"" + token + "\",\"refresh_token\":\"Atzr|"
                + UUID.randomUUID().toString().replace("-", "") + "\",\"token_type\":\"bearer\",\"expires_in\":3600}", null};
    }

    private static String str(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                out = new String[]{null, "invalid_request"};
            } else {
                out = exchange(new Gson().fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class));
            }
        } catch (Exception e) {
            out = new String[]{null, "invalid_request"};
        }
        String body = out[0] != null ? out[0] : "{\"error\":\"" + out[1] + "\",\"error_description\":\"The request was refused\"}";
        BackendServer.send(ex, out[0] != null ? 200 : 400, "application/json;charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
