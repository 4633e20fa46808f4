package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the fitness REST server, https://fitness.example/v1/users/me/... (written into
 * HealthDataSync), on this machine only, through the shared PortListener (443). Every request
 * needs a Token header (else 401); a token is one user. It serves:
 * POST data_sources (a new data_source_name, err_code 0);
 * PATCH data_sources/NAME/data_sets (keeps the body's data_set points for the token, one point per
 * data type and start time, err_code 0);
 * GET data_sources/NAME/data_sets/START-END (the token's points whose start lies in the window,
 * as data_set; every source of the user is read, as the merged "derived:" source is).
 * A test can make one method answer a given status and body instead. It keeps each request.
 */
public class FitnessServerStandIn {

    public static final String HOST = "fitness.example";
    private static final String BASE = "/v1/users/me/data_sources";
    private static final Pattern DATA_SETS = Pattern.compile(BASE + "/([^/]+)/data_sets");
    private static final Pattern WINDOW = Pattern.compile(BASE + "/([^/]+)/data_sets/(\\d+)-(\\d+)");

    /**
     * One request as it came: method, path, Token header and body.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final String token;
        public final String body;

        Request(String method, String path, String token, String body) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
        }
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, TreeMap<String, JSONObject>> points = new ConcurrentHashMap<>();
    private final Map<String, Object[]> overrides = new ConcurrentHashMap<>();
    private final AtomicInteger sources = new AtomicInteger();

    public FitnessServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    public List<Request> requests() {
        return requests;
    }

    /**
     * The points kept for token, ordered by start time and data type.
     */
    public List<JSONObject> points(String token) {
        TreeMap<String, JSONObject> stored = points.get(token);
        return stored == null ? new ArrayList<JSONObject>() : new ArrayList<>(stored.values());
    }

    /**
     * Keeps a point for token, as a PATCH would.
     */
    public void addPoint(String token, String dataType, long startMillis, long endMillis, int value) {
        JSONObject point = new JSONObject();
        point.put("data_type", dataType);
        point.put("start_time_millis", startMillis);
        point.put("end_time_millis", endMillis);
        point.put("int_val", value);
        keep(token, point);
    }

    /**
     * Answers every request of method (GET, POST, PATCH) with status and body until cleared with
     * a null body.
     */
    public void answer(String method, int status, String body) {
        if (body == null) {
            overrides.remove(method);
        } else {
            overrides.put(method, new Object[]{status, body});
        }
    }

    private synchronized void keep(String token, JSONObject point) {
        TreeMap<String, JSONObject> stored = points.get(token);
        if (stored == null) {
            stored = new TreeMap<>();
            points.put(token, stored);
        }
        String key = String.format("%020d/%s", point.getLongValue("start_time_millis"), point.getString("data_type"));
        stored.put(key, point);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String token = exchange.getRequestHeaders().getFirst("Token");
        String body = new String(PortListener.readBody(exchange), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, token, body));
        if (token == null || token.isEmpty()) {
            reply(exchange, 401, error(401001, "no token"));
            return;
        }
        Object[] override = overrides.get(method);
        if (override != null) {
            PortListener.send(exchange, (Integer) override[0], "application/json; charset=utf-8",
                    ((String) override[1]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher window = WINDOW.matcher(path);
        Matcher dataSets = DATA_SETS.matcher(path);
        if ("POST".equals(method) && BASE.equals(path)) {
            JSONObject reply = ok();
            JSONObject application = JSON.parseObject(body).getJSONObject("application");
            String app = application == null ? "unknown" : application.getString("package_name");
            reply.put("data_source_name", "raw:" + app + ":" + sources.incrementAndGet());
            reply(exchange, 200, reply);
        } else if ("PATCH".equals(method) && dataSets.matches()) {
            JSONObject dataSet = JSON.parseObject(body).getJSONObject("data_set");
            JSONArray list = dataSet == null ? null : dataSet.getJSONArray("points");
            if (list == null) {
                reply(exchange, 400, error(400001, "no data_set points"));
                return;
            }
            for (int i = 0; i < list.size(); i++) {
                keep(token, list.getJSONObject(i));
            }
            reply(exchange, 200, ok());
        } else if ("GET".equals(method) && window.matches()) {
            long start = Long.parseLong(window.group(2));
            long end = Long.parseLong(window.group(3));
            JSONArray found = new JSONArray();
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (JSONObject point : points(token)) {
                long pointStart = point.getLongValue("start_time_millis");
                if (pointStart >= start && pointStart <= end) {
                    found.add(point);
                    min = Math.min(min, pointStart);
                    max = Math.max(max, point.getLongValue("end_time_millis"));
                }
            }
            JSONObject dataSet = new JSONObject();
            dataSet.put("data_source_name", window.group(1));
            dataSet.put("min_start_time_ms", found.isEmpty() ? start : min);
            dataSet.put("max_end_time_ms", found.isEmpty() ? end : max);
            dataSet.put("points", found);
            JSONObject reply = ok();
            reply.put("data_set", dataSet);
            reply(exchange, 200, reply);
        } else {
            reply(exchange, 404, error(404001, "not found"));
        }
    }

    private static JSONObject ok() {
        JSONObject reply = new JSONObject();
        reply.put("status", "ok");
        reply.put("err_code", 0);
        return reply;
    }

    private static JSONObject error(int code, String status) {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("err_code", code);
        return reply;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        PortListener.send(exchange, status, "application/json; charset=utf-8",
                body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
