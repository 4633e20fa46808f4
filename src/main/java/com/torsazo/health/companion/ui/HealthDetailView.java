/*
 * Shows one day's activity totals, loaded from RecordManager for the day selected by dayOffset, in
 * one of two layouts chosen by DeviceCapabilities.supportsProgressRing(). After inflation,
 * initViews binds the child views, applies typefaces, shows either the ring progress view or the
 * older panel, and calls refresh. refresh then routes to the update method for that layout.
 * setTime changes the day, and a preference listener, registered only while the view is attached
 * to a window, reacts to a units change; both paths end in refresh. Clicks on the detail tip, and
 * on the progress views when clickProgressToDetails is set, open HealthActivity.
 */
package com.torsazo.health.companion.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.health.companion.HealthActivity;
import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.core.ui.view.DetailProgressView;
import com.torsazo.wear.util.UnitsUtility;

import java.util.ArrayList;
import java.util.List;

import companion.misc.AppSettings;
import companion.misc.CompanionTracker;
import companion.misc.DaySummary;
import companion.misc.DeviceCapabilities;
import companion.misc.R;
import companion.misc.Logger3;
import companion.misc.ProfileManager;
import companion.misc.RecordManager;
import companion.misc.TimeConverter;
import companion.misc.TypefaceCache;

public class HealthDetailView extends RelativeLayout implements View.OnClickListener {
    private TextView stepText;
    private TextView deText;
    private TextView timeText;
    private TextView calorieText;
    private TextView distanceText;
    private View oldProgressPanel;
    private View weekStepLayout;

    private DetailProgressView oldProgressView;
    private TextView oldStepText;

    private TextView distanceTip;

    private RecordManager recordManager;
    private String distanceFormat;
    private boolean imperial = false;

    private DetailProgressView stepProgressView;
    
    /**
     * Read from the clickProgressToDetails styleable attribute with a default of false; initViews
     * uses it to decide whether the progress views are clickable.
     */
    private boolean clickProgressToDetails = false;
    /**
     * Days back from the newest entry of getDayList(), 0 for today.
     */
    private int dayOffset = 0;
    private Context context;

    public HealthDetailView(Context context) {
        this(context, null);
    }
    public HealthDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        imperial = UnitsUtility.isImperial(context);
        distanceFormat = this.context.getString(R.string.distance_formatter);
        recordManager = RecordManager.getInstance(this.context);
        // With the one-argument constructor attrs is null, so the flag keeps its default. The
        // TypedArray is recycled right after the single read.
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.HealthDetailView, 0, 0);
        clickProgressToDetails = ta.getBoolean(R.styleable.HealthDetailView_clickProgressToDetails,
                false);
        ta.recycle();

    }
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so unit changes only reach the view
        // while it is attached.
        AppSettings.registerPrefsListener(getContext(), preferenceListener);
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        AppSettings.unregisterPrefsListener(getContext(), preferenceListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes, so the lookups and the first refresh
        // run here rather than in the constructor.
        initViews();
    }

    private void initViews() {
        Typeface tf = TypefaceCache.get(context.getAssets(), "fonts/DIN-Medium.otf");
        distanceTip = (TextView) findViewById(R.id.distance_tip);
        // Only the imperial label is set here; otherwise the tip keeps the text from the layout.
        if(UnitsUtility.isImperial(getContext())){
            distanceTip.setText(R.string.health_detail_distance_miles_tip);
        }
        stepProgressView = (DetailProgressView) findViewById(R.id.progressView);
        distanceText = (TextView) findViewById(R.id.health_detail_distance);
        stepText = (TextView) findViewById(R.id.health_detail_step);
        calorieText = (TextView) findViewById(R.id.health_detail_calorie);
        deText = (TextView) findViewById(R.id.health_detail_de);
        timeText = (TextView) findViewById(R.id.health_detail_time);

        oldStepText = (TextView) findViewById(R.id.old_step);

        distanceText.setTypeface(tf);
        stepText.setTypeface(tf);
        calorieText.setTypeface(tf);
        deText.setTypeface(tf);
        timeText.setTypeface(tf);
        oldStepText.setTypeface(tf);

        oldProgressView = (DetailProgressView) findViewById(R.id.old_progressView);
        // The detail tip below gets this listener in both cases, so it opens the details screen
        // even when the progress views are made non-clickable.
        if (clickProgressToDetails) {
            stepProgressView.setOnClickListener(this);
            oldProgressView.setOnClickListener(this);
        } else {
            stepProgressView.setClickable(false);
            oldProgressView.setClickable(false);
        }
        tf = TypefaceCache.get(getResources().getAssets(), "fonts/DIN-Regular.otf");
        TextView detailTip = (TextView) findViewById(R.id.detail_tip);
        detailTip.setTypeface(tf);
        detailTip.setOnClickListener(this);

        ((TextView) findViewById(R.id.de_tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.step_tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.time_tip)).setTypeface(tf);
        ((TextView) findViewById(R.id.cost_tip)).setTypeface(tf);
        distanceTip.setTypeface(tf);

        oldProgressPanel = findViewById(R.id.old_progress_panel);
        weekStepLayout = findViewById(R.id.week_step_layout);
        setVerticalScrollBarEnabled(false);
        // The bottom margin of the week step layout depends on which progress layout is visible,
        // so it is reassigned in each branch.
        LayoutParams lp = (LayoutParams) weekStepLayout.getLayoutParams();
        if (DeviceCapabilities.supportsProgressRing()) {
            findViewById(R.id.old_progress_panel).setVisibility(View.GONE);
            stepProgressView.setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.VISIBLE);
            findViewById(R.id.line4).setVisibility(View.VISIBLE);
            lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.health_detail_bottom);
            weekStepLayout.setLayoutParams(lp);
        } else {
            stepProgressView.setVisibility(View.GONE);
            findViewById(R.id.old_progress_panel).setVisibility(View.VISIBLE);
            findViewById(R.id.line1).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            lp.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.health_detail_old_bottom);
            weekStepLayout.setLayoutParams(lp);
        }
        // dayOffset is still 0 here, so the first fill shows the newest day.
        refresh();
    }

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences prefs, String key) {
            // Only the units key triggers an update; other preference changes are ignored.
            if ("units".equals(key)) {
                onUnitsChanged();
            }
        }
    };

    /**
     * Re-reads the unit setting into the cached imperial flag, swaps the distance tip text, and
     * refreshes so distances are recomputed in the new unit.
     */
    private void onUnitsChanged() {
        imperial = UnitsUtility.isImperial(getContext());
        if (UnitsUtility.isImperial(getContext())) {
            distanceTip.setText(R.string.health_detail_distance_miles_tip);
        } else {
            distanceTip.setText(R.string.health_detail_distance_tip);
        }
        refresh();
    }

    public void setTime(int position) {
        // The last position of getDayList() maps to offset 0. With 7 days, position 6 gives 0 and
        // position 0 gives 6. A position past the end gives a negative offset, for which both
        // update methods skip loading and show zeros.
        dayOffset = recordManager.getDayList().size() - position - 1;
        refresh();
    }

    private void updateDetailViews() {
        List<Recorder.Item> list = new ArrayList<Recorder.Item>();
        List<Recorder.Item> runList = new ArrayList<Recorder.Item>();
        List<Integer> allDayList = new ArrayList<Integer>();
        DaySummary summary = null;
        if (dayOffset >= 0) {
            list = new ArrayList<Recorder.Item>();
            runList = new ArrayList<Recorder.Item>();
            allDayList = new ArrayList<Integer>();
            // loadDay fills the three lists for the chosen offset: step items, run items, and
            // allDayList, whose size becomes deCount.
            recordManager.loadDay(list, runList, allDayList, dayOffset);
            summary = RecordManager.getInstance(context).getSummary(dayOffset);
        }
        int deCount = allDayList.size();
        int walkStep = 0;
        for (int i = 0; i < list.size(); i++) {
            walkStep += list.get(i).value;
        }
        Logger3.info("HealthDetailView", "sum of step %d, for day %d", walkStep, dayOffset + 1);

        int runTime = 0;
        for (int i = 0; i < runList.size(); i++) {
            runTime += runList.get(i).value;
        }
        // The summed run values go through TimeConverter.secondsToCeilMinutes before the ratio, so
        // the fixed 30 below is compared with the converted value that is also displayed.
        runTime = TimeConverter.secondsToCeilMinutes(runTime);
        int goal = ProfileManager.getInstance().getProfile(getContext()).stepGoal;
        // Logs the raw step list when run time exists but no steps were counted.
        if (walkStep == 0 && runTime > 0) {
            Logger3.warning("HealthDetailView", "Step 0, step list %s", list);
        }
        // Each ratio is a percentage that the int cast truncates and nothing caps. For example,
        // 4000 steps against a goal of 8000 gives 50, 45 against 30 gives 150, and 3 against 9
        // gives 33. A goal of 0 or less yields 0 instead of an infinite or NaN float.
        float stepRatio = goal > 0 ? 100.0F * walkStep / goal : 0.0F;
        float timeRatio = 30 > 0 ? 100.0F * runTime / 30 : 0.0F;
        float deRatio = 9 > 0 ? 100.0F * deCount / 9 : 0.0F;
        // Slot index 1 carries steps, 2 carries time and 4 carries deCount; slot 3 is not set
        // here.
        stepProgressView.setProgress(1, (int) stepRatio, false);
        stepProgressView.setProgress(2, (int) timeRatio, false);
        stepProgressView.setProgress(4, (int) deRatio, false);

        int cal = 0;
        boolean isImperial = UnitsUtility.isImperial(getContext());
        float distance = 0.0F;
        if (summary != null) {
            // The summary distance is divided by 1000 and then converted with km2Miles when
            // imperial. With no summary, for a negative offset, distance and calories stay 0.
            distance = summary.distance / 1000.0F;
            cal = summary.calories;
        }
        if (isImperial) {
            distance = UnitsUtility.km2Miles(distance);
        }
        distanceText.setText(String.format(distanceFormat, distance));
        stepText.setText(String.valueOf(walkStep));
        timeText.setText(String.valueOf(runTime));
        deText.setText(String.valueOf(deCount));
        calorieText.setText(String.valueOf(cal));
    }

    /**
     * The older panel shows only the step count and its progress against the goal, plus distance
     * and calories.
     */
    private void updateOldViews(){
        List<Recorder.Item> list = new ArrayList<Recorder.Item>();
        DaySummary summary = null;
        int step = 0;
        float distance = 0.0F;
        int cal = 0;
        if (dayOffset >= 0) {
            summary = RecordManager.getInstance(context).getSummary(dayOffset);
            list = new ArrayList<Recorder.Item>();
            List<Recorder.Item> runList = new ArrayList<Recorder.Item>();
            List<Integer> allDayList = new ArrayList<Integer>();
            recordManager.loadDay(list, runList, allDayList, dayOffset);
        }

        if(list.size() > 0){
            for (int i = 0; i < list.size(); i++) {
                step += list.get(i).value;
            }
        }

        int goal = ProfileManager.getInstance().getProfile(getContext()).stepGoal;
        float ratio = goal > 0 ? 100.0F * step / goal : 0.0F;
        oldProgressView.setProgress(1, (int) ratio, false);
        if(summary != null){
            distance = summary.distance / 1000.0F;
            cal = summary.calories;
        }
        // This uses the cached imperial flag, which the constructor and onUnitsChanged keep
        // current, instead of querying the setting again.
        if (imperial) {
            distance = UnitsUtility.km2Miles(distance);
        }

        oldStepText.setText(String.valueOf(step));
        distanceText.setText(String.format(distanceFormat, distance));
        calorieText.setText(String.valueOf(cal));
    }

    public void refresh() {
        // The same capability check as initViews, so the views updated are the ones made visible
        // there.
        if (DeviceCapabilities.supportsProgressRing()) {
            updateDetailViews();
        } else {
            updateOldViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Opens HealthActivity from this view's context and records the click under the
        // health_center page with the health_detail_entrance button.
        Intent intent = new Intent(getContext(), HealthActivity.class);
        getContext().startActivity(intent);
        CompanionTracker.getInstance().getBuilderFactory("fitness").click()
                .page("health_center").button("health_detail_entrance").track();
    }

    public float getStepSize() {
        float stepSize = 0.0f;
        float height = ProfileManager.getInstance().getProfile(getContext()).height;
        // Heights above 193 clamp to 0.72 and below 150 to 0.56; between them a cubic polynomial
        // in height is used. At 170 it gives 17.244 + 4.341 - 14.842 - 6.088 ≈ 0.656, at 150 about
        // 0.555 and at 193 about 0.712, so the curve nearly meets both clamped ends.
        if (height > 193) {
            stepSize = 0.72f;
        } else if (height < 150) {
            stepSize = 0.56f;
        } else {
            stepSize = (float) (height * 0.101438 + (8.83569 * Math.pow(10.0, -7.0) * (height * height * height)
                    - 0.00051355 * (height * height)) - 6.08792);
        }
        return stepSize;
    }
}
