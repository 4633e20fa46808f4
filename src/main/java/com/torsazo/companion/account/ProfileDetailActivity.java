/*
 * Lets the user view and edit health profile values (birthday, gender, height, weight, daily step
 * goal and active-hour window), each through its own dialog opened from a row tap. Birthday,
 * gender, height and weight are edited in memory on the AccountInfo read from AccountManager, and
 * a dirty flag marks them for one upload when the user presses back. The step goal and active-hour
 * start are stored in AccountManager and sent to the watch through DataSyncService right away, and
 * only while TransmitionClient reports a connection. Each picker dialog builds its option labels
 * before setting up the picker, and the setup reads the arrays those builders fill.
 */
package com.torsazo.companion.account;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.util.AccountConstant;
import com.torsazo.companion.view.numberpicker.NumberPicker;
import com.torsazo.health.companion.DataSyncService;
import com.torsazo.watch.TransmitionClient;

import java.util.Calendar;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ApiRequest;
import companion.misc.BaseTabActivity;
import companion.misc.RestApiManager;

/**
 * Screen that binds the profile rows to dialogs and keeps the on-screen labels in step with
 * accountInfo and healthConfig after each edit.
 */
public class ProfileDetailActivity extends BaseTabActivity implements View.OnClickListener {

    /**
     * Picker type codes passed to initPickerOptions and setupPicker, which switch on them. Their
     * values only need to differ from one another.
     */
    private static final int PICKER_STEP_GOAL = 997;

    private static final int PICKER_WEIGHT = 998;

    private static final int PICKER_HEIGHT = 999;

    private static final int PICKER_ACTIVE_TIME = 1000;

    private TextView birthdayView;

    private TextView genderView;

    private TextView heightView;

    private TextView weightView;

    private TextView stepGoalView;

    private TextView activeHourGoalView;

    /**
     * In-memory profile taken from healthConfig in loadAccountInfo. The dialogs change it
     * directly, and it is uploaded only if infoChanged is set.
     */
    private AccountInfo accountInfo;

    /**
     * Set by the birthday, gender, height and weight dialogs when a value really changes. Step
     * goal and active-hour edits never set it, because they are stored and synced separately.
     */
    private boolean infoChanged;

    /**
     * Picker labels, rebuilt each time their dialog opens. The index of a label is the picker
     * value, so each array's length has to match the max value set on its picker.
     */
    private String[] yearNames;

    private String[] monthNames;

    private String[] dayNames;

    private String[] heightOptions;

    private String[] weightOptions;

    private String[] stepGoalOptions;

    private String[] activeHourOptions;

    /**
     * Holds the step goal and active-hour start, and supplies accountInfo. It is assigned in
     * loadAccountInfo, so it must be set before any refresh or dialog runs.
     */
    private AccountManager healthConfig;

    /**
     * Original text colours saved before any hint colour is applied, so a refresh can put back the
     * normal colour once a value exists.
     */
    private ColorStateList weightTextColors;

    private ColorStateList heightTextColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        // Views must be bound before loadAccountInfo, because it ends by refreshing them.
        initViews();
        loadAccountInfo();
    }

    @Override
    public void onBackPressed() {
        // Upload runs before the activity finishes, and it is the only point where profile edits
        // leave this screen. Leaving any other way skips it.
        saveIfChanged();
        super.onBackPressed();
    }

    private void initViews() {
        setTitle(R.string.health_info);
        birthdayView = (TextView) findViewById(R.id.birthday);
        genderView = (TextView) findViewById(R.id.gender);
        weightView = (TextView) findViewById(R.id.weight);
        heightView = (TextView) findViewById(R.id.height);
        // Read here, before refreshWeight or refreshHeight can replace the colour with the hint
        // colour.
        weightTextColors = weightView.getTextColors();
        heightTextColors = heightView.getTextColors();
        stepGoalView = (TextView) findViewById(R.id.step_goal);
        activeHourGoalView = (TextView) findViewById(R.id.active_hour_goal);
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_weight).setOnClickListener(this);
        findViewById(R.id.ll_height).setOnClickListener(this);
        findViewById(R.id.ll_step_goal).setOnClickListener(this);
        findViewById(R.id.ll_active_hour_goal).setOnClickListener(this);
    }

    private void loadAccountInfo() {
        healthConfig = AccountManager.getInstance(getApplicationContext());
        accountInfo = healthConfig.getAccountInfo();
        refreshViews(accountInfo);
    }

    private void saveIfChanged() {
        // Does nothing if no dialog changed a profile value, so simply opening and closing the
        // screen sends no request.
        if (infoChanged) {
            uploadAccountInfo();
        }
    }

    private void refreshViews(AccountInfo accountInfo) {
        refreshBirthday(accountInfo);
        refreshGender(accountInfo);
        refreshWeight(accountInfo);
        refreshHeight(accountInfo);
        refreshStepGoal();
        refreshActiveHourGoal();
    }

    private void refreshWeight(AccountInfo accountInfo) {
        // An empty or null weight shows a prompt in the hint colour. Otherwise the stored text is
        // shown with a "kg" suffix, for example "70" shows as "70kg".
        String weight = accountInfo.getWeight();
        if (!TextUtils.isEmpty(weight)) {
            weightView.setText(weight + "kg");
            weightView.setTextColor(weightTextColors);
        } else {
            weightView.setText(R.string.choose_weight_tips);
            weightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshHeight(AccountInfo accountInfo) {
        String height = accountInfo.getHeight();
        if (!TextUtils.isEmpty(height)) {
            heightView.setText(height + "cm");
            heightView.setTextColor(heightTextColors);
        } else {
            heightView.setText(R.string.choose_height_tips);
            heightView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshStepGoal() {
        // A goal of zero or less counts as unset and shows the choose prompt instead of a number.
        int stepGoal = healthConfig.getStepGoal();
        if (stepGoal > 0) {
            stepGoalView.setText(stepGoal + getString(R.string.step));
        } else {
            stepGoalView.setText(R.string.choose_step_goal);
            stepGoalView.setTextColor(getResources().getColor(R.color.hint_text));
        }
    }

    private void refreshActiveHourGoal() {
        int start = healthConfig.getActiveHourStart();
        String formatter = getString(R.string.start_end_hour_formatter);
        // The window is always twelve hours: the start and start plus 11 go into the format
        // string, so a start of 8 gives 8 and 19.
        activeHourGoalView.setText(String.format(formatter, start, start + 11));
    }

    private void refreshBirthday(AccountInfo accountInfo) {
        // With an empty birthday the view keeps whatever text the layout gives it.
        String birthday = accountInfo.getBirthday();
        if (!TextUtils.isEmpty(birthday)) {
            birthdayView.setText(birthday);
        }
    }

    private void refreshGender(AccountInfo accountInfo) {
        // The stored sex is an ordinal into AccountConstant.Sex, so it must be a valid index into
        // values(). Any value other than MALE is shown with the female label.
        AccountConstant.Sex sex =
                AccountConstant.Sex.values()[accountInfo.getSex()];
        genderView.setText(sex == AccountConstant.Sex.MALE
                ? getString(R.string.label_male) : getString(R.string.label_female));
    }

    private String formatDate(int year, int month, int day) {
        // Builds the year.month.day form that setupDatePickers splits on dots. There is no zero
        // padding, so a month of 3 is written "3", not "03".
        return year + "." + month + "." + day;
    }

    private void showBirthdayDialog() {
        // Inflating through a cloned inflater with this theme wrapper styles the number pickers
        // inside the dialog layout. The height, weight, step and active-hour dialogs use the same
        // pattern.
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        LayoutInflater inflater =
                LayoutInflater.from(this).cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.dialog_birthday_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        // Only a tap outside is blocked. The dialog closes through the finish or close buttons.
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_birth_btn);
        final NumberPicker yearNP = (NumberPicker) view.findViewById(R.id.year_picker);
        final NumberPicker monthNP = (NumberPicker) view.findViewById(R.id.month_picker);
        final NumberPicker dayNP = (NumberPicker) view.findViewById(R.id.day_picker);
        // The date labels must exist before setupDatePickers, which sizes the pickers from them.
        initDateOptions();
        setupDatePickers(yearNP, monthNP, dayNP);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picker values are zero-based indexes: year index 0 is 1900, and month and day
                // index 0 are the first month and the first day.
                int year = yearNP.getValue() + 1900;
                int month = monthNP.getValue() + 1;
                Calendar monthStart = Calendar.getInstance();
                // clear() removes the current time fields, so the calendar holds only the chosen
                // year and month. Its month is zero-based, hence month - 1.
                monthStart.clear();
                monthStart.set(year, month - 1, 1);
                // The day picker always offers 31 days, so the choice is clamped to the real
                // length of the month. Picking 31 in a 30-day month stores 30, and 29 in February
                // of a non-leap year stores 28.
                int day = Math.min(dayNP.getValue() + 1,
                        monthStart.getActualMaximum(Calendar.DAY_OF_MONTH));
                String date = formatDate(year, month, day);
                String birthday = accountInfo.getBirthday();
                // The string comparison makes choosing the same date a no-op, so infoChanged stays
                // false and no upload follows.
                if (!date.equals(birthday)) {
                    accountInfo.setBirthday(date);
                    refreshBirthday(accountInfo);
                    infoChanged = true;
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void initDateOptions() {
        Time time = new Time();
        time.setToNow();
        // One label per year from 1900 to the current year inclusive, so index i stands for year
        // 1900 + i.
        yearNames = new String[time.year - 1900 + 1];
        for (int i = 1900; i <= time.year; i++) {
            yearNames[i - 1900] = i + "年";
        }
        monthNames = new String[12];
        for (int i = 0; i < 12; i++) {
            monthNames[i] = (i + 1) + "月";
        }
        // Always 31 day labels. Shorter months are handled by the clamp in the finish handler, not
        // here.
        dayNames = new String[31];
        for (int i = 0; i < 31; i++) {
            dayNames[i] = (i + 1) + "日";
        }
    }

    public void setupDatePickers(NumberPicker yearNP, NumberPicker monthNP, NumberPicker dayNP) {
        yearNP.setPickerDividerColor(Color.GRAY);
        monthNP.setPickerDividerColor(Color.GRAY);
        dayNP.setPickerDividerColor(Color.GRAY);
        // Ranges match the label arrays: years 0..length-1, months 0..11, days 0..30.
        yearNP.setMaxValue(yearNames.length - 1);
        monthNP.setMaxValue(11);
        dayNP.setMaxValue(30);
        yearNP.setMinValue(0);
        monthNP.setMinValue(0);
        dayNP.setMinValue(0);
        yearNP.setDisplayedValues(yearNames);
        monthNP.setDisplayedValues(monthNames);
        dayNP.setDisplayedValues(dayNames);
        String birthDay = accountInfo.getBirthday();
        int index;
        if (!TextUtils.isEmpty(birthDay)) {
            // The stored birthday is expected in the dotted form that formatDate writes. Each part
            // becomes a zero-based picker index, for example month 3 becomes index 2.
            String[] split = birthDay.split("\\.");
            int year = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            int day = Integer.parseInt(split[2]);
            yearNP.setValue(year - 1900);
            monthNP.setValue(month - 1);
            dayNP.setValue(day - 1);
        } else {
            Time currTime = new Time();
            // With no birthday, the picker starts at the first day of the first month of the year
            // 25 years before the current one.
            index = Calendar.getInstance().get(Calendar.YEAR) - 25;
            // Time.set takes month day, month and year in that order, so this sets day field 0,
            // month 0 and the computed year. Both 0 values are picker indexes that show the first
            // day and first month.
            currTime.set(0, 0, index);
            yearNP.setValue(currTime.year - 1900);
            monthNP.setValue(currTime.month);
            dayNP.setValue(currTime.monthDay);
        }
    }

    public void setupPicker(NumberPicker picker, int type) {
        switch (type) {
            case PICKER_HEIGHT:
                // 161 entries for 70 to 230 cm, so the picker value is height minus 70.
                picker.setMaxValue(160);
                picker.setMinValue(0);
                picker.setDisplayedValues(heightOptions);
                picker.setPickerDividerColor(Color.GRAY);
                String height = accountInfo.getHeight();
                if (!TextUtils.isEmpty(height)) {
                    // A stored height such as "172.6" rounds to 173 and gives value 103.
                    // Unparseable text falls back to 170, which gives value 100.
                    picker.setValue(parseRounded(height, 170) - 70);
                } else {
                    // Value 100 shows 170cm when no height is stored.
                    picker.setValue(100);
                }

                break;
            case PICKER_WEIGHT:
                picker.setMinValue(0);
                // 171 entries for 30 to 200 kg, so the picker value is weight minus 30. The
                // fallback of 70 and the unset default of 40 both show 70kg.
                picker.setMaxValue(170);
                picker.setDisplayedValues(weightOptions);
                picker.setPickerDividerColor(Color.GRAY);
                String weight = accountInfo.getWeight();
                if (!TextUtils.isEmpty(weight)) {
                    picker.setValue(parseRounded(weight, 70) - 30);
                } else {
                    picker.setValue(40);
                }
                break;
            case PICKER_STEP_GOAL:
                picker.setMaxValue(15);
                picker.setMinValue(0);
                picker.setDisplayedValues(stepGoalOptions);
                picker.setPickerDividerColor(Color.GRAY);
                int stepGoal = healthConfig.getStepGoal();
                if (stepGoal > 0) {
                    // Equal to stepGoal / 1000 - 5, the inverse of the finish handler's 5 + value.
                    // For example 8000 gives 3 and 12000 gives 7.
                    picker.setValue(3 + (stepGoal - 8000) / 1000);
                } else {
                    picker.setValue(5); //10000步
                }
                break;
            case PICKER_ACTIVE_TIME:
                picker.setDisplayedValues(activeHourOptions);
                picker.setMinValue(0);
                picker.setMaxValue(activeHourOptions.length - 1);
                // Options are indexed by start hour, so the stored start hour is used as the value
                // directly.
                picker.setValue(healthConfig.getActiveHourStart());
                break;
            default:
                break;
        }
    }

    private void uploadAccountInfo() {
        // Sends the whole in-memory accountInfo. The callback runs after this activity may already
        // have finished, since the call is made on back press.
        RestApiManager.sendRequest(this, accountInfo, new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(Object response, boolean cache) {
                handleResponse((ResponseBean) response, cache);
            }

            public void handleResponse(final ResponseBean responseBean, boolean cache) {
                // The local copy is saved only after a successful response. A failure is shown
                // with a toast, as the edits are not kept.
                if (responseBean.isSuccess()) {
                    AccountUtils.saveAccountInfo(
                            ProfileDetailActivity.this, accountInfo);
                } else {
                    Toast.makeText(ProfileDetailActivity.this,
                            R.string.request_fail, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(VolleyError error, boolean cache) {
                // A network or Volley error shows the same failure toast as an unsuccessful
                // response, and nothing is saved locally.
                Toast.makeText(ProfileDetailActivity.this,
                        R.string.request_fail, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSexDialog() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_sex_chooser, null);
        final AlertDialog sexDialog = new AlertDialog.Builder(this).setView(view).create();
        sexDialog.show();
        sexDialog.setCanceledOnTouchOutside(false);
        final RadioButton maleTB = (RadioButton) view.findViewById(R.id.radio_btn_male);
        final RadioButton femaleTB = (RadioButton) view.findViewById(R.id.radio_btn_female);
        AccountConstant.Sex sex =
                AccountConstant.Sex.values()[accountInfo.getSex()];
        // Both buttons are set from the stored sex, so exactly one starts checked when the ordinal
        // is MALE or FEMALE.
        maleTB.setChecked(AccountConstant.Sex.MALE == sex);
        femaleTB.setChecked(AccountConstant.Sex.FEMALE == sex);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_sex_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the checked button already matches the stored sex, the dialog just closes, so
                // infoChanged is not set for an unchanged choice.
                if (maleTB.isChecked()
                        && AccountConstant.Sex.values()[accountInfo.getSex()]
                        == AccountConstant.Sex.MALE
                        || femaleTB.isChecked()
                        && AccountConstant.Sex.values()[accountInfo.getSex()]
                        == AccountConstant.Sex.FEMALE) {
                    sexDialog.dismiss();
                } else if (maleTB.isChecked()) {
                    // Sex is stored as the enum ordinal, the same form refreshGender reads back.
                    accountInfo.setSex(AccountConstant.Sex.MALE.ordinal());
                    infoChanged = true;
                    refreshGender(accountInfo);
                    sexDialog.dismiss();
                } else {
                    accountInfo.setSex(AccountConstant.Sex.FEMALE.ordinal());
                    infoChanged = true;
                    refreshGender(accountInfo);
                    sexDialog.dismiss();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexDialog.dismiss();
            }
        });
    }

    private void showHeightDialog() {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        LayoutInflater inflater =
                LayoutInflater.from(this).cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.dialog_other_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_btn);
        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_height));
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        // Fills heightOptions, which setupPicker on the next line needs as the displayed labels.
        initPickerOptions(PICKER_HEIGHT);
        setupPicker(numberPicker, PICKER_HEIGHT);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns the index back into centimetres, so index 100 becomes 170.
                int height = numberPicker.getValue() + 70;
                String heightStr = String.valueOf(height);
                String curHeight = accountInfo.getHeight();
                // Compares as strings, so a stored "170.0" does not equal "170" and counts as a
                // change.
                if (!String.valueOf(height).equals(curHeight)) {
                    accountInfo.setHeight(heightStr);
                    refreshHeight(accountInfo);
                    infoChanged = true;
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    public void initPickerOptions(int type) {
        switch (type) {
            case PICKER_HEIGHT:
                // Index i shows i + 70 cm, matching the max value of 160 in setupPicker.
                heightOptions = new String[161];
                for (int i = 70; i <= 230; i++) {
                    heightOptions[i - 70] = i + "cm";
                }
                break;
            case PICKER_WEIGHT:
                // Index i shows i + 30 kg, matching the max value of 170 in setupPicker.
                weightOptions = new String[171];
                for (int i = 30; i <= 200; i++) {
                    weightOptions[i - 30] = i + "kg";
                }
                break;
            case PICKER_STEP_GOAL:
                stepGoalOptions = new String[16];
                for (int i = 5; i <= 20; i++) {
                    // Sixteen goals in steps of 1000, from 5000 to 20000, so index i means (i + 5)
                    // * 1000 steps.
                    stepGoalOptions[i - 5] = i * 1000 + "步";
                }
                break;
            case PICKER_ACTIVE_TIME:
                // Thirteen start hours, 0 to 12, each shown as a twelve-hour window with the same
                // formatter as refreshActiveHourGoal.
                activeHourOptions = new String[13];
                String formatter = getString(R.string.start_end_hour_formatter);
                for (int i = 0; i <= 12; i++) {
                    activeHourOptions[i] = String.format(formatter, i, i + 11);
                }
                break;
        }
    }

    private void showWeightDialog() {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        LayoutInflater inflater = LayoutInflater.from(this).cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.dialog_other_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_btn);
        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_weight));
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        initPickerOptions(PICKER_WEIGHT);
        setupPicker(numberPicker, PICKER_WEIGHT);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index back to kilograms, so index 40 becomes 70.
                int weight = numberPicker.getValue() + 30;
                String weightStr = String.valueOf(weight);
                String curWeight = accountInfo.getWeight();
                if (!String.valueOf(weight).equals(curWeight)) {
                    accountInfo.setWeight(weightStr);
                    refreshWeight(accountInfo);
                    infoChanged = true;
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showStepGoalDialog() {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        LayoutInflater inflater =
                LayoutInflater.from(this).cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.dialog_other_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_btn);
        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_step_goal));
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        initPickerOptions(PICKER_STEP_GOAL);
        setupPicker(numberPicker, PICKER_STEP_GOAL);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index to thousands of steps, then to steps: index 5 gives 10000.
                int targetGoal = 5 + numberPicker.getValue();
                int currGoal = targetGoal * 1000;
                // An unchanged goal is neither stored nor sent.
                if (currGoal != healthConfig.getStepGoal()) {
                    // Connection is checked again on finish because it can drop while the dialog
                    // is open. Without it, the goal is neither stored nor sent, and only a toast
                    // is shown.
                    if (TransmitionClient.getInstance().isConnected()) {
                        healthConfig.setStepGoal(currGoal);
                        refreshStepGoal();
                        // The goal is saved locally before it is sent to the watch. It is not part
                        // of accountInfo, so it is not uploaded on back press.
                        DataSyncService.sendGoal(ProfileDetailActivity.this, currGoal);
                    } else {
                        Toast.makeText(ProfileDetailActivity.this,
                                R.string.set_step_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showActiveHourDialog() {
        ContextThemeWrapper contextThemeWrapper =
                new ContextThemeWrapper(this, R.style.NPWidget_NumberPicker);
        LayoutInflater inflater = LayoutInflater.from(this)
                .cloneInContext(contextThemeWrapper);
        View view = inflater.inflate(R.layout.dialog_active_hour_chooser, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        ImageView cancelBtn = (ImageView) view.findViewById(R.id.close_card);
        Button finishBtn = (Button) view.findViewById(R.id.finish_btn);
        TextView title = (TextView) view.findViewById(R.id.title_other);
        title.setText(getResources().getString(R.string.label_active_hour_start));
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        initPickerOptions(PICKER_ACTIVE_TIME);
        setupPicker(numberPicker, PICKER_ACTIVE_TIME);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker index is the start hour itself, from 0 to 12.
                int startHour = numberPicker.getValue();
                int current = healthConfig.getActiveHourStart();
                if (startHour != current) {
                    // As with the step goal, a lost connection keeps the old start hour and shows
                    // a failure toast.
                    if (TransmitionClient.getInstance().isConnected()) {
                        healthConfig.setActiveHourStart(startHour);
                        refreshActiveHourGoal();
                        // Stored and refreshed first, then sent to the watch. infoChanged is not
                        // touched, because this value is not in accountInfo.
                        DataSyncService.sendHealthCountStart(
                                ProfileDetailActivity.this, startHour);
                    } else {
                        Toast.makeText(ProfileDetailActivity.this,
                                R.string.set_active_hour_goal_failed, Toast.LENGTH_LONG).show();
                    }
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_birthday:
                showBirthdayDialog();
                break;
            case R.id.ll_gender:
                showSexDialog();
                break;
            case R.id.ll_height:
                showHeightDialog();
                break;
            case R.id.ll_weight:
                showWeightDialog();
                break;
            case R.id.ll_step_goal:
                // The step goal and active-hour rows open only with a watch connection. Otherwise
                // they show the matching failure toast and no dialog.
                if (TransmitionClient.getInstance().isConnected()) {
                    showStepGoalDialog();
                } else {
                    Toast.makeText(this, R.string.set_step_goal_failed,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ll_active_hour_goal:
                if (TransmitionClient.getInstance().isConnected()) {
                    showActiveHourDialog();
                } else {
                    Toast.makeText(this, R.string.set_active_hour_goal_failed,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Rounds a decimal string to the nearest int, for example "69.5" becomes 70. Any parse
     * failure, including null or text, returns defaultVal.
     */
    private int parseRounded(String num, int defaultVal) {
        int result = defaultVal;
        try {
            result = Math.round(Float.parseFloat(num));
        } catch (Exception e) {

        }
        return result;
    }

}
