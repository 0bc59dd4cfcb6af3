// Stand-in for the map services the composer's location attachment calls (Google's static map and geocoding, Baidu's static image), outside hosts: a plain loopback server.
package standin.map;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Draws no map: a static map request (/maps/api/staticmap?size=WxH, /staticimage?width=W&height=H)
 * gets a plain PNG of the asked size, a light ground with a marker dot in the middle; a size
 * missing or over 640 answers 400. Reverse geocoding (/maps/api/geocode/json?latlng=LAT,LON)
 * answers the address of the nearest place added with addPlace within about 1 km, or no result.
 */
public class MapServerStandIn {
    private final List<Object[]> places = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private ServerSocket server;

    public synchronized void addPlace(double latitude, double longitude, String address) {
        places.add(new Object[]{latitude, longitude, address});
    }

    /** The paths and queries asked so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * Listens on loopback. A plain socket server: the static map URLs carry '|' unescaped
     * (markers=color:blue|label:A|...), which the map services take as it is.
     */
    public synchronized void start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket client = listening.accept();
                    new Thread(() -> serve(client), "map stand-in").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "map stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    /** One GET request: the request line, headers up to the blank line; one answer, then close. */
    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            String target = line == null ? "/" : line.split(" ")[1];
            int q = target.indexOf('?');
            handle(socket.getOutputStream(), target, q < 0 ? target : target.substring(0, q), query(q < 0 ? null : target.substring(q + 1)));
        } catch (IOException | RuntimeException e) {
            System.out.println("map stand-in: " + e);
        }
    }

    private void handle(OutputStream out, String target, String path, Map<String, String> query) throws IOException {
        synchronized (this) {
            requests.add(target);
        }
        int width = 0;
        int height = 0;
        // Only the size is read, and scale, zoom, center and markers are ignored. So scale=2 still
        // gives exactly the asked pixels, where Google's static map returns twice as many.
        if (path.endsWith("/staticmap") && query.containsKey("size")) {
            String[] size = query.get("size").split("x");
            width = Integer.parseInt(size[0]);
            height = Integer.parseInt(size[1]);
        } else if (path.endsWith("/staticimage") && query.containsKey("width") && query.containsKey("height")) {
            width = Integer.parseInt(query.get("width"));
            height = Integer.parseInt(query.get("height"));
        } else if (path.endsWith("/geocode/json") && query.containsKey("latlng")) {
            String[] at = query.get("latlng").split(",");
            String address = nearest(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            // Only formatted_address is given. Google's results also carry address_components,
            // geometry, place_id and types, and the key parameter that Google requires is not
            // checked.
            String json = address == null ? "{\"results\":[],\"status\":\"ZERO_RESULTS\"}"
                    : "{\"results\":[{\"formatted_address\":\"" + address.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\"}],\"status\":\"OK\"}";
            send(out, target, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            return;
        } else {
            send(out, target, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (width <= 0 || height <= 0 || width > 640 || height > 640) {
            send(out, target, 400, "text/plain", "bad size".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xEEEAE0));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        int r = Math.max(2, Math.min(width, height) / 20);
        g.fillOval(width / 2 - r, height / 2 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(out, target, 200, "image/png", png.toByteArray());
    }

    private synchronized String nearest(double latitude, double longitude) {
        String found = null;
        double best = 0.01;
        for (Object[] place : places) {
            double distance = Math.hypot((double) place[0] - latitude, (double) place[1] - longitude);
            if (distance <= best) {
                best = distance;
                found = (String) place[2];
            }
        }
        return found;
    }

    private static void send(OutputStream out, String target, int status, String type, byte[] body) throws IOException {
        System.out.println("map stand-in: " + target + " -> " + status + " " + type + ", " + body.length + " bytes");
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
