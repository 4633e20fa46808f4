package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestsTest {

    private HttpServer server;
    private final List<Headers> seen = new ArrayList<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/", exchange -> {
            synchronized (seen) {
                seen.add(exchange.getRequestHeaders());
            }
            exchange.getRequestBody().readAllBytes();
            int code = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            byte[] reply = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void volleyRequestsSendTheirHeaders() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        Object[] replies = new Object[2];
        queue.add(new JsonStringRequest(Request.Method.GET, base + "/s", null,
                response -> replies[0] = response, error -> replies[0] = error));
        queue.add(new GzipByteRequest(Request.Method.POST, base + "/b", "{}",
                response -> replies[1] = response, error -> replies[1] = error));
        long deadline = System.currentTimeMillis() + 10000;
        while ((replies[0] == null || replies[1] == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        queue.stop();
        Locale.setDefault(locale);

        assertEquals("{\"ok\":1}", replies[0]);
        assertEquals("{\"ok\":1}", new String((byte[]) replies[1], StandardCharsets.UTF_8));
        for (Headers headers : seen) {
            assertEquals("zh-CN", headers.getFirst("Accept-Language"));
        }
        Headers gzip = seen.get(0).containsKey("Accept-encoding") ? seen.get(0) : seen.get(1);
        assertEquals("gzip", gzip.getFirst("Accept-Encoding"));
    }

    @Test
    public void postRequestAnswersJsonOn200AndNullOtherwise() throws Exception {
        byte[] body = {1, 2};
        JSONObject ok = HttpUtils.postRequest(base + "/ok", body);
        assertEquals(1, ok.getInt("ok"));
        assertEquals("application/octet-stream;charset=utf-8", seen.get(0).getFirst("Content-Type"));
        assertNull(HttpUtils.postRequest(base + "/fail", body));
    }
}
