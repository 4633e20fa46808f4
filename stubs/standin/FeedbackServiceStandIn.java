package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the user-feedback service of smart push, https://userfeedback.example/ (on 443
 * through the shared listener): a small in-memory replacement. It keeps each user's four statuses
 * (total, weather, schedule, movie; on until changed). POST /query_feedback {user_id} answers them;
 * POST /feedback {user_id, data: [{business_type, user_feedback_status}]} stores the items sent and
 * answers them, each with response_status true (false for a type it does not keep). A test can
 * make one path answer a given status and body instead. It keeps each request.
 */
public class FeedbackServiceStandIn {

    public static final String HOST = "userfeedback.example";
    private static final String[] TYPES = {"total", "weather", "schedule", "movie"};

    /**
     * One request as it arrived: its path and JSON body.
     */
    public static class Request {
        public final String path;
        public final JSONObject body;

        Request(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private final Map<String, Map<String, Boolean>> statuses = new HashMap<>();
    private final Map<String, Object[]> overrides = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();

    public FeedbackServiceStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized boolean status(String userId, String type) {
        return of(userId).get(type);
    }

    public synchronized void setStatus(String userId, String type, boolean on) {
        of(userId).put(type, on);
    }

    /**
     * Answers every request on path with status and body until cleared with a null body.
     */
    public synchronized void answer(String path, int status, String body) {
        if (body == null) {
            overrides.remove(path);
        } else {
            overrides.put(path, new Object[]{status, body});
        }
    }

    private Map<String, Boolean> of(String userId) {
        Map<String, Boolean> user = statuses.get(userId);
        if (user == null) {
            user = new LinkedHashMap<>();
            for (String type : TYPES) {
                user.put(type, true);
            }
            statuses.put(userId, user);
        }
        return user;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] raw = PortListener.readBody(exchange);
        JSONObject body = raw.length == 0 ? new JSONObject() : JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
        requests.add(new Request(path, body));
        Object[] override = overrides.get(path);
        if (override != null) {
            PortListener.send(exchange, (Integer) override[0], "application/json; charset=utf-8",
                    ((String) override[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !("/query_feedback".equals(path) || "/feedback".equals(path))) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String userId = body.getString("user_id");
        JSONObject reply = new JSONObject();
        if (userId == null) {
            reply.put("status", "error");
            reply.put("err_msg", "No user_id");
        } else {
            Map<String, Boolean> user = of(userId);
            JSONArray data = new JSONArray();
            if ("/feedback".equals(path)) {
                JSONArray items = body.getJSONArray("data");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String type = item.getString("business_type");
                    boolean known = user.containsKey(type);
                    if (known) {
                        user.put(type, item.getBooleanValue("user_feedback_status"));
                    }
                    data.add(entry(type, item.getBooleanValue("user_feedback_status"), known));
                }
            } else {
                for (Map.Entry<String, Boolean> e : user.entrySet()) {
                    data.add(entry(e.getKey(), e.getValue(), true));
                }
            }
            reply.put("status", "success");
            reply.put("user_id", userId);
            reply.put("data", data);
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject entry(String type, boolean on, boolean accepted) {
        JSONObject entry = new JSONObject();
        entry.put("business_type", type);
        entry.put("user_feedback_status", on);
        entry.put("response_status", accepted);
        return entry;
    }
}
