/*
 * Shows the user's step, activity-time and count records in day, week or month mode, with a date
 * picker and a ViewPager showing the same period. The active mode's picker and the pager are kept
 * in step through the shared `selectedIndex`: picker changes move the pager, and swipes nudge the
 * picker by one. Each mode rebuilds its period titles from `HealthRecordManager` time lists. Pages
 * reuse a pool of six pre-inflated views per layout. Only the selected page asks the record
 * manager for data; every other page shows zeros. `onCreate` must build all views and pools before
 * its closing `setMode(2)` call, which opens week mode.
 */
package com.torsazo.health.companion;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.health.companion.provider.Recorder;
import com.torsazo.health.companion.ui.DatePicker;
import com.torsazo.health.companion.ui.HealthCountProgressView;
import com.torsazo.health.companion.ui.HealthTimeProgressView;
import com.torsazo.health.companion.ui.PageTabStrip;
import com.torsazo.log.page.PageTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import companion.misc.CompanionTracker;
import companion.misc.ConfirmDialog;
import companion.misc.HealthDataSync;
import companion.misc.HealthFeature;
import companion.misc.HealthGoal;
import companion.misc.HealthGoalManager;
import companion.misc.HealthInfoDialog;
import companion.misc.HealthRecordManager;
import companion.misc.PageNames;
import companion.misc.R;
import companion.misc.TimeConverter;
import companion.misc.TypefaceCache;

/**
 * Registers itself in `onCreate` as the listener for the pager, all three pickers and the shared
 * record manager, so all navigation and loading events come back to the methods below.
 */
public class HealthActivity extends Activity implements ViewPager.OnPageChangeListener,
        DatePicker.OnScrollListener, DatePicker.OnValueChangeListener, HealthRecordManager.OnLoadingListener {
    /**
     * Read once in `onCreate` from `HealthGoalManager`. `stepGoal` drives the step percentages and
     * detail views. `countGoal` only reaches the day view's count detail, while the count text and
     * percentage use a fixed 9.
     */
    private int stepGoal;
    private int countGoal;

    private DatePicker dayPicker;
    private DatePicker weekPicker;
    private DatePicker monthPicker;
    /**
     * Points at whichever of the three pickers the current mode shows. It is null until the first
     * `setMode` call, so `onPageSelected` and `jumpToToday` need a mode to have been set.
     */
    private DatePicker currentPicker;

    private TextView dayLabel;
    private TextView weekLabel;
    private TextView monthLabel;
    private ImageView todayButton;
    private PageTabStrip tabStrip;
    private HealthRecordManager recordManager;
    /**
     * Despite its name, this holds the last scroll state reported by the picker. `syncPager`
     * treats 0 as idle and only moves the pager then.
     */
    private int selectedPosition = 0;
    /**
     * Index of the selected period in the current mode's title list. It is -1 before the first
     * mode is set. The adapters compare page positions to it to decide which page loads data.
     */
    private int selectedIndex = -1;
    private List<String> dayTitles;
    private List<String> weekTitles;
    private List<String> monthTitles;
    private ViewPager pager;

    /**
     * 1 = day, 2 = week, 3 = month, -1 = no mode yet. It selects the title list, the adapter, the
     * record loader and the tracking tag.
     */
    private int tabType = -1;

    /**
     * Six pages per layout are inflated up front and reused; a holder is free while its root view
     * has no parent.
     */
    private List<DayListHolder> dayHolders = new ArrayList();
    private List<DaysListHolder> listHolders = new ArrayList();
    /**
     * Maps a pager position to the holder last instantiated there, so `onPageSelected` can refresh
     * that page. Entries are overwritten when a position is built again, never removed.
     */
    private Map<Integer, DayListHolder> dayHolderMap = new HashMap();
    private Map<Integer, DaysListHolder> listHolderMap = new HashMap();
    private ConfirmDialog loadingDialog;
    private int todayMargin;
    private int datePickerSize;
    private PageTracker pageTracker;

    /**
     * Tab labels switch mode: month, week and day map to modes 3, 2 and 1 and to tab-strip
     * positions 2, 1 and 0. The three row titles open an info dialog with 0, 1 or 2 for steps,
     * time and count.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.month) {
                tabStrip.setScrollPosition(2, 0.0f);
                setMode(3);
            } else if (id == R.id.week) {
                tabStrip.setScrollPosition(1, 0.0f);
                setMode(2);
            } else if (id == R.id.day) {
                tabStrip.setScrollPosition(0, 0.0f);
                setMode(1);
            } else if (id == R.id.base_titlebar_back) {
                finish();
            } else if (id == R.id.step_title) {
                new HealthInfoDialog(HealthActivity.this, 0).show();
            } else if (id == R.id.time_title) {
                new HealthInfoDialog(HealthActivity.this, 1).show();
            } else if (id == R.id.count_title) {
                new HealthInfoDialog(HealthActivity.this, 2).show();
            } else if (id == R.id.today) {
                jumpToToday();
            }
        }
    };

    /**
     * Pager adapter for day mode: one page per entry in `dayTitles`, each page backed by a pooled
     * `DayListHolder` view.
     */
    class DayListAdapter extends PagerAdapter {
        DayListAdapter() {
        }

        @Override
        public int getCount() {
            return HealthActivity.this.dayTitles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        /**
         * Takes a free pooled holder and records it for this position. `obtainFreeDayHolder`
         * returns null when all six views are attached. With an offscreen limit of one, the pager
         * normally keeps only the current page and one neighbour on each side.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DayListHolder holder = HealthActivity.this.obtainFreeDayHolder();
            HealthActivity.this.dayHolderMap.put(position, holder);
            // Only the page at `selectedIndex` loads its record data. Any other page binds with
            // -1, which shows zero values until `onPageSelected` refreshes it.
            if (HealthActivity.this.selectedIndex == position) {
                holder.bind(HealthActivity.this.selectedIndex);
            } else {
                holder.bind(-1);
            }
            View v = holder.getRootView();
            container.addView(v);
            return v;
        }
    }

    /**
     * Wraps one day page: for steps, time and count it holds a number label, a percentage label, a
     * bar and a detail view.
     */
    class DayListHolder {
        View rootView;
        TextView stepNumber;
        TextView stepPercent;
        ProgressBar stepBar;
        HealthTimeProgressView stepDetail;
        TextView timeNumber;
        TextView timePercent;
        ProgressBar timeBar;
        HealthTimeProgressView timeDetail;
        TextView countNumber;
        TextView countPercent;
        ProgressBar countBar;
        HealthCountProgressView countDetail;
        View stepRow;
        View timeRow;
        View countRow;

        /**
         * Re-binds with a real index; `onPageSelected` calls this for pages that were first bound
         * with -1.
         */
        public void refresh(int index) {
            bind(index);
        }

        public View getRootView() {
            return rootView;
        }

        /**
         * Finds the page's widgets, gives the number and percentage labels the DIN typeface, and
         * routes the three row titles to the shared click listener.
         */
        public DayListHolder(View view) {
            rootView = view;
            Typeface tf = TypefaceCache.get(HealthActivity.this.getResources().getAssets(), "fonts/DIN-Regular.otf");
            this.stepNumber = (TextView) view.findViewById(R.id.step_number);
            this.stepPercent = (TextView) view.findViewById(R.id.step_percent);
            this.stepNumber.setTypeface(tf);
            this.stepPercent.setTypeface(tf);
            this.stepBar = (ProgressBar) view.findViewById(R.id.step_progress);
            this.stepDetail = (HealthTimeProgressView) view.findViewById(R.id.step_detail_progress);
            this.timeNumber = (TextView) view.findViewById(R.id.time_number);
            this.timePercent = (TextView) view.findViewById(R.id.time_percent);
            this.timeNumber.setTypeface(tf);
            this.timePercent.setTypeface(tf);
            this.timeBar = (ProgressBar) view.findViewById(R.id.time_progress);
            this.timeDetail = (HealthTimeProgressView) view.findViewById(R.id.time_detail_progress);
            this.countNumber = (TextView) view.findViewById(R.id.count_number);
            this.countPercent = (TextView) view.findViewById(R.id.count_percent);
            this.countNumber.setTypeface(tf);
            this.countPercent.setTypeface(tf);
            this.countBar = (ProgressBar) view.findViewById(R.id.count_progress);
            this.countDetail = (HealthCountProgressView) view.findViewById(R.id.count_detail_progress);
            view.findViewById(R.id.step_title).setOnClickListener(HealthActivity.this.clickListener);
            view.findViewById(R.id.time_title).setOnClickListener(HealthActivity.this.clickListener);
            view.findViewById(R.id.count_title).setOnClickListener(HealthActivity.this.clickListener);
            this.stepRow = view.findViewById(R.id.step_row);
            this.timeRow = view.findViewById(R.id.time_row);
            this.countRow = view.findViewById(R.id.count_row);
            // With the feature supported, all three rows show and the step detail gets the
            // standard height. Otherwise only the step row shows, and it uses the older height and
            // margins.
            if (HealthFeature.isSupported()) {
                this.timeRow.setVisibility(View.VISIBLE);
                this.countRow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        this.stepDetail.getLayoutParams();
                params.height = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_detail_height);
                this.stepDetail.setLayoutParams(params);
            } else {
                this.timeRow.setVisibility(View.GONE);
                this.countRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        this.stepDetail.getLayoutParams();
                params.height = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_detail_old_height);
                this.stepDetail.setLayoutParams(params);
                params.topMargin = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_old_top_margin);
                params.bottomMargin = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_old_bottom_margin);
            }
        }

        /**
         * A negative `preIndex` skips loading, so every list stays empty and each figure and
         * percentage renders as 0. Otherwise `loadDayData` fills the three lists for that day
         * index.
         */
        public void bind(int preIndex) {
            String stepUnit = HealthActivity.this.getResources().getString(R.string.health_step_unit);
            String timeUnit = HealthActivity.this.getResources().getString(R.string.health_time_unit);
            String countUnit = HealthActivity.this.getResources().getString(R.string.health_count_unit);
            List<Recorder.Item> stepItems = new ArrayList();
            List<Recorder.Item> timeItems = new ArrayList();
            List<Integer> countItems = new ArrayList();
            if (preIndex >= 0) {
                stepItems = new ArrayList();
                timeItems = new ArrayList();
                countItems = new ArrayList();
                HealthActivity.this.recordManager.loadDayData(stepItems, timeItems, countItems, preIndex);
            }
            // The count shown is the number of entries in `countItems`, not a sum of their values.
            int timeItemCount = countItems.size();
            int stepCount = 0;
            for (int i = 0; i < stepItems.size(); i++) {
                stepCount += stepItems.get(i).value;
            }
            // Sums the raw seconds and, in the same pass, replaces each item's value with
            // `TimeConverter.secondsToCeilMinutes` of it for the minute-based detail view.
            int secondCount = 0;
            for (int i = 0; i < timeItems.size(); i++) {
                secondCount += timeItems.get(i).value;
                timeItems.get(i).value =
                        TimeConverter.secondsToCeilMinutes(timeItems.get(i).value);
            }
            // The total converts the summed seconds once instead of adding the converted item
            // values, so it can differ from the sum of the per-item minutes.
            int minuteCount = TimeConverter.secondsToCeilMinutes(secondCount);
            this.stepNumber.setText(stepCount + "/" + HealthActivity.this.stepGoal + " " + stepUnit);
            // The time target is a fixed 30 minutes and the count target a fixed 9; neither comes
            // from the user's goal.
            this.timeNumber.setText(minuteCount + "/" + 30 + " " + timeUnit);
            this.countNumber.setText(timeItemCount + "/" + 9 + " " + countUnit);
            int stepPercentValue;
            // Integer percentage, floored and capped at 100. For example, 4500 steps against a
            // 6000 goal gives 450000 / 6000 = 75. A goal of zero reaches the else branch for any
            // non-negative count, so no division happens.
            if (stepCount < HealthActivity.this.stepGoal) {
                stepPercentValue = (stepCount * 100) / HealthActivity.this.stepGoal;
            } else {
                stepPercentValue = 100;
            }
            String percent = HealthActivity.this.getResources().getString(R.string.percent_unit);
            String valueStr = String.valueOf(stepPercentValue);
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(HealthActivity.this.getResources().
                    getDimensionPixelSize(R.dimen.health_list_title_percent));
            AbsoluteSizeSpan sizeUnitSpan = new AbsoluteSizeSpan(HealthActivity.this.getResources().
                    getDimensionPixelSize(R.dimen.health_list_title_percent_unit));
            ForegroundColorSpan unitColorSpan = new ForegroundColorSpan(HealthActivity.this.getResources().
                    getColor(R.color.health_count_progress_text_normal));
            ForegroundColorSpan valueColorSpan = new ForegroundColorSpan(HealthActivity.this.getResources().
                    getColor(R.color.health_detail_list_step_title));
            // The digits get the larger size and the metric's colour, and the trailing unit text
            // from `percent_unit` gets the smaller size and grey colour. The same size and unit
            // spans are reused for all three labels.
            SpannableString spannable = new SpannableString(valueStr + percent);
            // 17 is `Spanned.SPAN_INCLUSIVE_EXCLUSIVE`.
            spannable.setSpan(sizeSpan, 0, valueStr.length(), 17);
            spannable.setSpan(valueColorSpan, 0, valueStr.length(), 17);
            spannable.setSpan(sizeUnitSpan, valueStr.length(), spannable.length(), 17);
            spannable.setSpan(unitColorSpan, valueStr.length(), spannable.length(), 17);
            this.stepPercent.setText(spannable);
            this.stepBar.setProgress(stepPercentValue);

            int countPercentValue;
            // Same rule against the fixed target of 9: 3 entries give 300 / 9 = 33, and 9 or more
            // give 100.
            if (timeItemCount < 9) {
                countPercentValue = (timeItemCount * 100) / 9;
            } else {
                countPercentValue = 100;
            }
            String countPercentValueStr = String.valueOf(countPercentValue);
            ForegroundColorSpan countValueSpan = new ForegroundColorSpan(HealthActivity.this.getResources().
                    getColor(R.color.health_detail_list_count_title));
            spannable = new SpannableString(countPercentValue + percent);
            spannable.setSpan(sizeSpan, 0, countPercentValueStr.length(), 17);
            spannable.setSpan(countValueSpan, 0, countPercentValueStr.length(), 17);
            spannable.setSpan(sizeUnitSpan, countPercentValueStr.length(), spannable.length(), 17);
            spannable.setSpan(unitColorSpan, countPercentValueStr.length(), spannable.length(), 17);
            this.countPercent.setText(spannable);
            this.countBar.setProgress(countPercentValue);

            int timePercentValue;
            // Same rule against 30 minutes: 12 minutes give 1200 / 30 = 40.
            if (minuteCount < 30) {
                timePercentValue = (minuteCount * 100) / 30;
            } else {
                timePercentValue = 100;
            }
            String timePercentValueStr = String.valueOf(timePercentValue);
            ForegroundColorSpan timeValueSpan = new ForegroundColorSpan(HealthActivity.this.getResources().
                    getColor(R.color.health_detail_list_time_title));
            spannable = new SpannableString(timePercentValue + percent);
            spannable.setSpan(sizeSpan, 0, timePercentValueStr.length(), 17);
            spannable.setSpan(timeValueSpan, 0, timePercentValueStr.length(), 17);
            spannable.setSpan(sizeUnitSpan, timePercentValueStr.length(), spannable.length(), 17);
            spannable.setSpan(unitColorSpan, timePercentValueStr.length(), spannable.length(), 17);
            this.timePercent.setText(spannable);
            this.timeBar.setProgress(timePercentValue);

            // Detail views get the per-item lists: step values as loaded, time values already
            // converted above, and count entries with the user's count goal.
            this.stepDetail.setStepData(stepItems, 0, HealthActivity.this.stepGoal, HealthActivity.this.tabType);
            this.timeDetail.setMinuteData(timeItems, 0, 30, HealthActivity.this.tabType);
            this.countDetail.setData(countItems, HealthActivity.this.countGoal);
        }
    }

    /**
     * Pager adapter for week and month modes. The page count follows `tabType`, and any other mode
     * gives 0 pages.
     */
    class DaysListAdapter extends PagerAdapter {
        DaysListAdapter() {
        }

        @Override
        public int getCount() {
            if (HealthActivity.this.tabType == 2) {
                return HealthActivity.this.weekTitles.size();
            }
            if (HealthActivity.this.tabType == 3) {
                return HealthActivity.this.monthTitles.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        /**
         * Same pooling and selected-page rule as `DayListAdapter.instantiateItem`, using the
         * `DaysListHolder` pool.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            DaysListHolder holder = HealthActivity.this.obtainFreeListHolder();
            HealthActivity.this.listHolderMap.put(position, holder);
            if (HealthActivity.this.selectedIndex == position) {
                holder.bind(HealthActivity.this.selectedIndex);
            } else {
                holder.bind(-1);
            }
            View v = holder.getRootView();
            container.addView(v);
            return v;
        }
    }

    /**
     * Wraps one week or month page: an average label and a detail view each for steps, time and
     * count.
     */
    class DaysListHolder {
        View rootView;
        TextView stepNumber;
        HealthTimeProgressView stepProgress;
        TextView timeNumber;
        HealthTimeProgressView timeProgress;
        TextView countNumber;
        HealthTimeProgressView countProgress;
        View stepRow;
        View timeRow;
        View countRow;

        public void refresh(int index) {
            bind(index);
        }

        public View getRootView() {
            return rootView;
        }

        public DaysListHolder(View view) {
            rootView = view;
            Typeface tf = TypefaceCache.get(HealthActivity.this.getResources().getAssets(), "fonts/DIN-Regular.otf");
            this.stepNumber = (TextView) view.findViewById(R.id.step_number);
            this.stepProgress = (HealthTimeProgressView) view.findViewById(R.id.step_detail_progress);
            this.timeNumber = (TextView) view.findViewById(R.id.time_number);
            this.timeProgress = (HealthTimeProgressView) view.findViewById(R.id.time_detail_progress);
            this.countNumber = (TextView) view.findViewById(R.id.count_number);
            this.countProgress = (HealthTimeProgressView) view.findViewById(R.id.count_detail_progress);
            this.stepNumber.setTypeface(tf);
            this.timeNumber.setTypeface(tf);
            this.countNumber.setTypeface(tf);
            view.findViewById(R.id.step_title).setOnClickListener(HealthActivity.this.clickListener);
            view.findViewById(R.id.time_title).setOnClickListener(HealthActivity.this.clickListener);
            view.findViewById(R.id.count_title).setOnClickListener(HealthActivity.this.clickListener);
            this.stepRow = view.findViewById(R.id.step_row);
            this.timeRow = view.findViewById(R.id.time_row);
            this.countRow = view.findViewById(R.id.count_row);
            // As in the day holder, time and count rows only show when the feature is supported.
            // The step detail's top margin and height switch between the standard and older
            // dimensions.
            if (HealthFeature.isSupported()) {
                this.timeRow.setVisibility(View.VISIBLE);
                this.countRow.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        this.stepProgress.getLayoutParams();
                params.topMargin = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_new_progress_margin);
                params.height = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_detail_height);
                this.stepProgress.setLayoutParams(params);
            } else {
                this.timeRow.setVisibility(View.GONE);
                this.countRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                        this.stepProgress.getLayoutParams();
                params.topMargin = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_new_progress_old_margin);
                params.height = HealthActivity.this.getResources().
                        getDimensionPixelSize(R.dimen.health_list_progress_detail_old_height);
                this.stepProgress.setLayoutParams(params);
            }
        }

        /**
         * Shows per-period averages. A negative `preIndex` loads nothing and shows 0 averages.
         * Otherwise week mode loads weekly data and any other mode loads monthly data.
         */
        public void bind(int preIndex) {
            String avgString = HealthActivity.this.getResources().getString(R.string.health_average);
            String stepUnit = HealthActivity.this.getResources().getString(R.string.health_step_unit);
            String timeUnit = HealthActivity.this.getResources().getString(R.string.health_time_unit);
            String countUnit = HealthActivity.this.getResources().getString(R.string.health_count_unit);
            List<Recorder.Item> stepList = new ArrayList();
            List<Recorder.Item> timeList = new ArrayList();
            List<Recorder.Item> countList = new ArrayList();
            if (preIndex >= 0) {
                if (HealthActivity.this.tabType == 2) {
                    HealthActivity.this.recordManager.loadWeekData(stepList, timeList, countList, preIndex);
                } else {
                    HealthActivity.this.recordManager.loadMonthData(stepList, timeList, countList, preIndex);
                }
            }
            int avgStepCount = 0;
            int avgTimeCount = 0;
            int avgCountCount = 0;
            // The empty check avoids dividing by zero. The loop indexes `timeList` and `countList`
            // with `stepList`'s indices, so the loaders must return three lists of equal length.
            if (stepList.size() > 0) {
                int stepCount = 0;
                int countCount = 0;
                int timeCount = 0;
                for (int i = 0; i < stepList.size(); i++) {
                    stepCount += stepList.get(i).value;
                    timeCount += timeList.get(i).value;
                    countCount += countList.get(i).value;
                }

                // Integer averages over the list size: steps of 7000, 8000 and 0 give 15000 / 3 =
                // 5000.
                avgStepCount = stepCount / stepList.size();
                avgTimeCount = timeCount / timeList.size();
                avgCountCount = countCount / countList.size();
            }
            this.stepNumber.setText(avgString + " " + avgStepCount + " " + stepUnit);
            this.timeNumber.setText(avgString + " " + avgTimeCount + " " + timeUnit);
            this.countNumber.setText(avgString + " " + avgCountCount + " " + countUnit);

            // Detail views get the full per-unit lists; the time and count ranges are fixed at 0
            // to 30 and 0 to 9.
            this.stepProgress.setStepData(stepList, 0, HealthActivity.this.stepGoal, HealthActivity.this.tabType);
            this.timeProgress.setMinuteData(timeList, 0, 30, HealthActivity.this.tabType);
            this.countProgress.setCountData(countList, 0, 9, HealthActivity.this.tabType);
        }
    }

    /**
     * Called by whichever picker is active. It stores the picker's scroll state, then lets
     * `syncPager` apply a pending selection once the picker is idle.
     */
    @Override
    public void onScrollStateChange(DatePicker picker, int index) {
        selectedPosition = index;
        syncPager(selectedPosition, selectedIndex);
    }

    /**
     * `selectedIndex` is updated before syncing. The resulting `onPageSelected` then sees an equal
     * position and does not push the picker again.
     */
    @Override
    public void onValueChange(DatePicker picker, int indexBefore, int indexAfter) {
        selectedIndex = indexAfter;
        syncPager(selectedPosition, selectedIndex);
        updateTodayButton(selectedIndex);
    }

    // Moves the pager to the picked page only while the picker is not scrolling.
    private void syncPager(int pickerState, int position) {
        if (pickerState == 0 && position != this.pager.getCurrentItem()) {
            // Jumps without smooth scrolling, so only the target page is selected and no
            // intermediate pages fire `onPageSelected`.
            this.pager.setCurrentItem(position, false);
        }
    }

    // Shows the "today" button unless the last (current) period is selected.
    private void updateTodayButton(int position) {
        // Local flag: 1 means show and 0 means hide. It maps to `View.VISIBLE` (0) or `View.GONE`
        // (8) at the end. With no mode set, the button is hidden.
        int todayVisibility = 1;
        switch (this.tabType) {
            case 1:
                if (position == this.dayTitles.size() - 1) {
                    todayVisibility = 0;
                }
                break;
            case 2:
                if (position == this.weekTitles.size() - 1) {
                    todayVisibility = 0;
                }
                break;
            case 3:
                if (position == this.monthTitles.size() - 1) {
                    todayVisibility = 0;
                }
                break;
            default:
                todayVisibility = 0;
                break;
        }
        this.todayButton.setVisibility(todayVisibility == 0 ? 8 : 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Translucent status bar on KitKat and later.
        if (Build.VERSION.SDK_INT >= 19) {
            // 67108864 is `WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS`, set before
            // `super.onCreate`.
            getWindow().setFlags(67108864, 67108864);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        this.todayButton = (ImageView) findViewById(R.id.today);
        this.todayButton.setOnClickListener(this.clickListener);
        // Any locale whose language code lacks "zh" gets the English "today" image; the layout's
        // default image stays otherwise.
        Locale locale = getResources().getConfiguration().locale;
        if (!locale.getLanguage().contains("zh")) {
            this.todayButton.setImageResource(R.drawable.ic_health_data_today_en);
        }
        // The record manager comes from a shared `getInstance`, which is why `onDestroy` removes
        // this activity's listener again.
        this.recordManager = HealthRecordManager.getInstance(this);
        this.loadingDialog = new ConfirmDialog(this);
        this.loadingDialog.setMessage(" ");
        this.todayMargin = getResources().getDimensionPixelSize(R.dimen.health_detail_today_margint);
        this.datePickerSize = getResources().getDimensionPixelSize(R.dimen.health_detail_date_picker_size);
        // Goals are read only here, so a goal changed while this activity exists is not reflected
        // until it is created again.
        HealthGoal goal = HealthGoalManager.getInstance().getGoal(this);
        this.stepGoal = goal.steps;
        this.countGoal = goal.counts;
        findViewById(R.id.base_titlebar_back).setOnClickListener(this.clickListener);
        this.weekLabel = (TextView) findViewById(R.id.week);
        this.monthLabel = (TextView) findViewById(R.id.month);
        this.dayLabel = (TextView) findViewById(R.id.day);
        this.tabStrip = (PageTabStrip) findViewById(R.id.tab_panel);
        this.dayPicker = (DatePicker) findViewById(R.id.date_picker_day);
        this.weekPicker = (DatePicker) findViewById(R.id.date_picker_week);
        this.monthPicker = (DatePicker) findViewById(R.id.date_picker_month);

        // -1 is the ARGB int for opaque white. The indicator height converts 2 dp to pixels, unit
        // 1 being `TypedValue.COMPLEX_UNIT_DIP`.
        this.tabStrip.setSelectedIndicatorColor(-1);
        this.tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(1, 2.0f, getResources().getDisplayMetrics()));
        this.tabStrip.setDividerColor(getResources().getColor(android.R.color.transparent));
        this.weekLabel.setOnClickListener(this.clickListener);
        this.monthLabel.setOnClickListener(this.clickListener);
        this.dayLabel.setOnClickListener(this.clickListener);
        this.dayPicker.setOnScrollListener(this);
        this.dayPicker.setOnValueChangedListener(this);
        this.weekPicker.setOnScrollListener(this);
        this.weekPicker.setOnValueChangedListener(this);
        this.monthPicker.setOnScrollListener(this);
        this.monthPicker.setOnValueChangedListener(this);
        this.pager = (ViewPager) findViewById(R.id.view_pager);
        this.pager.setOnPageChangeListener(this);
        // Keeps one page on each side alive, which bounds how many pooled holders are attached at
        // once.
        this.pager.setOffscreenPageLimit(1);

        // Both pools must exist before `setMode`, because installing an adapter makes the pager
        // ask for holders.
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));
        this.dayHolders.add(new DayListHolder(View.inflate(this, R.layout.health_day_list_pager, null)));

        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));
        this.listHolders.add(new DaysListHolder(View.inflate(this, R.layout.health_days_list_pager, null)));

        this.recordManager.addListener(this);
        // Must come last: it needs the pickers, pager, pools and record manager above, and it
        // opens the screen in week mode.
        setMode(2);
    }

    /**
     * Selects the last title of the current mode, which `updateTodayButton` treats as the current
     * period, and moves the pager there at once if the picker is idle.
     */
    private void jumpToToday() {
        int today = 0;
        switch (this.tabType) {
            case 1:
                today = this.dayTitles.size() + -1;
                break;
            case 2:
                today = this.weekTitles.size() + -1;
                break;
            case 3:
                today = this.monthTitles.size() + -1;
                break;
        }
        // `selectedIndex` is set here directly rather than left to a picker callback, so
        // `syncPager` targets the new period.
        this.currentPicker.setValue(today);
        selectedIndex = today;
        syncPager(selectedPosition, selectedIndex);
        this.todayButton.setVisibility(8);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts a full data pull every time the activity comes to the foreground.
        HealthDataSync.startFullPull(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the shared record manager so loading events stop reaching this destroyed
        // activity. An open loading dialog is also closed.
        this.recordManager.removeListener(this);
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        // Closes the page-tracking session opened by `trackPage` for the current mode.
        if (this.pageTracker != null) {
            this.pageTracker.onHide(pageName());
            this.pageTracker.onDestroy(pageName());
            this.pageTracker = null;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe changes the page without touching the picker, so the picker is stepped one value
        // in the swipe's direction. It is skipped when the pager moved because of the picker
        // (`position` equals `selectedIndex`) or before any selection exists. `selectedIndex`
        // itself is not changed here.
        if (!(this.selectedIndex == position || this.selectedIndex < 0)) {
            if (position > this.selectedIndex) {
                this.currentPicker.changeValueByOne(true);
            } else {
                this.currentPicker.changeValueByOne(false);
            }
        }
        // The newly selected page may have been bound with -1 when it was instantiated, so it is
        // re-bound with its position to load real data.
        if (this.tabType == 1) {
            if (this.dayHolderMap.get(position) != null) {
                this.dayHolderMap.get(position).refresh(position);
            }
        } else if (this.listHolderMap.get(position) != null) {
            this.listHolderMap.get(position).refresh(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // A start event shows the dialog only if it is not already up. An end event dismisses it
        // and then moves the pager back to the selected period.
        if (isLoading) {
            if (!this.loadingDialog.isShowing()) {
                this.loadingDialog.show();
            }
            return;
        }
        if (this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        this.pager.setCurrentItem(this.selectedIndex);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Returns a pooled holder whose view is not attached to the pager, or null.
    private DayListHolder obtainFreeDayHolder() {
        int i = 0;
        while (i < this.dayHolders.size()) {
            DayListHolder holder = this.dayHolders.get(i);
            // A view with no parent is not in the pager, so its holder can be rebound to a new
            // position.
            if (holder.getRootView().getParent() == null) {
                return holder;
            }
            i++;
        }
        return null;
    }

    /**
     * Same search over the week/month pool; it returns null when every pooled view is attached.
     */
    private DaysListHolder obtainFreeListHolder() {
        int i = 0;
        while (i < this.listHolders.size()) {
            DaysListHolder holder = this.listHolders.get(i);
            if (holder.getRootView().getParent() == null) {
                return holder;
            }
            i++;
        }
        return null;
    }

    /**
     * Does nothing if the mode is already active. Otherwise it restarts tracking, recolours the
     * tabs, moves the tab strip to `mode - 1` and rebuilds the mode's titles, picker range and
     * pager adapter.
     */
    private void setMode(int mode) {
        if (this.tabType != mode) {
            this.tabType = mode;
            trackPage();
            setTabColors(mode);
            this.tabStrip.setScrollPosition(mode - 1, 0.0f);
            switch (mode) {
                case 2:
                    loadWeekTitles();
                    this.currentPicker = this.weekPicker;
                    this.dayPicker.setVisibility(8);
                    this.weekPicker.setVisibility(0);
                    this.monthPicker.setVisibility(8);
                    this.weekPicker.setWrapSelectorWheel(false);
                    this.weekPicker.setIndecseNumber(3);
                    this.weekPicker.setMinValue(0);
                    // Picker values run from 0 to the last title index and start at the last, most
                    // recent period.
                    this.weekPicker.setMaxValue(this.weekTitles.size() + -1);
                    this.weekPicker.setDisplayedValues(this.weekTitles.toArray(new String[0]));
                    this.weekPicker.setValue(this.weekTitles.size() + -1);
                    // `selectedIndex` is set before the new adapter is installed because
                    // `instantiateItem` compares each position against it to decide which page
                    // loads data.
                    this.selectedIndex = this.weekTitles.size() + -1;
                    this.pager.setAdapter(new DaysListAdapter());
                    this.pager.setCurrentItem(this.selectedIndex);
                    break;
                case 3:
                    loadMonthTitles();
                    this.currentPicker = this.monthPicker;
                    this.dayPicker.setVisibility(8);
                    this.weekPicker.setVisibility(8);
                    this.monthPicker.setVisibility(0);
                    this.monthPicker.setWrapSelectorWheel(false);
                    this.monthPicker.setIndecseNumber(7);
                    this.monthPicker.setMinValue(0);
                    this.monthPicker.setMaxValue(this.monthTitles.size() + -1);
                    this.monthPicker.setDisplayedValues(this.monthTitles.toArray(new String[0]));
                    this.monthPicker.setValue(this.monthTitles.size() + -1);
                    this.selectedIndex = this.monthTitles.size() + -1;
                    this.pager.setAdapter(new DaysListAdapter());
                    this.pager.setCurrentItem(this.selectedIndex);
                    break;
                case 1:
                    loadDayTitles();
                    this.currentPicker = this.dayPicker;
                    this.dayPicker.setVisibility(0);
                    this.weekPicker.setVisibility(8);
                    this.monthPicker.setVisibility(8);
                    this.dayPicker.setWrapSelectorWheel(false);
                    this.dayPicker.setIndecseNumber(7);
                    this.dayPicker.setMinValue(0);
                    this.dayPicker.setMaxValue(this.dayTitles.size() + -1);
                    this.dayPicker.setDisplayedValues(this.dayTitles.toArray(new String[0]));
                    this.dayPicker.setValue(this.dayTitles.size() + -1);
                    this.selectedIndex = this.dayTitles.size() + -1;
                    this.pager.setAdapter(new DayListAdapter());
                    this.pager.setCurrentItem(this.selectedIndex);
                    break;
            }
            // The selection always starts on the current period, so the "today" button starts
            // hidden.
            this.todayButton.setVisibility(8);
        }
    }

    /**
     * Greys all three labels, then highlights the active one. An unknown mode leaves all three
     * grey.
     */
    private void setTabColors(int mode) {
        int stepGrey = getResources().getColor(R.color.step_grey);
        int choose = getResources().getColor(R.color.dark_primary_text);
        this.dayLabel.setTextColor(stepGrey);
        this.monthLabel.setTextColor(stepGrey);
        this.weekLabel.setTextColor(stepGrey);
        switch (mode) {
            case 1:
                this.dayLabel.setTextColor(choose);
                return;
            case 2:
                this.weekLabel.setTextColor(choose);
                return;
            case 3:
                this.monthLabel.setTextColor(choose);
                return;
            default:
                return;
        }
    }

    /**
     * Ends the previous mode's session before starting a new one. Each mode uses the same page
     * name with its own tag, and no session starts while `tabType` is -1.
     */
    private void trackPage() {
        if (this.pageTracker != null) {
            this.pageTracker.onHide(pageName());
            this.pageTracker.onDestroy(pageName());
            this.pageTracker = null;
        }
        String tag = null;
        switch (this.tabType) {
            case 1:
                tag = "health_detail_daily";
                break;
            case 2:
                tag = "health_detail_weekly";
                break;
            case 3:
                tag = "health_detail_monthly";
                break;
        }
        if (this.tabType != -1) {
            this.pageTracker = CompanionTracker.getInstance().getPageTracker("fitness");
            this.pageTracker.onCreate(pageName(), tag);
            this.pageTracker.onShow(pageName());
        }
    }

    /**
     * Page name derived from this activity's class, shared by all three modes' tracking sessions.
     */
    private String pageName() {
        return PageNames.getPageName(getClass());
    }

    // Day titles show the day of month, or the month name where a new month begins.
    private void loadDayTitles() {
        // The old list is cleared and then replaced by a new one. `times` must not be empty, since
        // its first entry seeds the month.
        if (this.dayTitles != null) {
            this.dayTitles.clear();
        }
        this.dayTitles = new ArrayList();
        List<Long> times = this.recordManager.getDayTimes();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(times.get(0));
        // Calendar field 2 is `Calendar.MONTH` and 5 is `Calendar.DAY_OF_MONTH`. Seeding from the
        // first entry means the first title is always a day number.
        int month = cal.get(2);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.getDefault());
        for (int i = 0; i < times.size(); i++) {
            cal.setTimeInMillis(times.get(i));
            // For days 30, 31 and then the first of the next month, the titles come out as "30",
            // "31" and that month's abbreviation in the default locale.
            if (month != cal.get(2)) {
                month = cal.get(2);
                this.dayTitles.add(formatter.format(cal.getTime()));
            } else {
                this.dayTitles.add(String.valueOf(cal.get(5)));
            }
        }
    }

    /**
     * Unlike the other loaders, it keeps the existing list object and clears it. Each week title
     * is its start and end date.
     */
    private void loadWeekTitles() {
        List<HealthRecordManager.TimeRange> times = this.recordManager.getWeekRanges();
        if (this.weekTitles != null) {
            this.weekTitles.clear();
        } else {
            this.weekTitles = new ArrayList();
        }
        StringBuilder builder = new StringBuilder();
        Calendar cal = Calendar.getInstance();
        // Produces titles such as "03/04-03/10"; the builder is reset after each title so ranges
        // do not accumulate.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        for (int i = 0; i < times.size(); i++) {
            HealthRecordManager.TimeRange timeRenge = times.get(i);
            cal.setTimeInMillis(timeRenge.start);
            builder.append(formatter.format(cal.getTime())).append("-");
            cal.setTimeInMillis(timeRenge.end);
            builder.append(formatter.format(cal.getTime()));
            this.weekTitles.add(builder.toString());
            builder.setLength(0);
        }
    }

    // Month titles show the month name, or the year where a new year begins.
    private void loadMonthTitles() {
        // Like `loadDayTitles`, it needs a non-empty `times`, because its first entry seeds the
        // year.
        if (this.monthTitles != null) {
            this.monthTitles.clear();
        }
        this.monthTitles = new ArrayList();
        List<Long> times = this.recordManager.getMonthTimes();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(times.get(0));
        // Calendar field 1 is `Calendar.YEAR`. The first entry always shows a month name, since it
        // seeds `year`.
        int year = cal.get(1);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM", Locale.getDefault());
        for (int i = 0; i < times.size(); i++) {
            cal.setTimeInMillis(times.get(i));
            // Where the year changes, the year number replaces that month's name. November,
            // December and then January of the next year yield two month abbreviations followed by
            // the new year's number.
            if (year != cal.get(1)) {
                year = cal.get(1);
                this.monthTitles.add(String.valueOf(year));
            } else {
                this.monthTitles.add(formatter.format(cal.getTime()));
            }
        }
    }
}
