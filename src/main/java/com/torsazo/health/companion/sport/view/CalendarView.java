package com.torsazo.health.companion.sport.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import companion.misc.SportDateUtils;

/**
 * A month as a grid of day cells, a week a row, under a row of weekday names. Days with sport are
 * marked (activated), the day the list shows is highlighted (selected), and a tap on a day reports
 * that day's bounds.
 */
public class CalendarView extends LinearLayout {
    private final List<TextView> dayCells = new ArrayList<>();
    private OnDateClickListener listener;
    private Date monthDate;
    private List<Integer> sportDates = new ArrayList<>();
    private int downIndex;

    public interface OnDateClickListener {
        void onDateClick(Date dayBegin, Date dayEnd, Date date);
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setMonthDate(new Date());
    }

    /** Lays out the month of date. */
    public void setMonthDate(Date date) {
        monthDate = date;
        removeAllViews();
        dayCells.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int firstDay = calendar.getFirstDayOfWeek();
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        LinearLayout row = newRow();
        for (int i = 0; i < 7; i++) {
            row.addView(newCell(names[(firstDay - 1 + i) % 7 + 1]));
        }
        int lead = (calendar.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        row = newRow();
        for (int i = 0; i < lead; i++) {
            row.addView(newCell(""));
        }
        for (int day = 1; day <= days; day++) {
            if (row.getChildCount() == 7) {
                row = newRow();
            }
            TextView cell = newCell(String.valueOf(day));
            cell.setBackground(dayBackground());
            final int clicked = day;
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClick(clicked);
                }
            });
            row.addView(cell);
            dayCells.add(cell);
        }
        while (row.getChildCount() < 7) {
            row.addView(newCell(""));
        }
        refreshMarks();
    }

    /** Marks these days of the month (from 1) as days with sport. */
    public void setSportDates(List<Integer> days) {
        sportDates = new ArrayList<>(days);
        refreshMarks();
    }

    /** Highlights this day of the month (from 1); 0 highlights none. */
    public void setDownIndex(int day) {
        downIndex = day;
        refreshMarks();
    }

    public void setOnItemClickListener(OnDateClickListener listener) {
        this.listener = listener;
    }

    private void onDayClick(int day) {
        setDownIndex(day);
        if (listener == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(monthDate);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        Date date = calendar.getTime();
        listener.onDateClick(new Date(SportDateUtils.getStartTime(date)),
                new Date(SportDateUtils.getEndTime(date)), date);
    }

    private void refreshMarks() {
        for (int i = 0; i < dayCells.size(); i++) {
            TextView cell = dayCells.get(i);
            cell.setActivated(sportDates.contains(i + 1));
            cell.setSelected(downIndex == i + 1);
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView newCell(String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int pad = (int) (2 * getResources().getDisplayMetrics().density);
        cell.setPadding(0, pad, 0, pad);
        cell.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    /** A ring for the highlighted day, a filled circle for a day with sport. */
    private StateListDrawable dayBackground() {
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.GRAY);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0x3300B0A0);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_selected}, ring);
        background.addState(new int[] {android.R.attr.state_activated}, dot);
        return background;
    }
}
