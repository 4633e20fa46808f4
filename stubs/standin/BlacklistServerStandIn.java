package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the notification blacklist server, GET
 * http://heartbeat.example/api/config/mobile/extra/watch_notification
 * (NotificationDataSetting.BLACK_LIST_URL), on this machine only, through the shared PortListener
 * (80). It answers {"blacklist":[...]} from the package names a test gives it; a test can make it
 * answer a body that is not JSON. It counts the requests it gets.
 */
public class BlacklistServerStandIn {

    public static final String HOST = "heartbeat.example";
    public static final String PATH = "/api/config/mobile/extra/watch_notification";

    private volatile String body = "{\"blacklist\":[]}";
    private volatile int requests;

    public BlacklistServerStandIn start() throws IOException {
        PortListener.register(HOST, 80, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 80);
    }

    /** Serves these package names as the blacklist. */
    public void serve(String... packageNames) {
        JSONObject reply = new JSONObject();
        reply.put("blacklist", new JSONArray(Arrays.<Object>asList((Object[]) packageNames)));
        body = reply.toJSONString();
    }

    /** Answers body as it is, with status 200. */
    public void serveRaw(String body) {
        this.body = body;
    }

    public int requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        requests++;
        PortListener.send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
