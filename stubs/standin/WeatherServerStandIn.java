package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the weather server (http://m.weather-api.example, port 80, through the shared
 * PortListener), on this machine only, with a small city table of its own:
 * GET /route/location-service/geodecoder?lat=..&lng=.. answers {"city", "sublocality"} of the
 * table's city whose centre lies nearest; GET /api/extra?path=weather/fetchCityList&location=<kw>
 * with timestamp and token (md5 hex of the salt and the timestamp) answers {"status": "success",
 * "content": [the table's names containing the keyword, case ignored]}, or status "error" for a
 * bad token. It keeps each request's path and query for the tests to read.
 */
public class WeatherServerStandIn {
    public static final String HOST = "m.weather-api.example";
    private static final String SALT = "YOUR_TOKEN_SALT";

    /** name, sublocality, latitude, longitude. */
    private static final Object[][] CITIES = {
            {"Beijing", "Dongcheng", 39.9042, 116.4074},
            {"Beihai", "Haicheng", 21.4811, 109.1203},
            {"Shanghai", "Huangpu", 31.2304, 121.4737},
            {"Guangzhou", "Yuexiu", 23.1291, 113.2644},
            {"Hangzhou", "Xihu", 30.2741, 120.1551},
    };

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public WeatherServerStandIn start() throws IOException {
        PortListener.register(HOST, 80, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 80);
    }

    /** Each request as path?query, in the order they came. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject nearest(double lat, double lng) throws JSONException {
        Object[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double dLat = lat - (Double) city[2];
            double dLng = (lng - (Double) city[3]) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return new JSONObject().put("city", best[0]).put("sublocality", best[1]);
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject cityList(Map<String, String> params) throws JSONException {
        String timestamp = params.getOrDefault("timestamp", "");
        if (!md5Hex(SALT + timestamp).equals(params.get("token"))) {
            return new JSONObject().put("status", "error").put("message", "bad token");
        }
        String keyword = params.getOrDefault("location", "").toLowerCase(Locale.ROOT);
        JSONArray names = new JSONArray();
        for (Object[] city : CITIES) {
            if (!keyword.isEmpty() && ((String) city[0]).toLowerCase(Locale.ROOT).contains(keyword)) {
                names.put(city[0]);
            }
        }
        return new JSONObject().put("status", "success").put("content", names);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + raw);
        Map<String, String> params = query(raw);
        JSONObject answer;
        try {
            if (path.equals("/route/location-service/geodecoder")) {
                answer = nearest(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lng")));
            } else if (path.equals("/api/extra") && "weather/fetchCityList".equals(params.get("path"))) {
                answer = cityList(params);
            } else {
                PortListener.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        } catch (JSONException | NumberFormatException | NullPointerException e) {
            PortListener.send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
