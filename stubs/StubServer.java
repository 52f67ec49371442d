/*
 * Stand-in for the remote services the app calls, which can't be had here: the config feed,
 * the IP address service, the speed-test servers the feed lists, the result service, the
 * throttling service, and the EULA service and page. One small HTTP server on 127.0.0.1 that
 * computes each answer from the request, its own state and its data file (stub-data.properties).
 *
 * Run alone: java stubs/StubServer.java [port] [data file]   (port 80 by default)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    /** Size of the download file, random2000x2000.jpg. */
    private static final int DOWNLOAD_SIZE = 4 * 1024 * 1024;

    private final Map<String, String> data;
    private final HttpServer server;
    private final byte[] downloadBody = new byte[DOWNLOAD_SIZE];
    private final List<Map<String, String>> results = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> eulaAccepted = Collections.synchronizedSet(new HashSet<>());
    /** Per server id, the times (ms) at which the tests the throttling service let through end. */
    private final Map<String, List<Long>> reservations = new HashMap<>();

    public StubServer(int port, Map<String, String> data) throws IOException {
        this.data = data;
        new Random().nextBytes(downloadBody);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** The data file as a map. */
    public static Map<String, String> loadData(String file) throws IOException {
        java.util.Properties properties = new java.util.Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The results posted to the result service, in order; a result's id is 1000 + its index. */
    public List<Map<String, String>> getResults() {
        return results;
    }

    /** Clears what clients have done: results, acceptances and throttling reservations. */
    public void reset() {
        results.clear();
        eulaAccepted.clear();
        synchronized (reservations) {
            reservations.clear();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
            if (path.equals("/mobile-config.php")) {
                send(exchange, 200, "text/xml", configFeed(caller, query(exchange.getRequestURI().getRawQuery())));
            } else if (path.equals("/api/ipaddress.php")) {
                send(exchange, 200, "text/plain", String.format("ip_address=%s&lat=%s&lon=%s&isp=%s", caller,
                        data.get("client.lat"), data.get("client.lon"), URLEncoder.encode(data.get("client.isp"), "UTF-8")));
            } else if (path.equals("/xspotter/speedtest/spFileStd.jsp") && method.equals("POST")) {
                Map<String, String> result = query(readBody(exchange));
                int id;
                synchronized (results) {
                    results.add(result);
                    id = 1000 + results.size() - 1;
                }
                send(exchange, 200, "text/plain", Integer.toString(id));
            } else if (path.equals("/api/throttle.php") && method.equals("POST")) {
                send(exchange, 200, "text/plain", "delay=" + throttleDelay(query(readBody(exchange))));
            } else if (path.startsWith("/speedtest/eula/accept/lan=")) {
                eula(exchange, method, caller + "/" + path.substring(path.indexOf('=') + 1));
            } else if (path.startsWith("/speedtest/eula/lan=")) {
                String language = path.substring(path.indexOf('=') + 1);
                send(exchange, 200, "text/html", "<html><body><h1>Terms and conditions (" + language
                        + ")</h1><p>Speed tests send their results to the result service.</p></body></html>");
            } else if (path.startsWith("/speedtest/")) {
                speedTestServer(exchange, path, method);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            // the client went away; nothing to answer
        } finally {
            exchange.close();
        }
    }

    /**
     * The config feed: the caller, the engine settings, and the servers nearest first to the
     * query's lat and lon, or to the caller's place from the data file when the query has none.
     */
    private String configFeed(String caller, Map<String, String> query) {
        List<String> ids = new ArrayList<>(List.of(data.get("servers").split(",")));
        boolean located = query.containsKey("lat") && query.containsKey("lon");
        double lat = Double.parseDouble(located ? query.get("lat") : data.get("client.lat"));
        double lon = Double.parseDouble(located ? query.get("lon") : data.get("client.lon"));
        ids.sort((a, b) -> Double.compare(distance(a, lat, lon), distance(b, lat, lon)));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<settings>\n");
        xml.append(String.format("<client ip=\"%s\" lat=\"%s\" lon=\"%s\" usemiles=\"%s\" version=\"%s\" pp=\"%s\"/>\n", caller,
                data.get("client.lat"), data.get("client.lon"), data.get("client.usemiles"), data.get("client.version"), data.get("client.pp")));
        xml.append(String.format("<config downloadThreadCount=\"%s\" uploadThreadCount=\"%s\" pingClosestCount=\"%s\" pingClosestSampleCount=\"%s\"/>\n",
                data.get("config.downloadThreadCount"), data.get("config.uploadThreadCount"),
                data.get("config.pingClosestCount"), data.get("config.pingClosestSampleCount")));
        xml.append("<servers>\n");
        for (String id : ids) {
            String url = "http://" + data.get("server.host") + "/speedtest/" + id + "/upload.php";
            String name = data.get("server." + id + ".name");
            String sponsor = data.get("server." + id + ".sponsor");
            xml.append(String.format("<server id=\"%s\" url=\"%s\" lat=\"%s\" lon=\"%s\" name=\"%s\" sponsor=\"%s\""
                    + " customer_server_id=\"%s\" server_url=\"%s\" server_name=\"%s\" sponsor_name=\"%s\"/>\n",
                    id, url, data.get("server." + id + ".lat"), data.get("server." + id + ".lon"), name, sponsor, id, url, name, sponsor));
        }
        return xml.append("</servers>\n</settings>\n").toString();
    }

    /** Degrees apart, which orders servers as distance does. */
    private double distance(String id, double lat, double lon) {
        return Math.hypot(Double.parseDouble(data.get("server." + id + ".lat")) - lat, Double.parseDouble(data.get("server." + id + ".lon")) - lon);
    }

    /**
     * Seconds to wait before a test on the posted serverid: 0 while the server's running
     * reservations are under the posted testlimit (or none is posted), else until enough of them
     * end; -1 (refused) for a testlimit of 0. A test let through, now or after its wait, reserves
     * the server for the posted testlength seconds.
     */
    private int throttleDelay(Map<String, String> form) {
        String limitText = form.get("testlimit");
        int limit = (limitText != null) ? Integer.parseInt(limitText) : Integer.MAX_VALUE;
        if (limit <= 0) {
            return -1;
        }
        long now = System.currentTimeMillis();
        synchronized (reservations) {
            List<Long> ends = reservations.computeIfAbsent(form.getOrDefault("serverid", ""), id -> new ArrayList<>());
            ends.removeIf(end -> end <= now);
            Collections.sort(ends);
            // The wait lasts until all but limit - 1 of the reservations have ended.
            int delay = (ends.size() < limit) ? 0 : (int) ((ends.get(ends.size() - limit) - now + 999) / 1000);
            ends.add(now + (delay + Long.parseLong(form.getOrDefault("testlength", "0"))) * 1000);
            return delay;
        }
    }

    private void eula(HttpExchange exchange, String method, String key) throws IOException {
        switch (method) {
            case "PUT":
                if (eulaAccepted.add(key)) {
                    send(exchange, 201, "text/plain", "created");
                } else {
                    send(exchange, 200, "text/plain", "unchanged");
                }
                break;
            case "DELETE":
                if (eulaAccepted.remove(key)) {
                    send(exchange, 202, "text/plain", "revoked");
                } else {
                    send(exchange, 404, "text/plain", "none");
                }
                break;
            default:
                // A refusal must not contain the word the app looks for.
                if (eulaAccepted.contains(key)) {
                    send(exchange, 200, "text/plain", "eula=accepted");
                } else {
                    send(exchange, 404, "text/plain", "eula=none");
                }
        }
    }

    /** /speedtest/ID/latency.txt, /speedtest/ID/random2000x2000.jpg and the upload URL /speedtest/ID/upload.php. */
    private void speedTestServer(HttpExchange exchange, String path, String method) throws IOException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !List.of(data.get("servers").split(",")).contains(parts[2])) {
            send(exchange, 404, "text/plain", "no such server");
        } else if (parts[3].equals("latency.txt")) {
            send(exchange, 200, "text/plain", "test=" + parts[2]);
        } else if (parts[3].equals("random2000x2000.jpg")) {
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, downloadBody.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(downloadBody);
            }
        } else if (parts[3].equals("upload.php") && method.equals("POST")) {
            long size = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    size += n;
                }
            } catch (IOException e) {
                // the uploader stops when its time is up; what arrived counts
            }
            send(exchange, 200, "text/plain", "size=" + size);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String file = args.length > 1 ? args[1] : "stubs/stub-data.properties";
        new StubServer(port, loadData(file)).start();
        System.out.println("Stub server on 127.0.0.1:" + port);
    }
}
