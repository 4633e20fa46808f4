package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.log.Properties;
import com.torsazo.log.analytics.BasicAnalytics;
import com.torsazo.log.analytics.RegularAnalytics;
import com.torsazo.log.dispatch.BufferedDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowLooper;

import standin.LogServerStandIn;

/**
 * Reads the events the process's BasicAnalytics (the one TrackerConfigFactory hands out) uploads
 * to the log server stand-in.
 */
public final class TrackedEvents {

    public static final String TOPIC = "torsazo_log";
    private static final String MARK = "test_delivery_mark";

    private TrackedEvents() {
    }

    /**
     * Runs the queue's flush now, as its 30 s timer does, and waits until every event tracked so
     * far has reached the server. Returns all the lines the server holds, as JSON.
     */
    public static List<JSONObject> deliver(LogServerStandIn server) throws Exception {
        String id = UUID.randomUUID().toString();
        Properties mark = new Properties();
        mark.put("id", id);
        BasicAnalytics.get().track(MARK, mark);
        Field field = RegularAnalytics.class.getDeclaredField("dispatcher");
        field.setAccessible(true);
        ((BufferedDispatcher) field.get(BasicAnalytics.get())).flush();
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            List<JSONObject> lines = lines(server);
            for (JSONObject line : lines) {
                if (MARK.equals(line.getString("event")) && id.equals(line.getJSONObject("properties").getString("id"))) {
                    return lines;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the log server did not get the tracked events");
            }
            Thread.sleep(20);
        }
    }

    public static List<JSONObject> lines(LogServerStandIn server) {
        List<JSONObject> lines = new ArrayList<>();
        for (String line : server.lines(TOPIC)) {
            lines.add(JSON.parseObject(line));
        }
        return lines;
    }

    /** Waits until the log threads of every BufferedDispatcher have run what was posted to them. */
    public static void idleLogThreads() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && "BufferedDispatcher".equals(looper.getThread().getName())
                    && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
