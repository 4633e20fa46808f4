package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.log.Analytics;
import com.torsazo.log.analytics.BasicAnalytics;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LogServerStandIn;
import testing.TrackedEvents;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    private final LogServerStandIn server = new LogServerStandIn();
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server.startRealtime();
        // As CompanionApplication.onCreate does; the trackers live as long as the process.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void pageEventsOfAScreenReachTheLogServer() throws Exception {
        int before = TrackedEvents.deliver(server).size();
        Robolectric.buildActivity(BrowserActivity.class,
                new Intent(app, BrowserActivity.class).putExtra("url", "https://help.example/")).setup().destroy();

        List<JSONObject> lines = TrackedEvents.deliver(server);
        JSONObject created = null;
        for (JSONObject line : lines.subList(before, lines.size())) {
            if ("page_create".equals(line.getString("event"))) {
                created = line;
            }
        }
        assertNotNull(created);
        assertEquals(BrowserActivity.class.getName(), created.getJSONObject("properties").getString("page_name"));
        assertEquals(AppPrefs.getAppKey(app, AppSettings.isDebugEnabled()), created.getString("appkey"));
        assertEquals(DeviceIdHelper.getDeviceId(app), created.getString("device_id"));
        assertEquals("companion", created.getString("product_type"));
    }

    @Test
    public void everyTrackerGetsTheOneAnalytics() {
        Analytics first = TrackerConfigFactory.create(app);

        assertSame(first, TrackerConfigFactory.create(app));
        assertSame(first, TrackerConfigFactory.create(app));
        assertSame(BasicAnalytics.get(), first);
    }
}
