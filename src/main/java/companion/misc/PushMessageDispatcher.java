package companion.misc;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each push message of this app (CloudMessageReceiveService) to the handler registered for
 * the value of its "type" field. A message whose type has no handler is dropped.
 */
public class PushMessageDispatcher {

    public static final String KEY_TYPE = "type";

    /** Takes the push messages of one type. */
    public interface Handler {
        void handle(JSONObject message);
    }

    private static final PushMessageDispatcher instance = new PushMessageDispatcher();

    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    public static PushMessageDispatcher getInstance() {
        return instance;
    }

    public void register(String type, Handler handler) {
        handlers.put(type, handler);
    }

    public void unregister(String type) {
        handlers.remove(type);
    }

    public void dispatch(JSONObject message) {
        String type = message == null ? null : message.getString(KEY_TYPE);
        Handler handler = type == null ? null : handlers.get(type);
        if (handler == null) {
            Logger3.info("PushMessageDispatcher", "no handler for type:%s", type);
            return;
        }
        handler.handle(message);
    }
}
