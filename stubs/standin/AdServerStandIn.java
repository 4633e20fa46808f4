package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the ad server (https://ads.example and https://ads-intl.example, port 443, through
 * the shared PortListener), on this machine only: POST /api/companion/banner and
 * POST /api/companion/pop answer the JSON arrays it holds ("[]" unless a test gives items), and a
 * GET of any other path answers a small placeholder PNG image (the ads' image URLs). It keeps each
 * request as "METHOD host path" and each POST body, for the tests to read.
 */
public class AdServerStandIn {
    public static final String HOST = "ads.example";
    public static final String INTL_HOST = "ads-intl.example";
    /** A 1x1 PNG. */
    private static final byte[] IMAGE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
    private volatile String banners = "[]";
    private volatile String pops = "[]";

    public AdServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        PortListener.register(INTL_HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
        PortListener.unregister(INTL_HOST, 443);
    }

    /** The banner answer, a JSON array. */
    public void setBanners(String json) {
        banners = json;
    }

    /** The pop answer, a JSON array. */
    public void setPops(String json) {
        pops = json;
    }

    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public List<String> bodies() {
        return new ArrayList<>(bodies);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        if ("POST".equals(method)) {
            bodies.add(new String(PortListener.readBody(exchange), StandardCharsets.UTF_8));
        }
        requests.add(method + " " + host + " " + path);
        if ("POST".equals(method) && "/api/companion/banner".equals(path)) {
            PortListener.send(exchange, 200, "application/json", banners.getBytes(StandardCharsets.UTF_8));
        } else if ("POST".equals(method) && "/api/companion/pop".equals(path)) {
            PortListener.send(exchange, 200, "application/json", pops.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            PortListener.send(exchange, 200, "image/png", IMAGE);
        } else {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
