package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the log server, on this machine only, through the shared PortListener:
 * - http://heartbeat.logs.example/log/realtime (80): a POST whose body is the JSON {topic, value}
 *   (gzip-compressed when Content-Encoding is gzip); value holds log lines, one a line. Each line
 *   is kept under its topic. Answers 200; a body it cannot read gets 400.
 * - https://heartbeat.example/query, https://dev.heartbeat.example/query and
 *   https://heartbeat.watchmaker.example/query (443): a POST of raw text lines
 *   (PhoneDispatchStrategy, LogUploader.sendLog) or of a file (LogUploader.uploadFile, type=file
 *   and filename in the query), with its parameters in the query string; each request is kept with
 *   its parameters and body. Answers 200.
 * - https://feedbackhub.watchmaker.example/rest/feedbacks (443): a POST of a feedback zip
 *   (LogUploader.uploadFeedback); each zip is kept. Answers 200, or the code a test sets.
 * Other paths get 404.
 */
public class LogServerStandIn {

    public static final String REALTIME_HOST = "heartbeat.logs.example";
    public static final String[] QUERY_HOSTS = {"heartbeat.example", "dev.heartbeat.example",
            "heartbeat.watchmaker.example"};
    public static final String FEEDBACK_HOST = "feedbackhub.watchmaker.example";

    private final Map<String, List<String>> topics = new ConcurrentHashMap<>();
    private final List<Query> queries = new CopyOnWriteArrayList<>();
    private final List<String> encodings = new CopyOnWriteArrayList<>();
    private final List<byte[]> feedbacks = new CopyOnWriteArrayList<>();
    private volatile int feedbackCode = 200;

    /** One POST on /query: its query parameters and its body. */
    public static class Query {
        public final Map<String, String> params;
        public final byte[] body;

        Query(Map<String, String> params, byte[] body) {
            this.params = params;
            this.body = body;
        }

        public List<String> lines() {
            String text = new String(body, StandardCharsets.UTF_8);
            return text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\n"));
        }
    }

    public LogServerStandIn start() throws IOException {
        startRealtime();
        return startSecure();
    }

    /** Serves only the realtime log upload (80), for tests of tracked events. */
    public LogServerStandIn startRealtime() throws IOException {
        PortListener.register(REALTIME_HOST, 80, this::handle);
        return this;
    }

    /** Serves only the query and feedback hosts (443). */
    public LogServerStandIn startSecure() throws IOException {
        for (String host : QUERY_HOSTS) {
            PortListener.register(host, 443, this::handle);
        }
        PortListener.register(FEEDBACK_HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(REALTIME_HOST, 80);
        for (String host : QUERY_HOSTS) {
            PortListener.unregister(host, 443);
        }
        PortListener.unregister(FEEDBACK_HOST, 443);
    }

    /** The status answered to feedback posts (200 unless set). */
    public void answerFeedback(int code) {
        feedbackCode = code;
    }

    /** The feedback zips received, in order (also those answered with another status). */
    public List<byte[]> feedbacks() {
        return feedbacks;
    }

    /** The lines received under topic, in order of arrival. */
    public List<String> lines(String topic) {
        List<String> lines = topics.get(topic);
        return lines == null ? Collections.<String>emptyList() : new ArrayList<>(lines);
    }

    /** The Content-Encoding of each realtime POST, in order. */
    public List<String> encodings() {
        return encodings;
    }

    /** Every /query POST, in order. */
    public List<Query> queries() {
        return queries;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            PortListener.send(exchange, 405, "text/plain", new byte[0]);
        } else if ("/log/realtime".equals(path)) {
            realtime(exchange);
        } else if ("/rest/feedbacks".equals(path)) {
            feedbacks.add(PortListener.readBody(exchange));
            PortListener.send(exchange, feedbackCode, "text/plain", new byte[0]);
        } else if ("/query".equals(path)) {
            queries.add(new Query(params(exchange.getRequestURI().getRawQuery()), PortListener.readBody(exchange)));
            PortListener.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void realtime(HttpExchange exchange) throws IOException {
        byte[] body = PortListener.readBody(exchange);
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        JSONObject json;
        try {
            if ("gzip".equalsIgnoreCase(encoding)) {
                body = gunzip(body);
            }
            json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            json = null;
        }
        if (json == null || json.getString("topic") == null || json.getString("value") == null) {
            PortListener.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        encodings.add(String.valueOf(encoding));
        List<String> lines = topics.computeIfAbsent(json.getString("topic"), t -> new CopyOnWriteArrayList<>());
        for (String line : json.getString("value").split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        PortListener.send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] gunzip(byte[] body) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
