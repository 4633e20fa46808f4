package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the release servers the app asks for updates, on this machine only, through the
 * shared PortListener (443):
 * - the phone app's update server, GET https://update-server.example/api/latest.json?app=..&channel=..
 *   &uid=..&curversion=.. (UpdateAgent);
 * - the watch OTA server, GET https://ota.vendor.example/api/latest.json?app=ticwear&channel=..
 *   (OtaUpdateManager).
 * It holds one release per app and channel, answers latest.json from it (app, channel, number,
 * version, description, changeLog, and md5 and size computed from the file, url pointing back at
 * this stand-in; "{}" when it holds none) and serves the file at that url. A test can make it
 * answer a raw latest.json body, or serve the files damaged (one byte changed, as a download
 * that arrives corrupt). It keeps the path and query of each request it gets.
 */
public class ReleaseServerStandIn {

    public static final String UPDATE_HOST = "update-server.example";
    public static final String OTA_HOST = "ota.vendor.example";

    private static final String LATEST = "/api/latest.json";
    private static final String FILES = "/files/";

    private final String host;
    private final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String rawLatest;
    private volatile boolean damaged;

    private static final class Release {
        String app;
        String channel;
        int number;
        String version;
        String description;
        String fileName;
        byte[] file;
    }

    public ReleaseServerStandIn(String host) {
        this.host = host;
    }

    public ReleaseServerStandIn start() throws IOException {
        PortListener.register(host, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(host, 443);
    }

    /**
     * Holds release number (version name, description) of app on channel, the file's bytes under
     * fileName; it replaces the release held there before.
     */
    public void release(String app, String channel, int number, String version, String description,
            String fileName, byte[] file) {
        Release release = new Release();
        release.app = app;
        release.channel = channel;
        release.number = number;
        release.version = version;
        release.description = description;
        release.fileName = fileName;
        release.file = file;
        releases.put(app + "/" + channel, release);
        rawLatest = null;
    }

    /**
     * Answers latest.json with body as it is, with status 200.
     */
    public void serveRaw(String body) {
        rawLatest = body;
    }

    public void serveDamagedFiles(boolean value) {
        damaged = value;
    }

    public List<String> requests() {
        return requests;
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        if (!"GET".equals(exchange.getRequestMethod())) {
            PortListener.send(exchange, 405, "text/plain", new byte[0]);
        } else if (LATEST.equals(path)) {
            String body = rawLatest != null ? rawLatest : latest(params(query));
            PortListener.send(exchange, 200, "application/json; charset=utf-8",
                    body.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith(FILES)) {
            Release release = releases.get(path.substring(FILES.length(), path.lastIndexOf('/')));
            if (release == null || !path.endsWith("/" + release.fileName)) {
                PortListener.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            byte[] file = release.file.clone();
            if (damaged && file.length > 0) {
                file[file.length / 2] ^= 0x5a;
            }
            PortListener.send(exchange, 200, "application/octet-stream", file);
        } else {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String latest(Map<String, String> params) {
        Release release = releases.get(params.get("app") + "/" + params.get("channel"));
        JSONObject reply = new JSONObject(true);
        if (release == null) {
            return reply.toJSONString();
        }
        reply.put("app", release.app);
        reply.put("channel", release.channel);
        reply.put("number", release.number);
        reply.put("version", release.version);
        reply.put("description", release.description);
        reply.put("changeLog", release.description);
        reply.put("md5", md5(release.file));
        reply.put("size", release.file.length);
        reply.put("url", "https://" + host + FILES + release.app + "/" + release.channel + "/" + release.fileName);
        reply.put("valid", true);
        reply.put("enabled", true);
        reply.put("force_update", false);
        return reply.toJSONString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
