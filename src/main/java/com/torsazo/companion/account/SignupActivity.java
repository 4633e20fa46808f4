/*
 * Runs the first signup step: the user enters a phone number, requests an SMS code, and taps next
 * to have that code checked on the server. Every edit to either field re-runs refreshButtons,
 * which keeps the next, clear and code buttons in step with the input. A broadcast receiver
 * registered in onCreate and released in onDestroy hands incoming SMS text to fillCaptcha. A
 * handler drives a once-per-second countdown on the code button through tickCountdown. Requests go
 * out through AccountHttpClient with callback objects that are given this activity.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.GetCaptchaRequestBean;
import com.torsazo.companion.account.network.api.SignupCheckCaptchaRequestBean;
import com.torsazo.companion.base.BaseActivity;

import mms.AccountHttpClient;
import mms.CompanionDialog;
import mms.DeviceNameProvider;
import mms.SignupCheckCaptchaCallback;
import mms.SignupConfirmDialogListener;
import mms.SignupCountdownHandler;
import mms.SignupGetCaptchaCallback;
import mms.SignupSmsCaptchaListener;
import mms.SmsCaptchaReceiver;

public class SignupActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Delay in milliseconds before each re-posted countdown message, so every tick moves the shown
     * count down by one second.
     */
    private static final int INTERVAL_COUNTDOWN_TIMER = 1000;

    private EditText phoneInput;
    private EditText captchaInput;

    private ImageButton clearPhoneButton;

    private Button nextButton;
    private Button captchaButton;

    private TextView agreementText;

    /**
     * Created in initData. Message 1 is the countdown tick: tickCountdown re-posts it, and it is
     * removed when the count ends or the activity is destroyed.
     */
    private SignupCountdownHandler countdownHandler;

    /**
     * Seconds left on the code button. The value 60 also means no countdown is running:
     * refreshButtons only manages the code button at 60, and tickCountdown sets it back to 60 when
     * the count runs out.
     */
    private int countdownSeconds = 60;

    private SmsCaptchaReceiver receiver;

    /**
     * Shared by both input fields, so any edit re-evaluates all buttons once the new text is in
     * place.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshButtons();
        }
    };

    // Static entry points for the listeners and callbacks declared outside this class.
    public static void callRefreshButtons(SignupActivity activity) {
        activity.refreshButtons();
    }

    public static void callFillCaptcha(SignupActivity activity, String sms) {
        activity.fillCaptcha(sms);
    }

    public static void callOpenCaptchaPage(SignupActivity activity, String phone, String captcha) {
        activity.openCaptchaPage(phone, captcha);
    }

    public static void callSetCaptchaButtonState(SignupActivity activity, boolean enabled) {
        activity.setCaptchaButtonState(enabled);
    }

    public static SignupCountdownHandler getCountdownHandler(SignupActivity activity) {
        return activity.countdownHandler;
    }

    public static void callShowConfirmDialog(SignupActivity activity) {
        activity.showConfirmDialog();
    }

    public static TextView getAgreementText(SignupActivity activity) {
        return activity.agreementText;
    }

    public static void callGoToLogin(SignupActivity activity) {
        activity.goToLogin();
    }

    public static Button getNextButton(SignupActivity activity) {
        return activity.nextButton;
    }

    public static void callTickCountdown(SignupActivity activity) {
        activity.tickCountdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Views must be bound before initData, because filling in the phone there fires the text
        // watcher, which touches the buttons.
        bindViews();
        initData();
    }

    private void bindViews() {
        // The base class may find no action bar, so the title is set only when one exists.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.account);
        }
        captchaButton = (Button)findViewById(R.id.btn_captcha);
        captchaInput = (EditText)findViewById(R.id.et_captcha);
        phoneInput = (EditText)findViewById(R.id.et_phone);
        nextButton = (Button)findViewById(R.id.btn_next_step);
        agreementText = (TextView)findViewById(R.id.tv_error_tip);
        // LinkMovementMethod lets any links in this tip text respond to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        clearPhoneButton = (ImageButton)findViewById(R.id.ibtn_clear_phone);

        captchaButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);

        // Next starts disabled, and so does the code button, until the input passes the checks in
        // refreshButtons.
        nextButton.setEnabled(false);
        setCaptchaButtonState(false);

        findViewById(R.id.signup_confirm).setOnClickListener(this);
        findViewById(R.id.btn_call_up).setOnClickListener(this);

    }

    private void initData() {
        // Pre-fills the phone number that DeviceNameProvider reports for the device, if it returns
        // a non-empty one.
        String phone = DeviceNameProvider.getPhoneNumber(this);
        if (!TextUtils.isEmpty(phone)) {
            // setText fires the watcher, so refreshButtons already runs here while
            // countdownSeconds is still 60.
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
            // Enables the code button directly, whatever the watcher just decided from the phone
            // check.
            setCaptchaButtonState(true);
        } else {
            clearPhoneButton.setVisibility(View.GONE);
        }
        nextButton.setEnabled(false);
        countdownHandler = new SignupCountdownHandler(this);
        initReceiver();

    }

    private void setCaptchaButtonState(boolean enabled) {
        if (enabled) {
            captchaButton.setEnabled(true);
            captchaButton.setBackgroundResource(R.drawable.button_state_blue);
        } else {
            captchaButton.setEnabled(false);
            captchaButton.setBackgroundResource(R.drawable.button_state_gray);
        }
    }

    private void initReceiver() {
        receiver = new SmsCaptchaReceiver();
        receiver.setListener(new SignupSmsCaptchaListener(this));
        IntentFilter intentFilter = SmsCaptchaReceiver.getIntentFilter();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiver, intentFilter);
    }

    private void fillCaptcha(String sms) {
        // parseCaptcha may yield null when no code is found. In that case, or if the field is not
        // bound, the input is left unchanged.
        String captcha = DeviceNameProvider.parseCaptcha(sms);
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            // Puts the cursor after the filled-in code.
            captchaInput.setSelection(captcha.length());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signup_confirm:
                openAgreement();
                break;
            case R.id.btn_call_up:
                // ACTION_DIAL only opens the dialer with the number filled in. The user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                String phoneNumber = getResources().getString(R.string. service_phone_number);
                intent.setData(Uri.fromParts("tel", phoneNumber, null));
                startActivity(intent);
                break;
            case R.id.btn_next_step:
                verifyCaptcha();
                break;
            case R.id.ibtn_clear_phone:
                // Clearing the text also fires the watcher, which would hide this button too. The
                // explicit hide keeps the result the same either way.
                phoneInput.setText("");
                clearPhoneButton.setVisibility(View.GONE);
                break;
            case R.id.btn_captcha:
                requestCaptcha();
                break;
        }
    }

    private void refreshButtons() {
        // Any edit clears the tip currently shown.
        agreementText.setText("");
        // Next is enabled only when both the phone and the code pass their format checks. For
        // example, a valid phone with an empty code leaves it disabled.
        if (DeviceNameProvider.isValidPhone(phoneInput.getText().toString())
                && DeviceNameProvider.isValidCaptcha(captchaInput.getText().toString())) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
        clearPhoneButton.setVisibility(TextUtils.isEmpty(phoneInput.getText()) ? View.GONE
                : View.VISIBLE);
        // While a countdown runs the value is below 60, so edits leave the code button disabled
        // and tickCountdown alone controls it.
        if (countdownSeconds == 60) {
            setCaptchaButtonState(DeviceNameProvider.isValidPhone(phoneInput.getText().toString()));
        }

    }

    /**
     * Each call shows the current count, then decrements it and re-posts itself. From 60, the
     * first tick shows (60) and leaves 59. The tick that finds 1 shows (1) and leaves 0. The next
     * tick takes the else branch, so a full run shows 60 down to 1 and restores the button about
     * 60 seconds after the first tick.
     */
    private void tickCountdown() {
        if (countdownSeconds > 0) {
            setCaptchaButtonState(false);
            captchaButton.setText(String.format(getResources().getString(R.string.about_captcha),
                    "(" + countdownSeconds + ")"));
            countdownSeconds --;
            countdownHandler.sendEmptyMessageDelayed(1, INTERVAL_COUNTDOWN_TIMER);
        } else {
            // Drops any tick still queued before the button is restored, so no stray message runs
            // another step.
            countdownHandler.removeMessages(1);
            setCaptchaButtonState(true);
            captchaButton.setText(R.string.get_captcha);
            countdownSeconds = 60;
        }
    }

    private void openAgreement() {
        // Opens a fixed web page inside BrowserActivity, which receives it through the "url"
        // extra.
        Intent intent = new Intent(SignupActivity.this, BrowserActivity.class);
        intent.putExtra("url", "http://developer.example/agreement");
        startActivity(intent);
    }

    private void goToLogin() {
        // finish only marks this activity to close. The rest of the method still runs and starts
        // the login screen.
        this.finish();
        Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
        String phone = phoneInput.getText().toString();
        // The phone is handed over only when the field is non-empty, so an empty field means the
        // login screen gets no extra.
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("extra_phone", phone);
        }
        startActivity(intent);
    }

    private void requestCaptcha() {
        String phone = phoneInput.getText().toString();
        // An invalid number shows a tip and sends no request.
        if (!DeviceNameProvider.isValidPhone(phone)) {
            agreementText.setText(R.string.phone_error_tip);
        } else {
            // Disabled at once, so another tap cannot send a second request while this one is in
            // flight.
            setCaptchaButtonState(false);
            GetCaptchaRequestBean getCaptchaRequestBean = new GetCaptchaRequestBean();
            getCaptchaRequestBean.setPhone(phone);
            // The type "register" marks the code request as being for signup.
            getCaptchaRequestBean.setType("register");
            AccountHttpClient.request(this, getCaptchaRequestBean, new SignupGetCaptchaCallback(this));
        }

    }

    private void showConfirmDialog() {
        final CompanionDialog alertDialog = new CompanionDialog(this);
        alertDialog.setContent(getString(R.string.register_confirm), getString(R.string.input_change));
        alertDialog.setPositiveButtonText(getString(R.string.login_phone));
        // The listener is given both this activity and the dialog it handles.
        alertDialog.setOnButtonClickListener(new SignupConfirmDialogListener(this, alertDialog));

        alertDialog.show();
    }

    private void verifyCaptcha() {
        // Disabled while the check is in flight. Outside code can reach this button through
        // getNextButton.
        nextButton.setEnabled(false);
        final String phone = phoneInput.getText().toString();
        final String captcha = captchaInput.getText().toString();
        SignupCheckCaptchaRequestBean captchaRequestBean = new SignupCheckCaptchaRequestBean();
        captchaRequestBean.setPhone(phone);
        captchaRequestBean.setCaptcha(captcha);
        // The callback gets the phone and code as they were when the user tapped, so later edits
        // to the fields do not change what it holds.
        AccountHttpClient.request(this, captchaRequestBean, new SignupCheckCaptchaCallback(this, phone, captcha));
    }

    private void openCaptchaPage(String phone, String captcha) {
        // SignupCaptchaActivity.readIntentExtras reads these two extras under the same keys.
        Intent intent = new Intent(SignupActivity.this, SignupCaptchaActivity.class);
        intent.putExtra("extra_phone", phone);
        intent.putExtra("extra_captcha", captcha);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending tick, so tickCountdown cannot run once the activity is destroyed.
        countdownHandler.removeMessages(1);
        unregisterReceiver(receiver);
    }
}
