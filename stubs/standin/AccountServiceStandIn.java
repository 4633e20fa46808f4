package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for the account (sign-in) service, https://account-service.example/ and, in test
 * mode, http://test.account-service.example/: a plain in-memory stand-in on this machine. It
 * answers captcha (a code it keeps per account, which tests read with captchaFor), register,
 * login, reset_password, info/get, info/update, logout, info/custom_address, img/upload and setting
 * (the account's settings backup, which tests put with setBackup); auth_v/ (third-party sign-in)
 * answers a failure. The payment paths answer unpaid:
 * payment/check_bind says password-free payment is not open, always; payment/bind answers a
 * redirect page and payment/unbind success. It keeps every request it gets.
 */
public class AccountServiceStandIn {

    public static final String HOST = "account-service.example";
    public static final String TEST_HOST = "test.account-service.example";

    /**
     * One request as it arrived.
     */
    public static class Recorded {
        public String host;
        public String method;
        public String uri;
        public Map<String, List<String>> headers;
        public byte[] body;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private static class Account {
        String id;
        String phone;
        String email;
        String password;
        JSONObject profile = new JSONObject();
        List<Object> addresses = new ArrayList<>();
        String settingBackup;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Recorded> requests = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    public void start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        PortListener.register(TEST_HOST, 80, this::handle);
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
        PortListener.unregister(TEST_HOST, 80);
    }

    /**
     * Registers an account (phone or e-mail) with the password hash the app would send.
     */
    public synchronized void addAccount(String account, String password) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        if (account.contains("@")) {
            a.email = account;
        } else {
            a.phone = account;
        }
        a.password = password;
        a.profile.put("nick_name", "user" + a.id);
        accounts.put(account, a);
    }

    /**
     * Signs the account in as login does; returns the session id.
     */
    public synchronized String openSession(String account) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, accounts.get(account));
        return session;
    }

    /**
     * Keeps the account's settings backup (the watch settings as JSON text; null: none).
     */
    public synchronized void setBackup(String account, String settingJson) {
        accounts.get(account).settingBackup = settingJson;
    }

    public synchronized String captchaFor(String account) {
        return captchas.get(account);
    }

    public synchronized byte[] uploaded(String url) {
        return images.get(url);
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized Recorded lastRequest() {
        return requests.isEmpty() ? null : requests.get(requests.size() - 1);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Recorded r = new Recorded();
        r.host = exchange.getRequestHeaders().getFirst("Host");
        r.method = exchange.getRequestMethod();
        r.uri = exchange.getRequestURI().toString();
        r.headers = new HashMap<>(exchange.getRequestHeaders());
        r.body = PortListener.readBody(exchange);
        requests.add(r);

        URI uri = exchange.getRequestURI();
        Map<String, String> query = parseQuery(uri.getRawQuery());
        String path = uri.getPath();
        JSONObject reply;
        if ("GET".equals(r.method) && "/info/get".equals(path)) {
            reply = infoGet(query.get("sessionId"));
        } else if ("GET".equals(r.method) && "/setting".equals(path)) {
            reply = settingGet(query.get("sessionId"));
        } else if (!"POST".equals(r.method)) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        } else if ("/img/upload".equals(path)) {
            reply = upload(r);
        } else {
            JSONObject body = r.body.length == 0 ? new JSONObject()
                    : JSON.parseObject(new String(r.body, StandardCharsets.UTF_8));
            reply = post(path, query, body);
            if (reply == null) {
                PortListener.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject post(String path, Map<String, String> query, JSONObject body) {
        String name = body.getString("phone") != null ? body.getString("phone") : body.getString("email");
        Account account = name == null ? null : accounts.get(name);
        switch (path) {
            case "/captcha":
                if (name == null) {
                    return error(1000, "No phone number or e-mail address");
                } else if ("register".equals(body.getString("type")) && account != null) {
                    return error(1001, "The account is already registered");
                } else if ("reset_pwd".equals(body.getString("type")) && account == null) {
                    return error(1003, "No such account");
                }
                captchas.put(name, String.format("%06d", random.nextInt(1000000)));
                return success();
            case "/register":
                if (account != null) {
                    return error(1001, "The account is already registered");
                } else if (!checkCaptcha(name, body)) {
                    return error(1004, "Wrong captcha");
                }
                addAccount(name, body.getString("password"));
                return success();
            case "/reset_password":
                if (account == null) {
                    return error(1003, "No such account");
                } else if (!checkCaptcha(name, body)) {
                    return error(1004, "Wrong captcha");
                }
                account.password = body.getString("password");
                return success();
            case "/login":
                if (account == null || !account.password.equals(body.getString("password"))) {
                    return error(1005, "Wrong account or password");
                }
                return accountReply(account, openSession(name));
            case "/logout":
                if (sessions.remove(body.getString("session_id")) == null) {
                    return expired();
                }
                return success();
            case "/info/update": {
                Account a = sessions.get(body.getString("session_id"));
                if (a == null) {
                    return expired();
                }
                for (String key : new String[]{"nick_name", "head_url", "sex", "birthday", "height", "weight"}) {
                    if (body.containsKey(key)) {
                        a.profile.put(key, body.get(key));
                    }
                }
                return success();
            }
            case "/info/custom_address": {
                Account a = sessions.get(query.get("sessionId"));
                if (a == null) {
                    return expired();
                }
                a.addresses = body.getJSONArray("addresses");
                return success();
            }
            case "/auth_v/":
                return error(1006, "Third-party sign-in is not available");
            case "/payment/check_bind": {
                JSONObject reply = success();
                reply.put("isOpen", paymentOpen());
                return reply;
            }
            case "/payment/bind": {
                JSONObject reply = success();
                reply.put("redirectUrl", "https://" + HOST + "/payment/agreement?type="
                        + body.getString("type") + "&wwid=" + body.getString("wwid"));
                return reply;
            }
            case "/payment/unbind":
                return success();
            default:
                return null;
        }
    }

    /**
     * Whether password-free payment answers open: a payment stand-in answers unpaid, so never.
     */
    protected boolean paymentOpen() {
        return false;
    }

    private JSONObject infoGet(String session) {
        Account account = sessions.get(session);
        return account == null ? expired() : accountReply(account, session);
    }

    private JSONObject settingGet(String session) {
        Account account = sessions.get(session);
        if (account == null) {
            return expired();
        }
        JSONObject result = new JSONObject();
        if (account.settingBackup != null) {
            JSONObject setting = new JSONObject();
            setting.put("setting", account.settingBackup);
            result.put("setting", setting);
        }
        JSONObject reply = success();
        reply.put("result", result);
        return reply;
    }

    private JSONObject upload(Recorded r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return error(1007, "Not a multipart body");
        }
        String boundary = "--" + type.substring(at + "boundary=".length());
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"file\"")) {
                String data = part.substring(headEnd + 4, part.length() - 2);
                String url = "https://" + HOST + "/img/" + (images.size() + 1);
                images.put(url, data.getBytes(StandardCharsets.ISO_8859_1));
                JSONObject reply = success();
                reply.put("url", url);
                return reply;
            }
        }
        return error(1007, "No file part");
    }

    private boolean checkCaptcha(String name, JSONObject body) {
        String code = captchas.get(name);
        if (code == null || !code.equals(body.getString("captcha"))) {
            return false;
        }
        captchas.remove(name);
        return true;
    }

    private JSONObject accountReply(Account account, String session) {
        JSONObject result = new JSONObject();
        result.putAll(account.profile);
        result.put("account_id", account.id);
        result.put("user_id", "user" + account.id);
        result.put("wwid", "wwid" + account.id);
        result.put("wwid_token", "wt-" + session);
        result.put("token", "token-" + session);
        result.put("session_id", session);
        result.put("phone", account.phone);
        result.put("email", account.email);
        result.put("referral_code", "R" + account.id);
        JSONObject reply = success();
        reply.put("result", result);
        return reply;
    }

    private static JSONObject success() {
        JSONObject o = new JSONObject();
        o.put("status", "success");
        return o;
    }

    private static JSONObject error(int code, String message) {
        JSONObject o = new JSONObject();
        o.put("status", "error");
        o.put("err_code", code);
        o.put("err_msg", message);
        return o;
    }

    private static JSONObject expired() {
        return error(1002, "The session has expired");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }
}
