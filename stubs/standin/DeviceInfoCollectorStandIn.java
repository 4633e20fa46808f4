package standin;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import companion.misc.DeviceInfoProto.UploadRequest;
import companion.misc.RegisterProtos.RegisterRequest;

/**
 * Stands in for the device-info collector, https://device-info-collector.example, on this machine
 * only, through the shared PortListener (443). POST /device_info takes an UploadRequest (nano
 * bytes, DeviceInfoUploader), keeps it per device id and answers {"statusCode":0}; a body it
 * cannot decode, or one without a device id, gets {"statusCode":1}. A test can make it answer
 * another statusCode to requests it decodes.
 * POST /nickname_info is the push register endpoint (PushService): it takes a RegisterRequest (nano
 * bytes); action 0 keeps the row (device id, package, user), action 1 removes the device's row of
 * that package; it answers {"statusCode":0}, or the code a test sets with answerRegister (then it
 * keeps nothing). A body it cannot decode, or one without a device id or package, gets
 * {"statusCode":1}. Other paths get 404.
 */
public class DeviceInfoCollectorStandIn {

    public static final String HOST = "device-info-collector.example";

    private final Map<String, UploadRequest> devices = new ConcurrentHashMap<>();
    private final List<UploadRequest> received = new CopyOnWriteArrayList<>();
    private volatile int statusCode;
    /** Registered users: device id + "/" + package to user name. */
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final List<RegisterRequest> registerRequests = new CopyOnWriteArrayList<>();
    private volatile int registerStatusCode;

    public DeviceInfoCollectorStandIn start() throws IOException {
        PortListener.register(HOST, 443, this::handle);
        return this;
    }

    public void stop() {
        PortListener.unregister(HOST, 443);
    }

    /** The statusCode answered to requests it decodes (0, success, unless set). */
    public void answer(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Every request decoded, in order. */
    public List<UploadRequest> received() {
        return received;
    }

    /** The last request kept for deviceId, or null. */
    public UploadRequest device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The statusCode answered to register requests it decodes (0, success, unless set). */
    public void answerRegister(int statusCode) {
        this.registerStatusCode = statusCode;
    }

    /** The user registered for this device and package, or null. */
    public String user(String deviceId, String packageName) {
        return users.get(deviceId + "/" + packageName);
    }

    /** Every register request decoded, in order. */
    public List<RegisterRequest> registerRequests() {
        return registerRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/nickname_info".equals(exchange.getRequestURI().getPath())
                && "POST".equals(exchange.getRequestMethod())) {
            handleRegister(exchange);
            return;
        }
        if (!"/device_info".equals(exchange.getRequestURI().getPath())) {
            PortListener.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            PortListener.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        int code;
        try {
            UploadRequest request = UploadRequest.parseFrom(PortListener.readBody(exchange));
            if (request.deviceId.isEmpty()) {
                code = 1;
            } else {
                received.add(request);
                code = statusCode;
                if (code == 0) {
                    devices.put(request.deviceId, request);
                }
            }
        } catch (InvalidProtocolBufferNanoException e) {
            code = 1;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                ("{\"statusCode\":" + code + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void handleRegister(HttpExchange exchange) throws IOException {
        int code;
        try {
            RegisterRequest request = RegisterRequest.parseFrom(PortListener.readBody(exchange));
            if (request.deviceId.isEmpty() || request.packageName.isEmpty()) {
                code = 1;
            } else {
                registerRequests.add(request);
                code = registerStatusCode;
                String key = request.deviceId + "/" + request.packageName;
                if (code == 0 && request.action == 0) {
                    users.put(key, request.userName);
                } else if (code == 0 && request.action == 1) {
                    users.remove(key);
                }
            }
        } catch (InvalidProtocolBufferNanoException e) {
            code = 1;
        }
        PortListener.send(exchange, 200, "application/json; charset=utf-8",
                ("{\"statusCode\":" + code + "}").getBytes(StandardCharsets.UTF_8));
    }
}
