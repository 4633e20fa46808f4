package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the devices server, GET https://devices.example/api/devices/0?wwid_token=<token>
 * (CardManageActivity's mirror card), on this machine only, through the shared PortListener (443).
 * It keeps the account tokens that have a bound mirror device (device 0): for those it answers 200
 * with the device, for other tokens 404; other paths get 404. It counts the requests it gets.
 */
public class DevicesServerStandIn {

    public static final String HOST = "devices.example";
    static final String PATH = "/api/devices/0";

    private final Set<String> boundTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();

    public DevicesServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /** Binds a mirror device to the account of this token. */
    public void bindMirror(String wwidToken) {
        boundTokens.add(wwidToken);
    }

    /** The requests answered so far. */
    public int requests() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("wwid_token=") ? query.substring("wwid_token=".length()) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())
                || token == null || !boundTokens.contains(token)) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                ("{\"id\":0,\"wwid_token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
