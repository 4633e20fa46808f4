package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import companion.misc.OfflineRecognizer;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the speech SDK's recognition server, https://speech.vendor.example (the address
 * of the stand-in recognizers, companion.misc.Recognizer), on this machine only, through the shared
 * PortListener (443). Each client (header X-Client) has a vocabulary of contacts and apps, posted
 * by UserInfoUploader as JSON arrays to /v1/user_info?type=contacts|apps. /v1/recognize takes a
 * session's speex frames (wideband, quality 8, query "frame" bytes each) in posts numbered by
 * "seq", decodes them with javasound-speex and transcribes the audio so far with pocketsphinx
 * (OfflineRecognizer.transcribe) against a grammar of its command words (call, text and open) and
 * the client's vocabulary: {"status":"partial","text"} until "last" is true, then
 * {"status":"final","result"}: for the tasks asr and voice_input the transcript, for semantic and
 * onebox a TorsazoResponse JSON by a small rule table ("call <name>" gives public.call, "text
 * <name>" public.sms, a bare name public.name, anything else status "empty" with the query). No
 * speech gives {"status":"error","code":4}. /v1/cancel drops a session.
 */
public class RecognitionServerStandIn {

    public static final String HOST = "speech.vendor.example";

    private static final String[] COMMAND_WORDS = {"call", "text", "open"};

    private final Map<String, Map<String, List<String>>> vocabulary = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final SpeexDecoder decoder = new SpeexDecoder();
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int seq;

        Session() {
            decoder.init(1, 16000, 1, false);
        }
    }

    public RecognitionServerStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /**
     * The list of the type ("contacts" or "apps") that the client last gave, or an empty list.
     */
    public List<String> vocabulary(String client, String type) {
        Map<String, List<String>> lists = vocabulary.get(client);
        List<String> list = lists == null ? null : lists.get(type);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The number of sessions under way.
     */
    public int openSessions() {
        return sessions.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String client = exchange.getRequestHeaders().getFirst("X-Client");
        client = client == null ? "" : client;
        byte[] body = PortListener.readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            PortListener.send(exchange, 405, "text/plain", new byte[0]);
            return;
        } else if ("/v1/user_info".equals(path)) {
            List<String> list = JSON.parseArray(new String(body, StandardCharsets.UTF_8), String.class);
            vocabulary.computeIfAbsent(client, c -> new ConcurrentHashMap<>()).put(query.get("type"), list);
            answer = new JSONObject();
            answer.put("status", "ok");
        } else if ("/v1/recognize".equals(path)) {
            answer = recognize(client, query, body);
        } else if ("/v1/cancel".equals(path)) {
            sessions.remove(client + "/" + query.get("session"));
            answer = new JSONObject();
            answer.put("status", "ok");
        } else {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject recognize(String client, Map<String, String> query, byte[] body) throws IOException {
        String id = query.get("session");
        String key = client + "/" + id;
        boolean last = Boolean.parseBoolean(query.get("last"));
        Session session = sessions.computeIfAbsent(key, k -> new Session());
        JSONObject answer = new JSONObject();
        synchronized (session) {
            int frame = Integer.parseInt(query.get("frame"));
            if (Integer.parseInt(query.get("seq")) != session.seq++ || frame <= 0 || body.length % frame != 0) {
                sessions.remove(key);
                return error(answer, 0, "bad audio");
            }
            short[] decoded = new short[320];
            for (int at = 0; at < body.length; at += frame) {
                session.decoder.processData(body, at, frame);
                int n = session.decoder.getProcessedData(decoded, 0);
                for (int i = 0; i < n; i++) {
                    session.pcm.write(decoded[i] & 0xff);
                    session.pcm.write((decoded[i] >> 8) & 0xff);
                }
            }
            String text = transcribe(client, session.pcm.toByteArray());
            if (!last) {
                answer.put("status", "partial");
                answer.put("text", text);
                return answer;
            }
            sessions.remove(key);
            if (text.isEmpty()) {
                return error(answer, 4, "no speech");
            }
            String task = query.get("task");
            answer.put("status", "final");
            answer.put("result", "semantic".equals(task) || "onebox".equals(task)
                    ? understand(id, text, vocabulary(client, "contacts")) : text);
            return answer;
        }
    }

    private static JSONObject error(JSONObject answer, int code, String message) {
        answer.put("status", "error");
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }

    private String transcribe(String client, byte[] bytes) throws IOException {
        short[] pcm = new short[bytes.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        List<String> names = sayable(vocabulary(client, "contacts"));
        List<String> apps = sayable(vocabulary(client, "apps"));
        StringBuilder rules = new StringBuilder("#JSGF V1.0;\ngrammar server;\npublic <utterance> = <word>");
        StringBuilder body = new StringBuilder("<word> = " + String.join(" | ", COMMAND_WORDS) + ";\n");
        if (!names.isEmpty()) {
            rules.append(" | <call> | <text> | <name>");
            body.append("<name> = ").append(String.join(" | ", names)).append(";\n")
                    .append("<call> = call <name>;\n<text> = text <name>;\n");
        }
        if (!apps.isEmpty()) {
            rules.append(" | <open>");
            body.append("<open> = open (").append(String.join(" | ", apps)).append(");\n");
        }
        File grammar = File.createTempFile("server", ".jsgf");
        try {
            try (Writer writer = new OutputStreamWriter(new java.io.FileOutputStream(grammar), StandardCharsets.UTF_8)) {
                writer.write(rules + ";\n" + body);
            }
            return OfflineRecognizer.transcribe(pcm, grammar);
        } finally {
            grammar.delete();
        }
    }

    /**
     * The rule table of the semantic and onebox tasks.
     */
    private static String understand(String msgId, String text, List<String> contacts) {
        String[] words = text.split(" ", 2);
        String task = "";
        String name = null;
        if (words.length == 2 && ("call".equals(words[0]) || "text".equals(words[0]))) {
            task = "call".equals(words[0]) ? "public.call" : "public.sms";
            name = words[1];
        } else if (sayable(contacts).contains(text)) {
            task = "public.name";
            name = text;
        }
        JSONObject content = new JSONObject();
        content.put("msg_id", msgId);
        content.put("query", text);
        content.put("task", task);
        JSONArray data = new JSONArray();
        if (name != null) {
            JSONObject detail = new JSONObject();
            detail.put("name", name);
            JSONObject params = new JSONObject();
            params.put("details", new JSONArray(List.of(detail)));
            if ("public.sms".equals(task)) {
                params.put("content", "");
            }
            JSONObject item = new JSONObject();
            item.put("type", task.substring("public.".length()));
            item.put("params", params);
            data.add(item);
        }
        content.put("data", data);
        JSONObject response = new JSONObject();
        response.put("status", name != null ? "success" : "empty");
        response.put("content", content);
        return response.toJSONString();
    }

    private static List<String> sayable(List<String> list) {
        List<String> kept = new ArrayList<>();
        for (String entry : list) {
            String phrase = entry.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            if (OfflineRecognizer.canSay(phrase) && !kept.contains(phrase)) {
                kept.add(phrase);
            }
        }
        return kept;
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
