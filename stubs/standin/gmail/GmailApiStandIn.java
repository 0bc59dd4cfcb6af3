// Stand-in for Gmail's web API send endpoint (https://gmail.googleapis.com, users.messages.send), an outside host: a plain loopback server that relays to an SMTP server.
package standin.gmail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.address.Address;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Group;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.message.DefaultMessageBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Serves POST /upload/gmail/v1/users/me/messages/send?uploadType=media on 127.0.0.1: the body is
 * the raw RFC 822 message, sent with "Authorization: Bearer TOKEN" (401 unless the token passes
 * the check, e.g. the OAuth stand-in's issued tokens). The message goes on by SMTP to its To, Cc
 * and Bcc recipients (the Bcc header left out) from the account's address; the answer is
 * {"id", "threadId", "labelIds"} as Gmail gives. Without a recipient it answers 400, as Gmail
 * does; other paths 404.
 */
public class GmailApiStandIn {
    private static final String SEND_PATH = "/upload/gmail/v1/users/me/messages/send";

    private final String email;
    private final Predicate<String> tokenCheck;
    private final String smtpHost;
    private final int smtpPort;
    private long nextId = 0x18c0000000000000L;
    private HttpServer server;

    public GmailApiStandIn(String email, Predicate<String> tokenCheck, String smtpHost, int smtpPort) {
        this.email = email;
        this.tokenCheck = tokenCheck;
        this.smtpHost = smtpHost;
        this.smtpPort = smtpPort;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                dispatch(exchange);
            } finally {
                exchange.close();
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

    /** http://127.0.0.1:port, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        // Only the media-upload path and the literal user id me are served. Gmail also takes the
        // account's own address as the user id, and it accepts the metadata path
        // /gmail/v1/users/me/messages/send with a JSON body holding the base64url raw message.
        // Both of those get 404 in this stub.
        if (!"POST".equals(exchange.getRequestMethod()) || !SEND_PATH.equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, error(404, "Not Found", "NOT_FOUND"));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokenCheck.test(authorization.substring("Bearer ".length()))) {
            send(exchange, 401, error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED"));
            return;
        }
        byte[] raw = IOUtils.toByteArray(exchange.getRequestBody());
        List<String> recipients = recipients(raw);
        if (recipients.isEmpty()) {
            send(exchange, 400, error(400, "Invalid To header", "INVALID_ARGUMENT"));
            return;
        }
        try {
            relay(smtpHost, smtpPort, email, recipients, withoutBcc(new String(raw, StandardCharsets.ISO_8859_1)));
        } catch (IOException e) {
            send(exchange, 500, error(500, "Backend Error: " + e.getMessage(), "INTERNAL"));
            return;
        }
        String id;
        synchronized (this) {
            id = Long.toHexString(nextId++);
        }
        System.out.println("Gmail API stand-in: sent " + id + " to " + recipients);
        // The threadId always equals the new id here. Gmail puts a reply into the thread of the
        // message it answers, so in Gmail the two can differ.
        send(exchange, 200, "{\"id\":\"" + id + "\",\"threadId\":\"" + id + "\",\"labelIds\":[\"SENT\"]}");
    }

    /** The To, Cc and Bcc addresses of the raw RFC 822 message. */
    public static List<String> recipients(byte[] raw) throws IOException {
        Message message = new DefaultMessageBuilder().parseMessage(new ByteArrayInputStream(raw));
        List<String> recipients = new ArrayList<String>();
        addAll(recipients, message.getTo());
        addAll(recipients, message.getCc());
        addAll(recipients, message.getBcc());
        return recipients;
    }

    private static void addAll(List<String> recipients, AddressList list) {
        if (list == null) {
            return;
        }
        for (Address address : list) {
            if (address instanceof Group) {
                for (Mailbox mailbox : ((Group) address).getMailboxes()) {
                    recipients.add(mailbox.getAddress());
                }
            } else {
                recipients.add(((Mailbox) address).getAddress());
            }
        }
    }

    /** The message with its Bcc header (and the header's folded lines) left out. */
    public static String withoutBcc(String message) {
        int end = message.indexOf("\r\n\r\n");
        if (end < 0) {
            return message;
        }
        String headers = message.substring(0, end + 2).replaceAll("(?im)^Bcc:.*\\r\\n([ \\t].*\\r\\n)*", "");
        return headers + message.substring(end + 2);
    }

    /** Hands the message from the address to the SMTP server (no login), dot-stuffed. */
    public static void relay(String smtpHost, int smtpPort, String email, List<String> recipients, String message) throws IOException {
        try (Socket socket = new Socket(smtpHost, smtpPort)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.ISO_8859_1);
            expect(in, "220");
            command(in, out, "HELO gmail.standin", "250");
            command(in, out, "MAIL FROM:<" + email + ">", "250");
            for (String recipient : recipients) {
                command(in, out, "RCPT TO:<" + recipient + ">", "250");
            }
            command(in, out, "DATA", "354");
            String body = message.endsWith("\r\n") ? message : message + "\r\n";
            out.write(body.replaceAll("(?m)^\\.", ".."));
            command(in, out, ".", "250");
            command(in, out, "QUIT", "221");
        }
    }

    private static void command(BufferedReader in, Writer out, String line, String code) throws IOException {
        out.write(line + "\r\n");
        out.flush();
        expect(in, code);
    }

    private static void expect(BufferedReader in, String code) throws IOException {
        String line;
        do {
            line = in.readLine();
            if (line == null || !line.startsWith(code)) {
                throw new IOException("SMTP: " + line);
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
    }

    private static String error(int code, String message, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":\"" + message.replace("\"", "'") + "\",\"status\":\"" + status + "\"}}";
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
