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

/**
 * Stands in for the device-info collector, https://device-info-collector.example, on this machine
 * only, through the shared PortListener (443). POST /device_info takes an UploadRequest (nano
 * bytes, DeviceInfoUploader), keeps it per device id and answers {"statusCode":0}; a body it
 * cannot decode, or one without a device id, gets {"statusCode":1}. A test can make it answer
 * another statusCode to requests it decodes. Other paths get 404.
 */
public class DeviceInfoCollectorStandIn {

    public static final String HOST = "device-info-collector.example";

    private final Map<String, UploadRequest> devices = new ConcurrentHashMap<>();
    private final List<UploadRequest> received = new CopyOnWriteArrayList<>();
    private volatile int statusCode;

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

    private void handle(HttpExchange exchange) throws IOException {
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
}
