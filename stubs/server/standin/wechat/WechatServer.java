// Stand-in for WeChat's sign-in web API (api.weixin.qq.com /sns/oauth2/access_token and /sns/userinfo): trades an
// authorization code of the WeChat SDK stand-in (once each) for an access token of this run's WeChat user, and
// answers that user's profile for a token it issued. On 127.0.0.1; tests send the app's requests for that host here.
package standin.wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import standin.backend.BackendServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class WechatServer {
    private final HttpServer http;
    private final String openId = hex();
    private final Set<String> usedCodes = new HashSet<String>();
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static WechatServer start(int port) throws IOException {
        return new WechatServer(port);
    }

    private WechatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The openid of this run's WeChat user. */
    public String openId() {
        return openId;
    }

    public void stop() {
        http.stop(0);
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private synchronized String answer(String path, Map<String, String> q) {
        if (path.equals("/sns/oauth2/access_token")) {
            String code = q.get("code");
            // The appid and secret parameters are never read, so any values pass, unlike WeChat's
            // endpoint, which rejects an unknown appid or a wrong secret.
            if (code == null || code.isEmpty() || !"authorization_code".equals(q.get("grant_type"))
                    || !usedCodes.add(code)) {
                return "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
            }
            String token = hex();
            // Tokens stay valid for the whole run despite the expires_in of 7200, whereas WeChat
            // lets them lapse after that many seconds; the refresh_token is never stored and
            // /sns/oauth2/refresh_token is not served, so a refresh gets the 404 answer.
            tokens.put(token, openId);
            return "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"refresh_token\":\"" + hex()
                    + "\",\"openid\":\"" + openId + "\",\"scope\":\"snsapi_userinfo\"}";
        }
        if (path.equals("/sns/userinfo")) {
            if (!openId.equals(tokens.get(q.get("access_token"))) || !openId.equals(q.get("openid"))) {
                return "{\"errcode\":40001,\"errmsg\":\"invalid credential, access_token is invalid\"}";
            }
            return "{\"openid\":\"" + openId + "\",\"nickname\":\"WX" + openId.substring(0, 6)
                    + "\",\"sex\":1,\"province\":\"\",\"city\":\"\",\"country\":\"CN\",\"headimgurl\":\"\",\"privilege\":[]}";
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        String body = answer(ex.getRequestURI().getPath(), q);
        BackendServer.send(ex, body == null ? 404 : 200, "application/json; charset=utf-8",
                (body == null ? "{\"errcode\":-1,\"errmsg\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8));
    }
}
