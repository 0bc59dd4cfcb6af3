// Stand-in for the OAuth 2.0 sign-in services (Google, Microsoft, Yahoo), outside hosts: a plain loopback server.
package standin.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the authorization, token and user-info requests of the providers' OAuth 2.0 flows for
 * one user, on 127.0.0.1. The path decides the endpoint, so the providers' own paths work once a
 * setting points their host here:
 * <ul>
 * <li>.../authorize, .../auth, .../request_auth (GET): redirects to redirect_uri with a new code
 * and the state given;</li>
 * <li>.../token, .../get_token (POST form): grant_type authorization_code trades a code once;
 * refresh_token trades a refresh token issued here; answers access_token, refresh_token,
 * expires_in, token_type and an unsigned id_token naming the user;</li>
 * <li>.../userinfo, .../me, .../people/me (GET, bearer token or access_token parameter): the
 * user's address as "email", "EmailAddress" and "emails".</li>
 * </ul>
 */
public class OAuthProviderStandIn {
    private static final int EXPIRES_IN = 3600;

    private final String email;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Boolean> codes = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> refreshTokens = new ConcurrentHashMap<String, Boolean>();
    private final Map<String, Boolean> accessTokens = new ConcurrentHashMap<String, Boolean>();
    private HttpServer server;

    public OAuthProviderStandIn(String email) {
        this.email = email;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * http://127.0.0.1:port, without a trailing slash.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * True for an access token this server issued; a mail server stand-in checks XOAUTH2 with it.
     */
    public boolean isValidAccessToken(String token) {
        return token != null && accessTokens.containsKey(token);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if ("GET".equals(method) && (path.endsWith("authorize") || path.endsWith("/auth")
                || path.endsWith("request_auth"))) {
            authorize(exchange);
        } else if ("POST".equals(method) && path.endsWith("token")) {
            token(exchange);
        } else if ("GET".equals(method) && (path.endsWith("userinfo") || path.endsWith("/me"))) {
            userInfo(exchange);
        } else {
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = newToken();
        // Each code stays valid until it is traded, with no time limit, and it is issued at once,
        // with no sign-in or consent page and no check of client_id or scope; the providers show a
        // sign-in page first and let a code lapse after a short time.
        codes.put(code, Boolean.TRUE);
        StringBuilder location = new StringBuilder(redirectUri);
        location.append(redirectUri.indexOf('?') >= 0 ? '&' : '?').append("code=").append(encode(code));
        if (query.get("state") != null) {
            location.append("&state=").append(encode(query.get("state")));
        }
        exchange.getResponseHeaders().set("Location", location.toString());
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String grantType = form.get("grant_type");
        boolean granted;
        if ("authorization_code".equals(grantType)) {
            String code = form.get("code");
            // Only the code itself is checked, not client_id, client_secret or whether
            // redirect_uri matches the one given to authorize; the providers check all of these
            // before they trade a code.
            granted = code != null && codes.remove(code) != null;
        } else if ("refresh_token".equals(grantType)) {
            String refresh = form.get("refresh_token");
            granted = refresh != null && refreshTokens.containsKey(refresh);
        } else {
            send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        if (!granted) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = newToken();
        String refresh = newToken();
        // Access tokens kept here never lapse, though the answer gives expires_in as 3600 seconds,
        // so isValidAccessToken stays true until the server object is dropped; a provider's access
        // token stops working once that time has passed.
        accessTokens.put(access, Boolean.TRUE);
        refreshTokens.put(refresh, Boolean.TRUE);
        send(exchange, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"expires_in\":" + EXPIRES_IN + ",\"token_type\":\"Bearer\",\"id_token\":\""
                + idToken() + "\"}");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String token = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = authorization.substring(7).trim();
        } else {
            token = parseForm(exchange.getRequestURI().getRawQuery()).get("access_token");
        }
        if (!isValidAccessToken(token)) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        send(exchange, 200, "{\"email\":\"" + email + "\",\"EmailAddress\":\"" + email
                + "\",\"emails\":[{\"value\":\"" + email + "\"}]}");
    }

    private String idToken() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The id_token has the header {"alg":"none"}, an empty signature part and only the email
        // and preferred_username claims; the providers sign their id_tokens and add claims such as
        // iss, aud, sub and exp.
        String header = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8));
        String payload = encoder.encodeToString(("{\"email\":\"" + email + "\",\"preferred_username\":\""
                + email + "\"}").getBytes(StandardCharsets.UTF_8));
        return header + "." + payload + ".";
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
