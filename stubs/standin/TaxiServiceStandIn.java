package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stands in for the taxi service's account binding (a third-party sign-in of a Didi or an Uber
 * account by SMS code), https://taxi.example (MagicDidiRebindActivity, BindFragment), on this
 * machine only, through the shared PortListener (443); stubs/hosts resolves taxi.example here.
 * A plain stand-in:
 * - GET /taxi/authorization?phone=&source=didi|uber&origin=&token= "sends" a new 6-digit SMS code
 *   to the phone (kept per phone for the tests to read, as the SMS the phone would get) and
 *   answers {"status":"success"}; while a test asks for image codes it first answers
 *   {"status":"fail","image_code":true,"redirectUrl":...}, the URL of a small image it serves
 *   (GET /taxi/captcha?id=), whose code the tests read.
 * - GET /taxi/didi/image?image_code=&token= checks that code and then sends the SMS code.
 * - GET /taxi/didi|uber/verify?sms_code=&token= checks the SMS code sent for that token's last
 *   authorization of that source.
 * Failures answer {"status":"fail","errmsg":...}. A request without a token is refused. It keeps
 * each request (path and query) for the tests to read.
 */
public class TaxiServiceStandIn {

    public static final String HOST = "taxi.example";
    public static final String NO_TOKEN = "please sign in first";
    public static final String BAD_PHONE = "invalid phone number";
    public static final String BAD_SMS_CODE = "the SMS code is wrong";
    public static final String BAD_IMAGE_CODE = "the picture code is wrong";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** An authorization waiting for its codes, one per token. */
    private static final class Pending {
        String phone;
        String source;
        String imageCode;
        String smsCode;
    }

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private final Map<String, String> imageCodes = new ConcurrentHashMap<>();
    private volatile boolean askImageCode;
    private volatile String lastImageCode;

    public TaxiServiceStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /** Authorizations ask for an image code before they send the SMS code. */
    public void askImageCode(boolean ask) {
        askImageCode = ask;
    }

    /** The last SMS code sent to phone, or null. */
    public String codeFor(String phone) {
        return sentCodes.get(phone);
    }

    /** The code of the last image code asked for, or null. */
    public String imageCode() {
        return lastImageCode;
    }

    /** Every request as "path?query", in order. */
    public List<String> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + (query == null ? "" : query));
        Map<String, String> params = parse(query);
        if ("/taxi/captcha".equals(path) && imageCodes.containsKey(String.valueOf(params.get("id")))) {
            PortListener.send(exchange, 200, "image/png", image());
            return;
        }
        JSONObject reply;
        if (path.equals("/taxi/authorization")) {
            reply = authorize(params);
        } else if (path.equals("/taxi/didi/image")) {
            reply = checkImageCode(params);
        } else if (path.equals("/taxi/didi/verify") || path.equals("/taxi/uber/verify")) {
            reply = verify(path.split("/")[2], params);
        } else {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean hasToken(Map<String, String> params) {
        String token = params.get("token");
        return token != null && !token.isEmpty() && !"null".equals(token);
    }

    private JSONObject authorize(Map<String, String> params) {
        if (!hasToken(params)) {
            return fail(NO_TOKEN);
        }
        String phone = params.get("phone");
        String source = params.get("source");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return fail(BAD_PHONE);
        }
        if (!"didi".equals(source) && !"uber".equals(source)) {
            return fail("unknown source");
        }
        Pending p = new Pending();
        p.phone = phone;
        p.source = source;
        pending.put(params.get("token"), p);
        if (askImageCode) {
            p.imageCode = digits(4);
            lastImageCode = p.imageCode;
            String id = digits(8);
            imageCodes.put(id, p.imageCode);
            JSONObject reply = fail("enter the code in the picture first");
            reply.put("image_code", true);
            reply.put("redirectUrl", "https://" + HOST + "/taxi/captcha?id=" + id);
            return reply;
        }
        sendSms(p);
        return success();
    }

    private JSONObject checkImageCode(Map<String, String> params) {
        Pending p = hasToken(params) ? pending.get(params.get("token")) : null;
        if (p == null || p.imageCode == null) {
            return fail(NO_TOKEN);
        }
        if (!p.imageCode.equalsIgnoreCase(String.valueOf(params.get("image_code")))) {
            return fail(BAD_IMAGE_CODE);
        }
        p.imageCode = null;
        sendSms(p);
        return success();
    }

    private JSONObject verify(String source, Map<String, String> params) {
        Pending p = hasToken(params) ? pending.get(params.get("token")) : null;
        if (p == null || !source.equals(p.source) || p.smsCode == null
                || !p.smsCode.equals(params.get("sms_code"))) {
            return fail(BAD_SMS_CODE);
        }
        pending.remove(params.get("token"));
        return success();
    }

    private void sendSms(Pending p) {
        p.smsCode = digits(6);
        sentCodes.put(p.phone, p.smsCode);
    }

    private static String digits(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }

    /** A small plain image (the code itself is for the tests to read). */
    private static byte[] image() throws IOException {
        BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, 0xE0E0E0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static JSONObject success() {
        JSONObject reply = new JSONObject();
        reply.put("status", "success");
        return reply;
    }

    private static JSONObject fail(String message) {
        JSONObject reply = new JSONObject();
        reply.put("status", "fail");
        reply.put("errmsg", message);
        return reply;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
