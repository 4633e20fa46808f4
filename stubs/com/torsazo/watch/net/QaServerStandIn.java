package com.torsazo.watch.net;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.PortListener;

/**
 * Stands in for the QA search server (POST https://{ServerConfig.HOST}/search/qa/, HOST api.example)
 * and the recommend server (GET http://heartbeat.vendor.example/api/config/mobile/extra/rom_suggestion),
 * on this machine only, through the shared PortListener (443 and 80). The search reads a QaRequest or
 * a onebox query ({query, task, msg_id}) and searches a small topic table by task and keyword; it
 * echoes msg_id (or makes one), query and task, with status "success" and the matching entries under
 * content.data, or "empty". The recommend path answers the table's sample queries. Bodies are
 * gzip-encoded when the request accepts gzip.
 */
public class QaServerStandIn {
    /** ServerConfig.HOST's value for this server. */
    public static final String HOST = "api.example";
    public static final String RECOMMEND_HOST = "heartbeat.vendor.example";

    /** task, keyword, sample query, item type, item text. */
    private static final String[][] TABLE = {
            {"public.weather", "weather", "weather today", "weather", "Sunny, 24 to 31 degrees"},
            {"public.weather", "rain", "will it rain tomorrow", "weather", "Light rain after 3 pm"},
            {"help", "battery", "how to save battery", "content", "Turn off always-on display to save battery"},
            {"help", "alarm", "how to set an alarm", "content", "Open Alarm and tap + to add an alarm"},
            {"public.stock", "stock", "stock price", "details", "Index 3051.2, up 0.4%"},
    };

    public QaServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        PortListener.register(RECOMMEND_HOST, 80, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
        PortListener.unregister(RECOMMEND_HOST, 80);
    }

    private static JSONObject search(JSONObject request) throws JSONException {
        String query = request.optString("query", "");
        String task = request.optString("task", "");
        String msgId = request.optString("msg_id", "");
        JSONArray data = new JSONArray();
        for (String[] row : TABLE) {
            boolean taskMatches = task.isEmpty() || task.equals(row[0]);
            if (taskMatches && query.toLowerCase().contains(row[1])) {
                data.put(new JSONObject().put("type", row[3])
                        .put("params", new JSONObject().put("text", row[4]).put("keyword", row[1])));
            }
        }
        JSONObject content = new JSONObject()
                .put("msg_id", msgId.isEmpty() ? UUID.randomUUID().toString() : msgId)
                .put("query", query).put("task", task).put("data", data);
        return new JSONObject().put("status", data.length() > 0 ? "success" : "empty")
                .put("content", content)
                .put("errorMsg", new JSONObject().put("code", "").put("desc", "").put("exception", ""));
    }

    private static JSONObject suggestions() throws JSONException {
        JSONArray queries = new JSONArray();
        for (String[] row : TABLE) {
            queries.put(row[2]);
        }
        return new JSONObject().put("status", "success").put("content", queries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/rom_suggestion")) {
                answer = suggestions();
            } else if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/search/qa")) {
                answer = search(new JSONObject(new String(PortListener.readBody(exchange), StandardCharsets.UTF_8)));
            } else {
                PortListener.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        } catch (JSONException e) {
            PortListener.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8", body);
    }
}
