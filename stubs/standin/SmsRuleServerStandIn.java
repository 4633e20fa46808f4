package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the SMS routing-rule server, POST https://sms-rules.example/api/sms/rules/sync
 * (SyncSmsRuleJob.SYNC_URL), on this machine only, through the shared PortListener (443). It reads
 * {version, user_id} and answers {version, user_id, content: [{rule_id, number, msg, timestamp}]}
 * from the version and rules a test gives it, leaving content out when the request's version is
 * its own. A test can make it answer a body that is not JSON. It keeps each request body it gets.
 */
public class SmsRuleServerStandIn {

    public static final String HOST = "sms-rules.example";
    public static final String PATH = "/api/sms/rules/sync";

    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private volatile String version;
    private volatile JSONArray rules = new JSONArray();
    private volatile String rawBody;

    public SmsRuleServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /**
     * Serves version with rules, each {rule_id, number regex, msg regex}.
     */
    public void serve(String version, String[]... rules) {
        JSONArray content = new JSONArray();
        for (String[] rule : rules) {
            JSONObject route = new JSONObject();
            route.put("rule_id", rule[0]);
            route.put("number", rule[1]);
            route.put("msg", rule[2]);
            route.put("timestamp", System.currentTimeMillis());
            content.add(route);
        }
        this.version = version;
        this.rules = content;
        this.rawBody = null;
    }

    /**
     * Answers body as it is, with status 200.
     */
    public void serveRaw(String body) {
        this.rawBody = body;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject request = JSON.parseObject(new String(PortListener.readBody(exchange), StandardCharsets.UTF_8));
        requests.add(request);
        String body = rawBody;
        if (body == null) {
            JSONObject reply = new JSONObject();
            reply.put("version", version);
            reply.put("user_id", request.getString("user_id"));
            if (version == null || !version.equals(request.getString("version"))) {
                reply.put("content", rules);
            }
            body = reply.toJSONString();
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
