/*
 * Binds a phone number to an account with an SMS captcha. The user enters a phone number and
 * requests a captcha from the fetch_captcha endpoint, then types the captcha or has it filled from
 * an SMS. Submitting it goes to the check_captcha endpoint. Requests go on the application's
 * appRequestQueue with listener objects that hold this activity. Those listeners and the handler
 * reach back through the static methods, which is how uploadPhone and navigateToInfo get
 * triggered. Two fields are shared between these steps: countdown gates the send button, and phone
 * records the number sent with the last request.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.wear.util.DeviceIdUtil;

import mms.PhoneTextWatcher;
import mms.SmsCodeCallback;
import mms.FetchCaptchaSuccessListener;
import mms.FetchCaptchaErrorListener;
import mms.CheckCaptchaSuccessListener;
import mms.CheckCaptchaErrorListener;
import mms.UploadPhoneSuccessListener;
import mms.UploadPhoneErrorListener;
import mms.CountdownHandler;
import mms.AccountManager;
import mms.DeviceNameProvider;
import mms.SmsReceiver;
import mms.PhoneUploadRequest;
import mms.CaptchaRequest;

public class DidiBindActivity extends BaseActivity implements
        View.OnClickListener {
    private EditText phoneEdit;
    private Button captchaButton;
    private EditText captchaEdit;
    private ImageButton clearPhoneButton;
    private Button bindButton;
    private TextView tipView;

    /**
     * Seconds left before a captcha can be requested again. 60 means no countdown is running:
     * refreshButtons only touches the send button at 60, and tickCountdown resets the value to 60
     * once it reaches 0.
     */
    private int countdown = 60;

    private CountdownHandler countdownHandler;
    private SmsReceiver smsReceiver;

    private String deviceId;
    /**
     * The number captured at the last fetch or submit. uploadPhone sends this value, not the
     * current field text.
     */
    private String phone;

    /**
     * A single watcher instance serves both the phone and captcha fields.
     */
    private TextWatcher textWatcher = new PhoneTextWatcher(this);

    // Entry points for the listeners and the handler in the mms package
    public static void callRefreshButtons(DidiBindActivity activity) {
        activity.refreshButtons();
    }

    public static void callFillCaptcha(DidiBindActivity activity, String captcha) {
        activity.fillCaptcha(captcha);
    }

    public static void callSetSendEnabled(DidiBindActivity activity, boolean enabled) {
        activity.setSendEnabled(enabled);
    }

    public static CountdownHandler getCountdownHandler(DidiBindActivity activity) {
        return activity.countdownHandler;
    }

    public static TextView getTipView(DidiBindActivity activity) {
        return activity.tipView;
    }

    public static void callUploadPhone(DidiBindActivity activity) {
        activity.uploadPhone();
    }

    public static void callNavigateToInfo(DidiBindActivity activity) {
        activity.navigateToInfo();
    }

    public static void callTickCountdown(DidiBindActivity activity) {
        activity.tickCountdown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_didi);

        // initViews must run first, because initData writes into the views it looks up and enables
        // the send button.
        initViews();
        initData();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.bind_account);
        }
        phoneEdit = (EditText) findViewById(R.id.phone);
        captchaButton = (Button) findViewById(R.id.send_captcha);
        captchaEdit = (EditText) findViewById(R.id.captcha);
        phoneEdit = (EditText) findViewById(R.id.phone);
        bindButton = (Button) findViewById(R.id.bind);
        tipView = (TextView) findViewById(R.id.text1);
        clearPhoneButton = (ImageButton) findViewById(R.id.clear_phone);

        captchaButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);

        phoneEdit.addTextChangedListener(textWatcher);
        captchaEdit.addTextChangedListener(textWatcher);

        // Both actions start disabled. initData enables sending only if a stored phone is found.
        bindButton.setEnabled(false);
        setSendEnabled(false);

        phoneEdit.addTextChangedListener(textWatcher);
    }

    private void initData() {
        // The device id is sent as "user_id" in every request from this screen.
        deviceId = DeviceIdUtil.getPhoneDeviceId(this);

        String phone = AccountManager.getInstance(this).getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setText(phone);
            phoneEdit.setSelection(phone.length());
            // A stored phone enables sending straight away, without going through isValidPhone.
            setSendEnabled(true);
        } else {
            clearPhoneButton.setVisibility(View.GONE);
        }

        bindButton.setEnabled(false);

        // The handler is needed by tickCountdown and by onDestroy, which clears its messages.
        countdownHandler = new CountdownHandler(this);

        registerSmsReceiver();
    }

    private void registerSmsReceiver() {
        smsReceiver = new SmsReceiver();
        smsReceiver.setCallback(new SmsCodeCallback(this));
        // The receiver registered here is unregistered in onDestroy, so the two calls must stay
        // paired.
        registerReceiver(smsReceiver, SmsReceiver.getIntentFilter());
    }

    private void fillCaptcha(String captcha) {
        // The incoming text is first passed through DeviceNameProvider.extractCaptcha. A null
        // result leaves the captcha field untouched.
        captcha = DeviceNameProvider.extractCaptcha(captcha);
        if (captcha != null && captchaEdit != null) {
            captchaEdit.setText(captcha);
            captchaEdit.setSelection(captcha.length());
        }
    }

    private void setSendEnabled(boolean enabled) {
        if (enabled) {
            captchaButton.setEnabled(true);
            captchaButton.setBackgroundResource(R.color.accent);
        } else {
            captchaButton.setEnabled(false);
            captchaButton.setBackgroundResource(R.color.dark_grey);
        }
    }

    private void refreshButtons() {
        tipView.setText("");
        if (DeviceNameProvider.isValidPhone(phoneEdit.getText().toString())
                && DeviceNameProvider.isValidCaptcha(captchaEdit.getText().toString())) {
            bindButton.setEnabled(true);
        } else {
            bindButton.setEnabled(false);
        }
        clearPhoneButton
                .setVisibility(TextUtils.isEmpty(phoneEdit.getText()) ? View.GONE
                        : View.VISIBLE);
        // While a countdown runs, countdown is below 60, so typing cannot re-enable the send
        // button before the timer finishes.
        if (countdown == 60) {
            setSendEnabled(DeviceNameProvider.isValidPhone(phoneEdit.getText().toString()));
        }
    }

    /**
     * Each call while countdown is above 0 disables sending, shows the remaining seconds,
     * decrements the count and queues message 1 one second later. Starting from 60, the label
     * shows (60), (59) and so on down to (1). The next call finds 0, restores the button and
     * resets countdown to 60.
     */
    private void tickCountdown() {
        if (countdown > 0) {
            setSendEnabled(false);
            captchaButton.setText(String.format(getResources().getString(
                            R.string.get_captcha_countdown),
                    "("+countdown+")"));
            countdown--;

            countdownHandler.sendEmptyMessageDelayed(
                    1, 1000);
        } else {
            // Drops any tick that is still queued, so the finished countdown cannot restart by
            // itself.
            countdownHandler.removeMessages(1);
            setSendEnabled(true);
            captchaButton.setText(R.string.get_sms_authcode);
            countdown = 60;
        }
    }

    private void fetchCaptcha() {
        // Recording the number here lets later steps use the number the captcha was sent to.
        phone = phoneEdit.getText().toString();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", deviceId);
        jsonObject.put("phone", phone);

        CaptchaRequest request = new CaptchaRequest(1,
                "https://m.companion.example/route/one-box/public.taxi/api/extra/didi/fetch_captcha",
                jsonObject.toJSONString(),
                new FetchCaptchaSuccessListener(this),
                new FetchCaptchaErrorListener(this));
        ((CompanionApplication) getApplicationContext()).appRequestQueue
                .add(request);
    }

    private void submitCaptcha() {
        // An empty captcha only shows a tip and sends no request.
        if (TextUtils.isEmpty(captchaEdit.getText().toString())) {
            tipView.setText(R.string.not_filled_captcha);
        } else {
            String captcha = captchaEdit.getText().toString();
            phone = phoneEdit.getText().toString();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", deviceId);
            jsonObject.put("phone", phone);
            jsonObject.put("captcha", captcha);
            CaptchaRequest request = new CaptchaRequest(
                    1,
                    "https://m.companion.example/route/one-box/public.taxi/api/extra/didi/check_captcha",
                    jsonObject.toJSONString(), new CheckCaptchaSuccessListener(this),
                    new CheckCaptchaErrorListener(this));
            ((CompanionApplication) getApplicationContext()).appRequestQueue
                    .add(request);
        }
    }

    private void uploadPhone() {
        tipView.setText("");
        // The number is copied into a final local so the success listener gets the value used for
        // this upload, even if phone changes later.
        final String targetPhone = phone;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", deviceId);
        jsonObject.put("phone", targetPhone);
        PhoneUploadRequest request2 = new PhoneUploadRequest(
                1,
                "https://m.companion.example/route/one-box/public.taxi/api/extra/didi/phone_upload",
                jsonObject.toJSONString(),
                new UploadPhoneSuccessListener(this, targetPhone),
                new UploadPhoneErrorListener(this));
        ((CompanionApplication) getApplicationContext()).appRequestQueue.add(
                request2);
        // The bind button stays disabled after queuing the upload until refreshButtons enables it
        // again.
        bindButton.setEnabled(false);
    }

    private void navigateToInfo() {
        // This screen is finished before the info screen starts, so pressing back from there does
        // not return here.
        finish();
        startActivity(new Intent(this, DidiBindInfoActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued tick messages are removed so that no countdown step remains pending after
        // destruction.
        countdownHandler.removeMessages(1);
        unregisterReceiver(smsReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_captcha:
                fetchCaptcha();
                break;
            case R.id.bind:
                submitCaptcha();
                break;
            case R.id.clear_phone:
                phoneEdit.setText("");
                clearPhoneButton.setVisibility(View.GONE);
                break;
        }
    }
}
