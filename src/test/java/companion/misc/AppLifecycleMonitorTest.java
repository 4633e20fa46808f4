package companion.misc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleMonitorTest {

    @Test
    public void backgroundIsReportedAfterTheLastScreenStops() {
        final List<String> events = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new AppLifecycleMonitor(new AppLifecycleMonitor.Listener() {
            @Override
            public void onAppBackground() {
                events.add("background");
            }

            @Override
            public void onAppForeground() {
                events.add("foreground");
            }
        }));
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertEquals(1, events.size());
        second.pause().stop();
        assertEquals(2, events.size());
        assertEquals("foreground", events.get(0));
        assertEquals("background", events.get(1));
    }
}
