package com.torsazo.companion.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;

import companion.misc.CompanionTracker;
import companion.misc.OldTracker;
import companion.misc.TrackerConfigFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The weather city manager without a watch connection. (Its list, which asks the weather server
 * through CompanionApplication's request queue, is tested once [APP] lands.)
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // As CompanionApplication.onCreate does (both trackers, as the other tests of this JVM expect).
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
    }

    /** As MainActivity's weather card starts it. */
    private WeatherLocationActivity start() {
        return Robolectric.buildActivity(WeatherLocationActivity.class,
                new Intent(app, WeatherLocationActivity.class)).setup().get();
    }

    @Test
    public void withoutAWatchTheDisconnectedViewShows() {
        WeatherLocationActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_disconnected).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(app.getString(R.string.weather_location_empty_message),
                ((TextView) activity.findViewById(R.id.text_disconnected_second)).getText().toString());
    }

    @Test
    public void aCityPickedWithoutAConnectionIsRefused() {
        WeatherLocationActivity activity = start();

        // The add row's search screen, and its answer.
        Intent search = new Intent(activity, SearchLocationActivity.class);
        activity.startActivityForResult(search, 100);
        shadowOf(activity).receiveResult(search, Activity.RESULT_CANCELED, new Intent().putExtra("data", "Beijing"));

        assertEquals(app.getString(R.string.card_lose_connection), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
