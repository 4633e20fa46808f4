package com.torsazo.companion.smartpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.view.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import companion.misc.AccountUtils;
import companion.misc.AppPrefs;
import standin.FeedbackServiceStandIn;
import testing.MainLooperWaits;

/**
 * The smart push screen started by its intent, with the feedback service stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartPushActivityTest {

    private static final String USER = "user7";

    private final FeedbackServiceStandIn service = new FeedbackServiceStandIn();
    private Application app;
    private SmartPushActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service.start();
        AccountInfo info = new AccountInfo();
        info.setUserId(USER);
        AccountUtils.saveAccountInfo(app, info);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void open() {
        activity = Robolectric.buildActivity(SmartPushActivity.class,
                new Intent(app, SmartPushActivity.class)).setup().get();
    }

    private ToggleButton toggle(int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    private static boolean isOn(ToggleButton toggle) {
        return shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.toggle_on;
    }

    private List<FeedbackServiceStandIn.Request> requests(String path) {
        return service.requests().stream().filter(r -> path.equals(r.path)).collect(Collectors.toList());
    }

    /** Opens the screen and waits until the statuses of the query have been applied. */
    private void openAndAwaitQuery() {
        open();
        assertTrue(MainLooperWaits.until(() -> requests("/query_feedback").size() == 1));
        long end = System.currentTimeMillis() + 500;
        MainLooperWaits.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void opensWithTheCachedValuesThenTheServiceStatuses() {
        AppPrefs.setWeatherEnabled(false);
        service.setStatus(USER, "schedule", false);

        // The stand-in answers only once this block ends, so the screen's first values are seen.
        synchronized (service) {
            open();

            assertFalse(isOn(toggle(R.id.weather_toggle)));
            assertTrue(isOn(toggle(R.id.schedule_toggle)));
        }
        assertTrue(MainLooperWaits.until(() -> !isOn(toggle(R.id.schedule_toggle))));
        assertTrue(isOn(toggle(R.id.weather_toggle)));
        assertTrue(AppPrefs.isWeatherEnabled());
        assertFalse(AppPrefs.isScheduleEnabled());
        assertEquals(USER, requests("/query_feedback").get(0).body.getString("user_id"));
    }

    @Test
    public void turningWeatherOffSendsOneItemAndStoresIt() {
        openAndAwaitQuery();

        toggle(R.id.weather_toggle).performClick();

        assertFalse(AppPrefs.isWeatherEnabled());
        assertTrue(MainLooperWaits.until(() -> !service.status(USER, "weather")));
        List<FeedbackServiceStandIn.Request> sent = requests("/feedback");
        assertEquals(1, sent.size());
        assertEquals(USER, sent.get(0).body.getString("user_id"));
        assertEquals(1, sent.get(0).body.getJSONArray("data").size());
        JSONObject item = sent.get(0).body.getJSONArray("data").getJSONObject(0);
        assertEquals("weather", item.getString("business_type"));
        assertFalse(item.getBooleanValue("user_feedback_status"));
        assertFalse(isOn(toggle(R.id.weather_toggle)));
    }

    @Test
    public void anEntryTheServiceDidNotAcceptChangesNothing() {
        service.answer("/query_feedback", 200, "{\"status\":\"success\",\"user_id\":\"" + USER + "\",\"data\":["
                + "{\"business_type\":\"weather\",\"user_feedback_status\":false,\"response_status\":false},"
                + "{\"business_type\":\"movie\",\"user_feedback_status\":false,\"response_status\":true}]}");

        open();

        assertTrue(MainLooperWaits.until(() -> !isOn(toggle(R.id.my_movie_toggle))));
        assertTrue(isOn(toggle(R.id.weather_toggle)));
        assertTrue(AppPrefs.isWeatherEnabled());
        assertFalse(AppPrefs.isMovieEnabled());
    }

    @Test
    public void aRefusedOrFailedChangeTurnsTheSwitchAndItsStoredValueBackAfterOneRequest() {
        openAndAwaitQuery();

        service.answer("/feedback", 200, "{\"status\":\"error\",\"err_msg\":\"refused\"}");
        toggle(R.id.schedule_toggle).performClick();
        assertFalse(isOn(toggle(R.id.schedule_toggle)));
        assertFalse(AppPrefs.isScheduleEnabled());
        assertTrue(MainLooperWaits.until(() -> isOn(toggle(R.id.schedule_toggle))));
        assertTrue(AppPrefs.isScheduleEnabled());

        service.answer("/feedback", 500, "{}");
        toggle(R.id.my_movie_toggle).performClick();
        assertTrue(MainLooperWaits.until(() -> isOn(toggle(R.id.my_movie_toggle))));
        assertTrue(AppPrefs.isMovieEnabled());
        long end = System.currentTimeMillis() + 500;
        MainLooperWaits.until(() -> System.currentTimeMillis() > end);
        assertEquals(2, requests("/feedback").size());
        assertTrue(isOn(toggle(R.id.my_movie_toggle)));
    }

    @Test
    public void allOffHidesTheOtherSwitchesAndOnShowsThem() {
        openAndAwaitQuery();

        toggle(R.id.total_toggle).performClick();

        assertEquals(View.GONE, toggle(R.id.weather_toggle).getVisibility());
        assertEquals(View.GONE, toggle(R.id.schedule_toggle).getVisibility());
        assertEquals(View.GONE, toggle(R.id.my_movie_toggle).getVisibility());
        assertEquals(0.5f, activity.findViewById(R.id.weather_title).getAlpha(), 0.001f);
        assertFalse(AppPrefs.isTotalEnabled());
        assertTrue(MainLooperWaits.until(() -> !service.status(USER, "total")));

        toggle(R.id.total_toggle).performClick();

        assertEquals(View.VISIBLE, toggle(R.id.weather_toggle).getVisibility());
        assertEquals(1.0f, activity.findViewById(R.id.total_title).getAlpha(), 0.001f);
    }

    @Test
    public void theTipOpensTheInfoScreenWhoseGotItClosesIt() {
        open();

        activity.findViewById(R.id.smart_push_tip_content).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartPushInfoActivity.class.getName(), started.getComponent().getClassName());
        SmartPushInfoActivity info = Robolectric.buildActivity(SmartPushInfoActivity.class, started).setup().get();
        info.findViewById(R.id.got_it).performClick();
        assertTrue(info.isFinishing());
    }
}
