package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for no server itself: the one listener per port (on 127.0.0.1) that all server
 * stand-ins in stubs/ share. Each request goes to the stand-in registered for its Host header.
 * Port 443 speaks TLS with the key store that tools/stub-keys.sh makes at build time (system
 * property standin.keyStore); the test JVM trusts its certificate (javax.net.ssl.trustStore) and
 * resolves the stand-ins' host names to this machine through stubs/hosts (jdk.net.hosts.file).
 */
public final class PortListener {

    private static final Map<Integer, PortListener> LISTENERS = new HashMap<>();
    /**
     * Another test JVM on this machine may hold the port for a while: wait this long for it.
     */
    private static final long BIND_WAIT_MS = 120000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, HttpHandler> sites = new ConcurrentHashMap<>();

    private PortListener(int port) throws IOException {
        server = bind(port);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + port);
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Serves host on port with handler, starting the port's listener if it is not running.
     */
    public static synchronized void register(String host, int port, HttpHandler handler) throws IOException {
        PortListener listener = LISTENERS.get(port);
        if (listener == null) {
            listener = new PortListener(port);
            LISTENERS.put(port, listener);
        }
        listener.sites.put(host.toLowerCase(Locale.ROOT), handler);
    }

    /**
     * Stops serving host on port; the listener closes with its last host.
     */
    public static synchronized void unregister(String host, int port) {
        PortListener listener = LISTENERS.get(port);
        if (listener == null) {
            return;
        }
        listener.sites.remove(host.toLowerCase(Locale.ROOT));
        if (listener.sites.isEmpty()) {
            listener.server.stop(0);
            listener.executor.shutdownNow();
            LISTENERS.remove(port);
        }
    }

    private static HttpServer bind(int port) throws IOException {
        InetSocketAddress address =
                new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port);
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                if (port != 443) {
                    return HttpServer.create(address, 0);
                }
                HttpsServer server = HttpsServer.create(address, 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    private static SSLContext tlsContext() throws IOException {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keyStore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            // The first provider's: under Robolectric that is Conscrypt, which also serves the
            // app's side of the connection.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = sites.get(host);
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    public static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
