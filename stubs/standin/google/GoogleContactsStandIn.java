// Stand-in for Google's contacts API (GData feeds under https://www.google.com/m8/feeds), an outside host: a plain loopback server.
package standin.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves the contacts and groups feeds of one account on 127.0.0.1, in the Atom/GData form that
 * the program's feed parser reads (google/contacts/GoogleContactsXmlParser):
 * <ul>
 * <li>GET .../contacts/default/full: the contacts the test added, each a member of My Contacts;</li>
 * <li>GET .../groups/default/full: the My Contacts system group.</li>
 * </ul>
 * Both need the account's access token as the access_token parameter (401 otherwise) and page
 * with start-index (from 1) and max-results; updated-min leaves out entries updated earlier.
 * Batch uploads are not served (404).
 */
public class GoogleContactsStandIn {
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String GD = "http://schemas.google.com/g/2005";
    private static final String GCONTACT = "http://schemas.google.com/contact/2008";
    private static final String OPENSEARCH = "http://a9.com/-/spec/opensearch/1.1/";

    private final String email;
    private final java.util.function.Predicate<String> tokenCheck;
    private final String user;
    private final List<String[]> contacts = new ArrayList<String[]>();
    private HttpServer server;

    /**
     * Answers requests that carry accessToken, for the account email.
     */
    public GoogleContactsStandIn(String email, String accessToken) throws IOException {
        this(email, accessToken::equals);
    }

    /**
     * Answers requests whose token passes tokenCheck (e.g. the tokens an OAuth server issued).
     */
    public GoogleContactsStandIn(String email, java.util.function.Predicate<String> tokenCheck) throws IOException {
        this.email = email;
        this.tokenCheck = tokenCheck;
        this.user = URLEncoder.encode(email, "UTF-8");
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
     * Adds a contact, updated now, in My Contacts; returns its entry id (a feed URL ending in the
     * contact's id).
     */
    public synchronized String addContact(String givenName, String familyName, String address, String phone) {
        String id = base("contacts") + Integer.toHexString(0x1000 + contacts.size());
        contacts.add(new String[]{id, format(System.currentTimeMillis()), givenName, familyName, address, phone});
        return id;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Only the user default in the path is matched. Google's feeds also take the account's
        // address in place of default.
        boolean contactsFeed = path.endsWith("/m8/feeds/contacts/default/full");
        boolean groupsFeed = path.endsWith("/m8/feeds/groups/default/full");
        if (!"GET".equals(exchange.getRequestMethod()) || !contactsFeed && !groupsFeed) {
            send(exchange, 404, "<errors/>");
            return;
        }
        // The token is read only from the access_token parameter. Google's feeds also take it in
        // an Authorization: Bearer header, which this stub ignores, answering 401.
        if (!tokenCheck.test(query.get("access_token"))) {
            send(exchange, 401, "<errors><error><code>authError</code></error></errors>");
            return;
        }
        List<String> entries = new ArrayList<String>();
        synchronized (this) {
            if (contactsFeed) {
                long min = query.containsKey("updated-min") ? parse(query.get("updated-min")) : 0;
                for (String[] c : contacts) {
                    if (parse(c[1]) >= min) {
                        entries.add(contactEntry(c));
                    }
                }
            } else {
                // The groups feed holds only My Contacts. Google's also lists the other system
                // groups (Friends, Family, Coworkers) and the account's own groups.
                entries.add(myContactsEntry());
            }
        }
        // Other query parameters such as q, orderby or showdeleted are ignored here, though
        // Google's feeds honour them.
        int start = query.containsKey("start-index") ? Integer.parseInt(query.get("start-index")) : 1;
        int max = query.containsKey("max-results") ? Integer.parseInt(query.get("max-results")) : 25;
        StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>");
        feed.append("<feed xmlns='").append(ATOM).append("' xmlns:openSearch='").append(OPENSEARCH)
                .append("' xmlns:gContact='").append(GCONTACT).append("' xmlns:gd='").append(GD)
                .append("' gd:etag='W/&quot;feed&quot;'>");
        feed.append("<id>").append(escape(email)).append("</id>");
        feed.append("<updated>").append(format(System.currentTimeMillis())).append("</updated>");
        feed.append("<title>").append(contactsFeed ? "Contacts" : "Groups").append("</title>");
        feed.append("<author><name>").append(escape(email)).append("</name><email>").append(escape(email))
                .append("</email></author>");
        feed.append("<openSearch:totalResults>").append(entries.size()).append("</openSearch:totalResults>");
        feed.append("<openSearch:startIndex>").append(start).append("</openSearch:startIndex>");
        feed.append("<openSearch:itemsPerPage>").append(max).append("</openSearch:itemsPerPage>");
        for (int i = start - 1; i >= 0 && i < entries.size() && i < start - 1 + max; i++) {
            feed.append(entries.get(i));
        }
        feed.append("</feed>");
        send(exchange, 200, feed.toString());
    }

    private String myContactsEntry() {
        String id = base("groups") + "6";
        return "<entry gd:etag='&quot;group6&quot;'><id>" + id + "</id><updated>" + format(0)
                + "</updated><title>System Group: My Contacts</title><content>System Group: My Contacts</content>"
                + "<link rel='edit' type='application/atom+xml' href='" + id.replace("/base/", "/full/") + "'/>"
                + "<gContact:systemGroup id='Contacts'/></entry>";
    }

    private String contactEntry(String[] c) {
        String id = c[0];
        String name = escape(c[2] + " " + c[3]);
        return "<entry gd:etag='&quot;" + Integer.toHexString(id.hashCode()) + "&quot;'><id>" + id + "</id>"
                + "<updated>" + c[1] + "</updated><title>" + name + "</title>"
                + "<link rel='edit' type='application/atom+xml' href='" + id.replace("/base/", "/full/") + "'/>"
                + "<gd:name><gd:fullName>" + name + "</gd:fullName><gd:givenName>" + escape(c[2])
                + "</gd:givenName><gd:familyName>" + escape(c[3]) + "</gd:familyName></gd:name>"
                + "<gd:email rel='" + GD + "#home' address='" + escape(c[4]) + "' primary='true'/>"
                + "<gd:phoneNumber rel='" + GD + "#mobile'>" + escape(c[5]) + "</gd:phoneNumber>"
                + "<gContact:groupMembershipInfo deleted='false' href='" + base("groups") + "6'/>"
                + "</entry>";
    }

    /** The feed's URL that entry ids start with, as Google's ids do. */
    private String base(String feed) {
        return "http://www.google.com/m8/feeds/" + feed + "/" + user + "/base/";
    }

    private static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(millis);
    }

    /** The feeds' times, with or without milliseconds (updated-min has none). */
    private static long parse(String time) {
        SimpleDateFormat f = new SimpleDateFormat(time.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
                : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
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
