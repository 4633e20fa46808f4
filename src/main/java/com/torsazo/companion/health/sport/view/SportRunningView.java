/*
 * Live screen for a running RunningRecord: elapsed time, up to two extra metrics, a level icon
 * taken from the latest segment's pace, the sport type's name and an embedded LargeSportContainer.
 * onDataChanged refreshes all of these from each valid record and keeps the record in sportRecord.
 * startPulse reads sportRecord to decide whether to schedule pulseRunnable on pulseView. The
 * container is initialised during inflation with callbacks that hold this view.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torsazo.companion.health.sport.data.pojo.SportDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mms.BaseSportView;
import mms.ContextOverlayRenderer;
import mms.DataCallback;
import mms.RefreshRunnable;
import mms.ResourceRegistry;
import mms.RunningRecord;
import mms.SportRunningDataCallback;
import mms.SportRunningStartCallback;
import mms.SportSegment;
import mms.SportTextFormatter;
import mms.SportTypeDetail;
import mms.SportTypeStyle;

public class SportRunningView extends BaseSportView<RunningRecord> {

    TextView durationText;
    ViewGroup metricsGroup;
    List<TextView> valueTexts;
    List<TextView> unitTexts;
    List<TextView> labelTexts;
    TextView paceText;
    ImageView iconView;
    View hintView;
    public View pulseView;
    /**
     * The last valid record received. It stays null until the first onDataChanged, and while it is
     * null startPulse schedules nothing.
     */
    RunningRecord sportRecord;
    /**
     * A single runnable instance, so removeCallbacks can cancel the exact one posted earlier.
     */
    private Runnable pulseRunnable = new RefreshRunnable(this);

    LargeSportContainer sportContainer;

    public SportRunningView(Context context) {
        super(context);
    }

    public SportRunningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportRunningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
        // Runs right after binding, while sportRecord is still null, so it only hides pulseView
        // and clears pending callbacks.
        startPulse();
    }

    private void bindViews() {
        bindSportContainer();

        durationText = findText(2131624643);
        metricsGroup = (ViewGroup) findViewById(2131624645);

        // Index i in valueTexts, unitTexts and labelTexts forms one metric slot, and there are two
        // slots.
        valueTexts = new ArrayList<>(2);
        valueTexts.add(findText(2131624646));
        valueTexts.add(findText(2131624649));

        unitTexts = new ArrayList<>(2);
        unitTexts.add(findText(2131624647));
        unitTexts.add(findText(2131624650));

        labelTexts = new ArrayList<>(2);
        labelTexts.add(findText(2131624648));
        labelTexts.add(findText(2131624651));

        paceText = (TextView) findViewById(2131624625);
        iconView = (ImageView) findViewById(2131624626);
        pulseView = findViewById(2131624623);

        hintView = findViewById(2131624627);
    }

    private void bindSportContainer() {
        sportContainer = (LargeSportContainer) findViewById(2131624622);
        sportContainer.init(new ContextOverlayRenderer(getContext()),
                new SportRunningStartCallback(this), new SportRunningDataCallback(this));
    }

    private TextView findText(@IdRes int id) {
        return (TextView) findViewById(id);
    }

    @Override
    public void onDataChanged(DataCallback<RunningRecord> dataCallback, RunningRecord sportRecord) {
        // Invalid records are dropped before being stored, so sportRecord only ever holds a valid
        // record.
        if (sportRecord == null || !sportRecord.isValid()) return;
        this.sportRecord = sportRecord;
        Resources resources = getResources();
        ResourceRegistry resourceRegistry = ResourceRegistry.getInstance(resources);

        // get last segment
        SportSegment lastSegment;
        List<SportSegment> segments = sportRecord.segments;
        if (segments == null || segments.isEmpty()) {
            // A new SportSegment is used when there are no segments, so lastSegment is never null
            // below.
            lastSegment = new SportSegment();
        } else {
            lastSegment = segments.get(segments.size() - 1);
        }

        int index = 0;
        SportDataType[] metrics = SportDataType.values();
        // Duration always goes to durationText. Other types that have a value fill the slots in
        // enum order until both are used, and any later types are skipped.
        for (SportDataType dataType : metrics) {
            SportTypeStyle typeStyle = resourceRegistry.getDataTypeStyles().get(dataType);
            if (dataType == SportDataType.Duration) {
                String duration = formatDuration((long) sportRecord.getValue(dataType));
                durationText.setText(duration);
            } else if (sportRecord.hasValue(dataType)) {
                SportTextFormatter.setValue(valueTexts.get(index), sportRecord.getValue(dataType), typeStyle.valueFormat);
                unitTexts.get(index).setText(typeStyle.unit);
                labelTexts.get(index).setText(typeStyle.label);
                index++;
                if (index >= valueTexts.size()) {
                    break;
                }
            }
        }
        // The metrics row shows only when both slots were filled. With zero or one metric it is
        // GONE, which also hides a half-filled slot.
        metricsGroup.setVisibility(index >= valueTexts.size() ? View.VISIBLE : View.GONE);

        // A pace of -1 leaves the icon as it was and skips the pulse.
        if (lastSegment.pace != -1) {
            int level = resourceRegistry.getLevelCount();
            double pace = lastSegment.pace;
            // With a registry level count of n, calcLevel receives n - 1 and subtracts one more.
            // For example, n = 5 and pace 100 give a percent of 0.5, so (int)(0.5 * 3) + 1 = 2.
            int value = calcLevel(pace, level - 1);
            int icon = resourceRegistry.getLevelIcon(value);
            iconView.setImageResource(icon);
            if (lastSegment.shouldPulse()) startPulse();
        }
        // Icon visibility follows hasPace, separately from whether the icon was updated above.
        iconView.setVisibility(sportRecord.hasPace() ? View.VISIBLE : View.GONE);

        SportTypeDetail sportTypeDetail = resourceRegistry.getSportTypeDetails().get(sportRecord.sportType);
        paceText.setText(sportTypeDetail.name);

        sportContainer.updateState(sportRecord);
        // The hint shows for real records and is hidden for placeholders.
        hintView.setVisibility(sportRecord.placeholder ? View.GONE : View.VISIBLE);
    }

    /**
     * Minutes and seconds are the remainders left after whole hours and whole minutes. For
     * example, 3,725,000 ms is 1 h, 62 min and 3725 s, giving 01:02:05. Under an hour only MM:SS
     * shows, so 125,000 ms gives 02:05.
     */
    private static String formatDuration(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        return hours > 0 ? String.format("%02d:%02d:%02d", hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                seconds - TimeUnit.MINUTES.toSeconds(minutes)) :
                String.format("%02d:%02d", minutes,
                        seconds - TimeUnit.MINUTES.toSeconds(minutes));
    }

    private int calcLevel(double pace, int level) {
        // A negative pace maps to level 0, and a pace of 200 or more is capped at the top level.
        if (pace < 0) return 0;
        double max = 200;
        double percent = pace / max;
        if (percent > 1) percent = 1;
        return (int) (percent * (level - 1)) + 1;
    }

    private void startPulse() {
        // Hiding the view and removing any queued runnable first means repeated calls leave at
        // most one pulse pending.
        pulseView.setVisibility(View.GONE);
        pulseView.removeCallbacks(pulseRunnable);
        if (sportRecord == null || !sportRecord.isActive()) return;

        // The delay, in milliseconds, comes from an integer resource.
        int delay = getResources().getInteger(2131427343);
        pulseView.postDelayed(pulseRunnable, delay);
    }
}
