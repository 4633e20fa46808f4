/*
 * Settings screen with a master switch and three sub switches that turn push feedback on or off
 * per business type. It first shows the values cached in AppPrefs, then queries the server and
 * overwrites the switches and prefs with each accepted item of the reply. A tap reaches
 * requestStatusUpdate through the listeners, which sends one modify request whose callback can
 * reapply a state through applyToggleState. Turning the master switch off hides the three sub
 * switches and dims the titles.
 */
package com.torsazo.companion.smartpush;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.R;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.companion.view.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.AppPrefs;
import companion.misc.RestApiManager;
import mms.InfoClickListener;
import mms.ModifyStatusCallback;
import mms.MovieToggleListener;
import mms.QueryStatusCallback;
import mms.ScheduleToggleListener;
import mms.TotalToggleListener;
import mms.WeatherToggleListener;

public class SmartPushActivity extends BaseActivity {

    private ToggleButton totalToggle;
    private ToggleButton weatherToggle;
    private ToggleButton scheduleToggle;
    private ToggleButton movieToggle;

    private TextView totalTitle;
    private TextView weatherTitle;
    private TextView scheduleTitle;

    // Set while a refused or failed change is put back: the switch's listener stores the old value
    // and shows or hides as on a tap, but sends nothing.
    private boolean puttingBack;

    // Accessors used by the toggle listeners and request callbacks.
    public static ToggleButton getTotalToggle(SmartPushActivity activity) {
        return activity.totalToggle;
    }

    /**
     * Entry point for request callbacks to apply one item of a server reply; handleBusinessStatus
     * decides which items are used.
     */
    public static void applyBusinessStatus(SmartPushActivity activity, StatusResponseBean.Business item) {
        activity.handleBusinessStatus(item);
    }

    public static void applyToggleState(SmartPushActivity activity, ToggleButton toggle, boolean userFeedbackStatus) {
        // The flag is raised only for the duration of these calls, so a listener run from inside
        // turnOn or turnOff sees it and sends nothing.
        activity.puttingBack = true;
        if (userFeedbackStatus) {
            toggle.turnOn();
        } else {
            toggle.turnOff();
        }
        activity.puttingBack = false;
    }

    public static void requestStatusUpdate(SmartPushActivity activity, String businessType, boolean isOn, ToggleButton toggle) {
        // While a switch is being put back, the change comes from code rather than the user, so no
        // request is sent; otherwise restoring a refused value would send it to the server again.
        if (!activity.puttingBack) {
            activity.updateStatus(businessType, isOn, toggle);
        }
    }

    public static ToggleButton getWeatherToggle(SmartPushActivity activity) {
        return activity.weatherToggle;
    }

    public static ToggleButton getScheduleToggle(SmartPushActivity activity) {
        return activity.scheduleToggle;
    }

    public static ToggleButton getMovieToggle(SmartPushActivity activity) {
        return activity.movieToggle;
    }

    public static void showToggles(SmartPushActivity activity) {
        activity.showWeatherScheduleMovie();
    }

    public static void hideToggles(SmartPushActivity activity) {
        activity.hideWeatherScheduleMovie();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews has to run before queryStatus so the switches and titles exist when the reply
        // is applied.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_push);
        initViews();
        queryStatus();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.smart_push);
        }

        totalToggle = (ToggleButton) findViewById(R.id.total_toggle);
        weatherToggle = (ToggleButton) findViewById(R.id.weather_toggle);
        scheduleToggle = (ToggleButton) findViewById(R.id.schedule_toggle);
        movieToggle = (ToggleButton) findViewById(R.id.my_movie_toggle);

        totalTitle = (TextView)findViewById(R.id.total_title);
        weatherTitle = (TextView) findViewById(R.id.weather_title);
        scheduleTitle = (TextView) findViewById(R.id.schedule_title);

        // Initial states come from AppPrefs and the listeners are attached only at the end, so
        // these turnOn and turnOff calls cannot trigger requests.
        if (AppPrefs.isTotalEnabled()){
            totalToggle.turnOn();
            // The title views must already be found here, since showing and hiding also changes
            // their alpha.
            showWeatherScheduleMovie();
        } else {
            totalToggle.turnOff();
            hideWeatherScheduleMovie();
        }

        if (AppPrefs.isWeatherEnabled()){
            weatherToggle.turnOn();
        } else {
            weatherToggle.turnOff();
        }

        if (AppPrefs.isScheduleEnabled()){
            scheduleToggle.turnOn();
        } else {
            scheduleToggle.turnOff();
        }

        if (AppPrefs.isMovieEnabled()){
            movieToggle.turnOn();
        } else {
            movieToggle.turnOff();
        }

        totalToggle.setOnToggleChanged(new TotalToggleListener(this));
        weatherToggle.setOnToggleChanged(new WeatherToggleListener(this));
        scheduleToggle.setOnToggleChanged(new ScheduleToggleListener(this));
        movieToggle.setOnToggleChanged(new MovieToggleListener(this));
        findViewById(R.id.smart_push_tip_content).setOnClickListener(new InfoClickListener(this));
    }

    private void updateStatus(String businessType, boolean isOn, ToggleButton toggle) {
        // Each request carries one item, and the callback receives the type, the wanted value and
        // the switch so it can react to that single change.
        ModifyStatusRequestBean request = new ModifyStatusRequestBean();
        AccountManager accountManager = AccountManager.getInstance(this);
        request.setUserId(accountManager.getUserId());
        List<ModifyStatusRequestBean.BusinessItem> data = new ArrayList<>();
        ModifyStatusRequestBean.BusinessItem item = new ModifyStatusRequestBean.BusinessItem();
        item.businessType = businessType;
        item.userFeedbackStatus = isOn;
        data.add(item);
        request.setData(data);

        RestApiManager.sendRequest(this, request, new ModifyStatusCallback(this,businessType,isOn,toggle));
    }

    private void queryStatus() {
        QueryStatusRequestBean request = new QueryStatusRequestBean();
        AccountManager accountManager = AccountManager.getInstance(this);
        request.setUserId(accountManager.getUserId());
        RestApiManager.sendRequest(this, request, new QueryStatusCallback(this));
    }

    private void handleBusinessStatus(StatusResponseBean.Business item) {
        // Items with responseStatus false are skipped, as are unknown business types, leaving the
        // switch and pref as they were.
        if (item.responseStatus){
            switch (item.businessType) {
                case "total":
                    // The toggle and the pref are updated together, so the next time the screen
                    // opens it starts from the server value. The sub toggles are shown or
                    // hidden to match.
                    setToggleState(totalToggle, item.userFeedbackStatus);
                    if (item.userFeedbackStatus) {
                        showWeatherScheduleMovie();
                    } else {
                        hideWeatherScheduleMovie();
                    }
                    AppPrefs.setTotalEnabled(item.userFeedbackStatus);
                    break;
                case "weather":
                    setToggleState(weatherToggle, item.userFeedbackStatus);
                    AppPrefs.setWeatherEnabled(item.userFeedbackStatus);
                    break;
                case "schedule":
                    setToggleState(scheduleToggle, item.userFeedbackStatus);
                    AppPrefs.setScheduleEnabled(item.userFeedbackStatus);
                    break;
                case "movie":
                    setToggleState(movieToggle, item.userFeedbackStatus);
                    AppPrefs.setMovieEnabled(item.userFeedbackStatus);
                    break;
            }
        }
    }

    /**
     * Uses setToggleOn and setToggleOff rather than the turnOn and turnOff used elsewhere, and
     * raises no puttingBack guard.
     */
    private void setToggleState(ToggleButton toggle, boolean userFeedbackStatus) {
        if (userFeedbackStatus) {
            toggle.setToggleOn();
        } else {
            toggle.setToggleOff();
        }
    }

    private void showWeatherScheduleMovie(){
        weatherToggle.setVisibility(View.VISIBLE);
        scheduleToggle.setVisibility(View.VISIBLE);
        movieToggle.setVisibility(View.VISIBLE);
        totalTitle.setAlpha(1.0f);
        weatherTitle.setAlpha(1.0f);
        scheduleTitle.setAlpha(1.0f);
    }

    private void hideWeatherScheduleMovie(){
        // GONE removes the sub switches from the layout, while their titles stay and are dimmed to
        // half opacity together with the master title.
        weatherToggle.setVisibility(View.GONE);
        scheduleToggle.setVisibility(View.GONE);
        movieToggle.setVisibility(View.GONE);
        totalTitle.setAlpha(0.5f);
        weatherTitle.setAlpha(0.5f);
        scheduleTitle.setAlpha(0.5f);
    }
}
