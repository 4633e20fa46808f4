package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the phone config server, GET http://config.example/api/config/mobile/extra/phone_config
 * (CompanionApplication.initPhoneConfig), on this machine only, through the shared PortListener
 * (80). It serves the phone config from its own data file, stubs/standin/phone_config.json
 * ({"dual_card": {"<model in lower case>": 1, ...}}); a test can add a model to its dual-card
 * list or make it answer a body of its own. It counts the requests it gets.
 */
public class ConfigServerStandIn {

    public static final String HOST = "config.example";
    public static final String PATH = "/api/config/mobile/extra/phone_config";
    static final String DATA_FILE = "stubs/standin/phone_config.json";

    private volatile JSONObject config;
    private volatile String rawBody;
    private volatile int requests;

    public ConfigServerStandIn() throws IOException {
        File data = new File(System.getProperty("basedir", System.getProperty("user.dir")), DATA_FILE);
        config = JSONObject.parseObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    public ConfigServerStandIn start() throws IOException {
        PortListener.register(HOST, 80, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 80);
    }

    /** Lists this model (as Build.MODEL gives it) as a dual-card phone. */
    public synchronized void addDualCard(String model) {
        config.getJSONObject("dual_card").put(model.toLowerCase(), 1);
    }

    /** Answers body as it is, with status 200, instead of the config. */
    public void serveRaw(String body) {
        rawBody = body;
    }

    public int requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        requests++;
        String body;
        synchronized (this) {
            body = rawBody != null ? rawBody : config.toJSONString();
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
