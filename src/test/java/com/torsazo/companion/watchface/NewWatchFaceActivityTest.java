package com.torsazo.companion.watchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.WatchFacesDataSetting;
import com.torsazo.companion.watchface.timezone.TimeZoneConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;

/** The watch-face center, opened as MainActivity's tile item_watchface_center opens it. */
@RunWith(RobolectricTestRunner.class)
public class NewWatchFaceActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WatchFacesDataSetting settings;

    @Before
    public void setUp() {
        // As CompanionApplication.onCreate does: every screen reports its page events.
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        // The setting is a process-wide singleton: each test's application gets its own.
        ReflectionHelpers.setStaticField(WatchFacesDataSetting.class, "instance", null);
        settings = WatchFacesDataSetting.getInstance(app);
    }

    @Test
    public void theCenterShowsTheWatchFacesAndOpensTheThreeZoneSettings() {
        settings.setCurrentWFName("com.a/com.a.Ocean");
        settings.setThirdFacesInfo("com.b/com.b.Forest:com.c/com.c.Desert");

        NewWatchFaceActivity center = Robolectric.buildActivity(NewWatchFaceActivity.class,
                new Intent(app, NewWatchFaceActivity.class)).setup().get();

        TextView current = center.findViewById(R.id.watchface_current);
        assertEquals(app.getString(R.string.watchface_current, "Ocean"), current.getText().toString());
        ListView list = center.findViewById(R.id.watchface_list);
        ListAdapter faces = list.getAdapter();
        assertEquals(4, faces.getCount());
        assertEquals("Forest", faces.getItem(0));
        assertEquals("Desert", faces.getItem(1));
        assertEquals(app.getString(R.string.watchface_timezone_name), faces.getItem(2));
        assertEquals(app.getString(R.string.watchface_timezone2_name), faces.getItem(3));

        // The watch switched faces: WatchFaceMessageReceiver stored the name, then announced it.
        settings.setCurrentWFName(NewWatchFaceActivity.TIMEZONE2_FACE);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action_current_watchface"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.watchface_current, app.getString(R.string.watchface_timezone2_name)),
                current.getText().toString());

        list.performItemClick(null, 2, 2);
        Intent opened = shadowOf(center).getNextStartedActivity();
        assertEquals(TimeZoneConfigActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(NewWatchFaceActivity.TIMEZONE_FACE, opened.getStringExtra("package_name"));
    }
}
