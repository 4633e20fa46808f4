/*
 * Summary screen for a finished SportRecord: its time range, a goal progress ring, the goal
 * metric's value and a grid of every metric the record holds. After inflation it binds its child
 * views and initialises the embedded LargeSportContainer. onDataChanged then fills all of them
 * from each record and passes the record to the container's updateState. The goal type falls back
 * to Duration when unset, and its registry style supplies the colour, unit and number format.
 */
package com.torsazo.companion.health.sport.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torsazo.companion.view.CircleProgressView;
import com.torsazo.companion.health.sport.data.pojo.SportDataType;

import java.util.Calendar;
import java.util.Locale;

import mms.BaseSportView;
import mms.ContextOverlayRenderer;
import mms.DataCallback;
import mms.ResourceRegistry;
import mms.SportDataAdapter;
import mms.SportDataEntry;
import mms.SportFinishedDataCallback;
import mms.SportFinishedStartCallback;
import mms.SportRecord;
import mms.SportTextFormatter;
import mms.SportTypeStyle;

public class SportFinishedView extends BaseSportView<SportRecord> {

    TextView dateTimeText;
    TextView durationText;
    TextView distanceText;
    ViewGroup progressGroup;
    TextView percentText;
    TextView caloriesText;
    TextView unitText;
    CircleProgressView progressView;

    GridView dataGrid;
    SportDataAdapter dataAdapter;

    LargeSportContainer sportContainer;

    private ResourceRegistry resourceRegistry;

    public SportFinishedView(Context context) {
        super(context);
    }

    public SportFinishedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SportFinishedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must be set before any onDataChanged, which reads its data type styles.
        resourceRegistry = ResourceRegistry.getInstance(getResources());

        bindViews();
    }

    private void bindViews() {
        bindSportContainer();

        dateTimeText = (TextView) findViewById(2131624634);
        durationText = (TextView) findViewById(2131624635);
        distanceText = (TextView) findViewById(2131624636);
        caloriesText = (TextView) findViewById(2131624637);
        unitText = (TextView) findViewById(2131624638);
        progressGroup = (ViewGroup) findViewById(2131624639);
        percentText = (TextView) findViewById(2131624641);
        progressView = (CircleProgressView) findViewById(2131624640);

        dataGrid = (GridView) findViewById(2131624633);
        dataAdapter = new SportDataAdapter(getContext());
        dataGrid.setAdapter(dataAdapter);
    }

    private void bindSportContainer() {
        sportContainer = (LargeSportContainer) findViewById(2131624622);
        // init creates the container's sport view at once, so the container must exist in the
        // inflated layout.
        sportContainer.init(new ContextOverlayRenderer(getContext()),
                new SportFinishedStartCallback(this), new SportFinishedDataCallback(this));
    }

    @Override
    public void onDataChanged(DataCallback<SportRecord> dataCallback, SportRecord sportRecord) {
        // Placeholder records are ignored, so the previous values stay on screen.
        if (sportRecord == null || sportRecord.placeholder) return;

        long startTime = sportRecord.startTime;
        long endTime = sportRecord.endTime;
        // Only the start shows the date (yy/MM/dd HH:mm). The end shows just HH:mm.
        String dateTime = formatDateTime(startTime) + " - " + formatTime(endTime);
        dateTimeText.setText(dateTime);

        SportDataType dataType = sportRecord.goalType;
        if (dataType == null) dataType = SportDataType.Duration;
        // The registry's style map must hold an entry for the goal type, because typeStyle's
        // fields are read below in both branches.
        SportTypeStyle typeStyle = resourceRegistry.getDataTypeStyles().get(dataType);
        double value = sportRecord.getValue(dataType);
        double goal = sportRecord.goal;

        // A positive goal shows the ring. A zero or negative goal hides the ring with INVISIBLE,
        // so it keeps its space in the layout.
        if (goal > 0) {
            progressGroup.setVisibility(View.VISIBLE);
            // For example, a value of 3000 against a goal of 5000 gives 60, shown as "60". A value
            // of 7500 gives 150, shown as "150", while the ring is capped at 100.
            double percent = 100 * value / goal;
            // Negative values are clamped to 0 for both the text and the ring.
            if (percent < 0) percent = 0;
            percentText.setText(String.format("%.0f", percent));
            progressView.setProgress(percent <= 100 ? (float) percent : 100F);
            progressView.setColor(getResources().getColor(typeStyle.color));
            // caloriesText gets the goal itself, not the achieved value, in the goal type's
            // format.
            SportTextFormatter.setValue(caloriesText, goal, typeStyle.valueFormat);
            unitText.setText(typeStyle.unit);
        } else {
            progressGroup.setVisibility(View.INVISIBLE);
            caloriesText.setText(2131165849);
            unitText.setText("");
        }

        // The achieved value of the goal type goes into durationText and its unit into
        // distanceText, whatever the goal type is.
        SportTextFormatter.setValue(durationText, value, typeStyle.valueFormat);
        distanceText.setText(typeStyle.unit);
        sportContainer.updateState(sportRecord);

        // The grid is rebuilt on each record. Only types whose hasValue is true get an entry, in
        // enum order, and the adapter is told the goal type.
        dataAdapter.clear();
        dataAdapter.setGoalType(dataType);
        for (SportDataType type : SportDataType.values()) {
            if (sportRecord.hasValue(type)) {
                SportDataEntry recordEntry = new SportDataEntry();
                recordEntry.type = type;
                recordEntry.value = sportRecord.getValue(type);
                dataAdapter.add(recordEntry);
            }
        }
        dataAdapter.notifyDataSetChanged();
    }

    private static String formatDateTime(long time) {
        // Locale.ENGLISH only sets the Calendar's locale. The time zone stays the default, so the
        // clock times shown follow the device's zone.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        String format = "yy/MM/dd HH:mm";
        return DateFormat.format(format, calendar).toString();
    }

    private static String formatTime(long time) {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(time);
        String format = "HH:mm";
        return DateFormat.format(format, calendar).toString();
    }
}
