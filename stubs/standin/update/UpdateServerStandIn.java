// Stand-in for the vendor's update server (the update check, /app/checkUpdate.php), an outside host: a plain loopback server.
package standin.update;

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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers the update check on 127.0.0.1 with the update description that the program's parser
 * (upgrade.UpgradeSetup's UpdateParser into upgrade.check.UpdateInfo) reads, for one offered
 * version. The check posts the form fields channel, version, manufacturer, model and
 * supportaction to .../app/checkUpdate.php. When the posted version is below the offered version
 * code the answer is a JSON object with status 100 and the fields: version_code, version_name,
 * size (bytes), content (the release notes), url (the download URL), url_eldaren (the fallback
 * download URL); otherwise it is {"status":101}: any status other than 100 (an update) and 103
 * (an unusable answer) means there is none.
 */
public class UpdateServerStandIn {
    private static final int STATUS_UPDATE = 100;
    private static final int STATUS_NO_UPDATE = 101;

    private final int versionCode;
    private final String versionName;
    private final long size;
    private final String notes;
    private final String apkPath;
    private byte[] apk;
    private HttpServer server;

    /**
     * apkPath is the path of the offered package on this server, e.g. "/app/update.apk"; the
     * description names it as both the download and the fallback URL.
     */
    public UpdateServerStandIn(int versionCode, String versionName, long size, String notes, String apkPath) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
        this.notes = notes;
        this.apkPath = apkPath;
    }

    /** The package served (GET) at apkPath; without one that path answers 404. */
    public void setApk(byte[] apk) {
        this.apk = apk;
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

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals(apkPath) && apk != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/app/checkUpdate.php")) {
            send(exchange, 404, "{\"status\":404}");
            return;
        }
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        int clientVersion;
        try {
            clientVersion = Integer.parseInt(form.get("version"));
        } catch (NumberFormatException e) {
            send(exchange, 400, "{\"status\":400}");
            return;
        }
        if (clientVersion >= versionCode) {
            send(exchange, 200, "{\"status\":" + STATUS_NO_UPDATE + "}");
            return;
        }
        String apkUrl = getBaseUrl() + apkPath;
        send(exchange, 200, "{\"status\":" + STATUS_UPDATE + ",\"version_code\":" + versionCode
                + ",\"version_name\":\"" + versionName + "\",\"size\":" + size
                + ",\"content\":\"" + notes + "\",\"url\":\"" + apkUrl + "\",\"url_eldaren\":\""
                + apkUrl + "\"}");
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
}
