package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the taxi service's SMS-code sign-in (a third-party sign-in),
 * POST https://m.voice-companion.example/route/one-box/public.taxi/api/extra/didi/login, which
 * ConfirmCodeActivity names: a plain stand-in on this machine only, through the shared
 * PortListener (443). The request is JSON {user_id, code}; it answers gzip JSON
 * {"status":"success"} for the code a test gives it (accept) and {"status":"fail","errmsg"} for
 * any other. It keeps each request body for the tests to read. Other paths get 404.
 */
public class TaxiSignInStandIn {

    public static final String HOST = "m.voice-companion.example";
    public static final String PATH = "/route/one-box/public.taxi/api/extra/didi/login";
    public static final String REFUSED = "verification code is wrong";

    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private volatile String acceptedCode;

    public TaxiSignInStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /** The one code it signs in with. */
    public void accept(String code) {
        acceptedCode = code;
    }

    /** Every request body, in order. */
    public List<JSONObject> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject request = JSON.parseObject(new String(PortListener.readBody(exchange), StandardCharsets.UTF_8));
        requests.add(request);
        JSONObject reply = new JSONObject();
        String code = request == null ? null : request.getString("code");
        if (code != null && code.equals(acceptedCode) && request.getString("user_id") != null) {
            reply.put("status", "success");
        } else {
            reply.put("status", "fail");
            reply.put("errmsg", REFUSED);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        PortListener.send(exchange, 200, "application/json; charset=utf-8", out.toByteArray());
    }
}
