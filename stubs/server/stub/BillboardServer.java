package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the billboard server and its log endpoint (the real ones can't be had), on
 * 127.0.0.1 at a free port: the badge, the reading record, the panel's page, its close image, and
 * the close events it received. A wrong client id or token gets 401.
 */
public class BillboardServer {
    /** Title to custom link, as the page lists them. */
    public final Map<String, String> announcements = new ConcurrentHashMap<>();
    public final Set<String> readDevices = ConcurrentHashMap.newKeySet();
    public final List<Map<String, String>> closeEvents = new CopyOnWriteArrayList<>();
    public final AtomicInteger badgeRequests = new AtomicInteger();
    public final AtomicInteger pageRequests = new AtomicInteger();

    private final String clientId;
    private final String clientToken;
    private final HttpServer server;

    public BillboardServer(String clientId, String clientToken) throws IOException {
        this.clientId = clientId;
        this.clientToken = clientToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String type = "application/json";
        byte[] body;
        if (path.equals("/close.png")) {
            type = "image/png";
            body = BillboardServer.class.getResourceAsStream("close.png").readAllBytes();
        } else if (path.equals("/logstores/web_tds_logs/track")) {
            closeEvents.add(query);
            body = "{}".getBytes();
        } else if (path.equals("/webapp/" + clientId)) {
            pageRequests.incrementAndGet();
            type = "text/html";
            body = page().getBytes(StandardCharsets.UTF_8);
        } else if (!clientId.equals(query.get("client_id"))
                || !clientToken.equals(exchange.getRequestHeaders().getFirst("X-Client-Token"))) {
            status = 401;
            body = "{\"error\":\"unauthorized\"}".getBytes();
        } else if (path.equals("/badge")) {
            badgeRequests.incrementAndGet();
            int redDot = announcements.isEmpty() || readDevices.contains(query.get("uid")) ? 0 : 1;
            body = ("{\"show_red_dot\":" + redDot + ",\"close_button_img\":\"" + url() + "/close.png\"}").getBytes();
        } else if (path.equals("/reading-record") && exchange.getRequestMethod().equals("POST")) {
            readDevices.add(query.get("uid"));
            body = "{}".getBytes();
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}".getBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Each announcement's link hands its custom link to the panel's bridge, window.billboard. */
    private String page() {
        StringBuilder html = new StringBuilder("<html><body><ul>");
        for (Map.Entry<String, String> announcement : announcements.entrySet()) {
            html.append("<li><a href=\"#\" onclick=\"billboard.openCustomUrl('").append(announcement.getValue())
                    .append("')\">").append(announcement.getKey()).append("</a></li>");
        }
        return html.append("</ul><button onclick=\"billboard.allRead()\">Mark all read</button></body></html>")
                .toString();
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
