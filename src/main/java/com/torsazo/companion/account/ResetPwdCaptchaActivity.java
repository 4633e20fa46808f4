/*
 * Lets a user reset their account password: they request a verification code for a phone number or
 * email, then submit the code with the new password typed twice. Every keystroke in the four
 * inputs runs refreshButtons, which enables the reset and acquire buttons based on account and
 * captcha validity, filled password fields and the hasError flag set by showError. A successful
 * code request starts a once-per-second countdown driven by CountdownHandler messages. While
 * countdownSeconds sits at 60, no countdown is running and the acquire button follows the
 * account's validity. An SMS receiver is registered during onCreate and unregistered in onDestroy,
 * and it fills the code field from incoming message text.
 */
package com.torsazo.companion.account;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.GetCaptchaRequestBean;
import com.torsazo.companion.account.network.api.ResetPasswordRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.lang.ref.WeakReference;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.ApiRequest;
import companion.misc.BaseActivity;
import companion.misc.ConfirmDialog;
import companion.misc.RestApiManager;
import companion.misc.SmsCodeReceiver;
import companion.misc.StringHasher;

/**
 * The activity is the click listener for every clickable control, including the call view, and the
 * focus listener for all four inputs, dispatching in both cases by view id.
 */
public class ResetPwdCaptchaActivity extends BaseActivity
        implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Seconds left before another code can be requested. The value 60 doubles as the idle value
     * and is restored when the countdown ends, and refreshButtons only touches the acquire button
     * while it equals 60.
     */
    private int countdownSeconds = 60;
    /**
     * True while showError displays a non-empty message, and it keeps the reset button disabled in
     * refreshButtons. Only showError with an empty string clears it, so typing alone does not.
     */
    private boolean hasError;

    private EditText phoneInput;
    private EditText captchaInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private Button resetButton;
    private Button acquireButton;

    private TextView tipsView;
    private ImageButton phoneClearButton;
    private ImageButton passwordClearButton;
    private ImageButton confirmPasswordClearButton;

    private View errorBackground;
    private TextView errorTipView;

    private CountdownHandler countdownHandler;
    private SmsCodeReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_captcha);
        initViews();
        initCountdownHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so no delayed message reaches this activity after destruction.
        // The unregister call pairs with the registration in setupSmsReceiver, which runs during
        // onCreate.
        countdownHandler.removeMessages(1);
        unregisterReceiver(smsReceiver);
    }

    private void initViews() {
        setTitle(R.string.reset_password);

        phoneInput = (EditText) findViewById(R.id.phone_number);
        acquireButton = (Button) findViewById(R.id.acquire_captcha);
        captchaInput = (EditText) findViewById(R.id.captcha);
        phoneInput = (EditText) findViewById(R.id.phone_number);
        resetButton = (Button) findViewById(R.id.reset);
        tipsView = (TextView) findViewById(R.id.tips);
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());

        phoneClearButton = (ImageButton) findViewById(R.id.phone_clear);
        passwordInput = (EditText) findViewById(R.id.password);
        confirmPasswordInput = (EditText) findViewById(R.id.confirm_password);
        passwordClearButton = (ImageButton) findViewById(R.id.password_clear);
        confirmPasswordClearButton = (ImageButton) findViewById(R.id.confirm_password_clear);

        acquireButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        // Both buttons start disabled, and the prefill below or later typing enables them through
        // refreshButtons.
        setResetEnabled(false);
        setAcquireEnabled(false);
        phoneClearButton.setVisibility(View.GONE);

        findViewById(R.id.call).setOnClickListener(this);

        errorTipView = (TextView) findViewById(R.id.id_error_tip);
        errorBackground = findViewById(R.id.id_error_bg);

        phoneInput.setOnFocusChangeListener(this);
        captchaInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.setOnFocusChangeListener(this);

        // Prefers the stored phone and falls back to the stored email. When both are empty, phone
        // becomes null and the field stays editable.
        String phone = AccountManager.get(this).getPhone();
        String email = AccountManager.get(this).getEmail();
        if (TextUtils.isEmpty(phone)) {
            phone = TextUtils.isEmpty(email) ? null : email;
        }
        if (!TextUtils.isEmpty(phone)) {
            // setText fires the text watcher, so refreshButtons already enables acquire here when
            // the stored account is valid.
            phoneInput.setText(phone);
            phoneInput.setEnabled(false);
            // The color state list applied at the end of this method replaces this text color.
            phoneInput.setTextColor(getResources().getColor(R.color.edit_text_end));
            // Hidden again after the watcher may have shown it. It is also disabled so that
            // refreshButtons stops toggling its visibility for the locked field.
            phoneClearButton.setVisibility(View.GONE);
            phoneClearButton.setEnabled(false);

            captchaInput.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(captchaInput, 0);
        }

        // A ColorStateList picks the first state set the view matches, and the empty set matches
        // any state. So focused inputs get -1 and all others get the edit_text_end color.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_focused
                },
                new int[] { }
        };
        int[] colors = new int[] {
                -1,
                getResources().getColor(R.color.edit_text_end)
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        phoneInput.setTextColor(colorStateList);
        captchaInput.setTextColor(colorStateList);
        passwordInput.setTextColor(colorStateList);
        confirmPasswordInput.setTextColor(colorStateList);
    }

    private void initCountdownHandler() {
        countdownHandler = new CountdownHandler(this);
        setupSmsReceiver();
    }

    static class CountdownHandler extends Handler {

        /**
         * Held weakly so a queued delayed tick does not keep a finished activity alive. Once the
         * activity has been collected, ticks are simply dropped.
         */
        WeakReference<ResetPwdCaptchaActivity> activityRef;

        public CountdownHandler(ResetPwdCaptchaActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ResetPwdCaptchaActivity activity = activityRef.get();
            if (activity != null) {
                // What code 1 is the only message used, both to start and to reschedule the
                // countdown.
                switch (msg.what) {
                    case 1:
                        activity.tickCountdown();
                        break;
                }
            }
        }
    }

    private void setResetEnabled(boolean enabled) {
        if (enabled) {
            resetButton.setEnabled(true);
            resetButton.setBackground(
                    getResources().getDrawable(R.drawable.btn_white_solid_rect_oval_selector));
        } else {
            resetButton.setEnabled(false);
            resetButton.setBackground(
                    getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    private void setAcquireEnabled(boolean enabled) {
        if (enabled) {
            acquireButton.setEnabled(true);
            acquireButton.setBackground(
                    getResources().getDrawable(R.drawable.btn_white_solid_rect_oval_selector));
        } else {
            acquireButton.setEnabled(false);
            acquireButton.setBackground(
                    getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    private void setupSmsReceiver() {
        smsReceiver = new SmsCodeReceiver();
        smsReceiver.setListener(new SmsCodeReceiver.SmsCodeListener() {
            @Override public void onReceived(String body, String sender) {
                fillCaptcha(body);
            }
        });
        registerReceiver(smsReceiver, SmsCodeReceiver.getIntentFilter());
    }

    private void fillCaptcha(String smsContent) {
        // extractCaptcha yields null when it finds no code, and the field is then left unchanged.
        // Otherwise the caret is moved to the end of the inserted code.
        String captcha = AccountUtils.extractCaptcha(smsContent);
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            captchaInput.setSelection(captcha.length());
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            refreshButtons();
        }

        @Override public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs on every text change. Clearing the tip first means any earlier tip disappears as soon
     * as the user edits a field.
     */
    private void refreshButtons() {
        showTip("");
        // Reset requires a valid account and captcha, both password fields non-empty and no
        // pending account error. Password rules and matching are checked only on submit.
        if (AccountUtils.isValidAccount(phoneInput.getText().toString())
                && AccountUtils.isValidCaptcha(captchaInput.getText().toString())
                && !TextUtils.isEmpty(passwordInput.getText())
                && !TextUtils.isEmpty(confirmPasswordInput.getText())
                && !hasError) {
            setResetEnabled(true);
        } else {
            setResetEnabled(false);
        }

        // The phone clear button is disabled when the account was prefilled and locked, so its
        // visibility is then left alone.
        if (phoneClearButton.isEnabled()) {
            phoneClearButton.setVisibility(
                    TextUtils.isEmpty(phoneInput.getText()) ? View.GONE : View.VISIBLE);
        }
        passwordClearButton.setVisibility(
                TextUtils.isEmpty(passwordInput.getText()) ? View.GONE : View.VISIBLE);
        confirmPasswordClearButton.setVisibility(
                TextUtils.isEmpty(confirmPasswordInput.getText()) ? View.GONE : View.VISIBLE);

        // During a countdown countdownSeconds is below 60, so typing cannot re-enable the acquire
        // button before the wait ends.
        if (countdownSeconds == 60) {
            setAcquireEnabled(AccountUtils.isValidAccount(phoneInput.getText().toString()));
        }
    }

    /**
     * Each tick shows the remaining seconds, decrements the counter and schedules the next tick
     * one second later. Starting at 60, the label runs from (60) down to (1), then the tick at 0
     * restores the button and resets the counter, about 60 seconds in all.
     */
    private void tickCountdown() {
        if (countdownSeconds > 0) {
            setAcquireEnabled(false);
            acquireButton.setText(String.format(
                    getResources().getString(R.string.retry_verify_code),
                    "(" + countdownSeconds + ")"));
            countdownSeconds--;
            countdownHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            // Removes any tick still queued before the button is handed back.
            countdownHandler.removeMessages(1);
            setAcquireEnabled(true);
            acquireButton.setText(R.string.acquire_verify_code);

            countdownSeconds = 60;
        }
    }

    /**
     * Checks the account, then the password rules, then that both passwords match, and shows the
     * first failure as a tip. The request is sent only when all three checks pass.
     */
    private void submitReset() {

        if (!validatePhone()) {
            return;
        }

        // validatePassword returns a message to show, or null when the password is acceptable.
        String tip = AccountUtils.validatePassword(this, passwordInput.getText().toString());
        if (tip != null) {
            showTip(tip);
        } else if (!passwordInput.getText().toString()
                .equals(confirmPasswordInput.getText().toString())) {
            showTip(getString(R.string.tips_password_inconsistency));
        } else {

            // The dialog stays up and the reset button stays disabled until either callback runs,
            // which blocks a second submission while the request is pending.
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage(R.string.reset_password_tip);
            dialog.show();
            setResetEnabled(false);

            String phone = phoneInput.getText().toString();
            String captcha = captchaInput.getText().toString();
            ResetPasswordRequestBean requestBean = new ResetPasswordRequestBean();
            // The account's form decides both the field it is sent in and the captcha type: sms
            // for a phone number, email for an address.
            if (AccountUtils.isPhone(phone)) {
                requestBean.setPhone(phone);
                requestBean.setCaptchaType("sms");
            } else if (AccountUtils.isEmail(phone)) {
                requestBean.setEmail(phone);
                requestBean.setCaptchaType("email");
            }
            // The password is sent as StringHasher.hash of the input rather than as the typed
            // text.
            requestBean.setPassword(StringHasher.hash(passwordInput.getText().toString()));
            requestBean.setCaptcha(captcha);
            RestApiManager.sendRequest(this, requestBean, new ApiRequest.ApiCallback() {
                @Override public void onResponse(Object object, boolean sameContext) {
                    ResponseBean response = (ResponseBean) object;
                    // UI updates happen only when sameContext is true; otherwise the result is
                    // ignored.
                    if (sameContext) {
                        dialog.dismiss();
                        if (response.isSuccess()) {
                            setResetEnabled(true);
                            AccountUtils.onPasswordReset(ResetPwdCaptchaActivity.this);
                        } else {
                            setResetEnabled(true);
                            showTip(response.getErrorMsg());
                        }
                    }
                }

                @Override public void onError(VolleyError error, boolean sameContext) {
                    if (sameContext) {
                        dialog.dismiss();
                        setResetEnabled(true);
                        showTip(error.getMessage());
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.acquire_captcha) {
            requestCaptcha();
        } else if (id == R.id.phone_clear) {
            phoneInput.setText("");
            phoneClearButton.setVisibility(View.GONE);
        } else if (id == R.id.reset) {
            submitReset();
        } else if (id == R.id.password_clear) {
            passwordInput.setText("");
            passwordClearButton.setVisibility(View.GONE);
        } else if (id == R.id.confirm_password_clear) {
            confirmPasswordInput.setText("");
            confirmPasswordClearButton.setVisibility(View.GONE);
        } else if (id == R.id.call) {
            // ACTION_DIAL opens the dialer with the number filled in, and the user still has to
            // place the call.
            String phoneNumber = getResources().getString(R.string.ticwear_service_number);
            startActivity(new Intent("android.intent.action.DIAL",
                    Uri.fromParts("tel", phoneNumber, null)));
        }
    }

    /**
     * The acquire button stays disabled while the request is pending. Success starts the
     * countdown, while failure re-enables the button and shows the server or network message as a
     * tip.
     */
    private void requestCaptcha() {
        // validatePhone has already shown the account error banner and disabled both buttons; the
        // tip adds the invalid-number message.
        if (!validatePhone()) {
            showTip(getString(R.string.tips_invalid_phone_number));
            return;
        }

        final String phone = phoneInput.getText().toString();
        setAcquireEnabled(false);
        showTip("");
        GetCaptchaRequestBean bean = new GetCaptchaRequestBean();
        if (AccountUtils.isPhone(phone)) {
            bean.setPhone(phone);
        } else if (AccountUtils.isEmail(phone)) {
            bean.setEmail(phone);
        }
        bean.setType("reset_pwd");
        RestApiManager.sendRequest(this, bean, new ApiRequest.ApiCallback() {
            @Override public void onResponse(Object object, boolean sameContext) {
                ResponseBean response = (ResponseBean) object;
                if (sameContext) {
                    if (response.isSuccess()) {
                        // sendEmptyMessage runs the first tick at once, which shows (60) and
                        // schedules the rest.
                        countdownHandler.sendEmptyMessage(1);
                        // Only email accounts get the code-sent dialog; for a phone, the SMS
                        // receiver may fill in the code.
                        if (AccountUtils.isEmail(phone)) {
                            showCaptchaSentDialog();
                        }
                    } else {
                        setAcquireEnabled(true);
                        showTip(response.getErrorMsg());
                    }
                }
            }

            @Override public void onError(VolleyError error, boolean sameContext) {
                if (sameContext) {
                    setAcquireEnabled(true);
                    showTip(error.getMessage());
                }
            }
        });
    }

    /**
     * Tells the user the code was sent, and the submit action dismisses the dialog.
     */
    private void showCaptchaSentDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.dialog_optimise_cancel));
        dialog.setTitleAndMessage(R.string.captcha_send_title, R.string.captcha_send_content);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override public void onCancel() {
            }

            @Override public void onSubmit() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * An empty tip hides the view so it takes no space.
     */
    private void showTip(String tip) {
        tipsView.setText(tip);
        tipsView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows or clears the account error banner and sets hasError to match. An error also disables
     * both buttons, whereas clearing it enables nothing until refreshButtons next runs.
     */
    private void showError(String error) {
        hasError = !TextUtils.isEmpty(error);
        errorTipView.setText(error);
        errorTipView.setVisibility(hasError ? View.VISIBLE : View.GONE);
        errorBackground.setVisibility(hasError ? View.VISIBLE : View.GONE);
        if (hasError) {
            setAcquireEnabled(false);
            setResetEnabled(false);
        }
    }

    /**
     * Empty input and an invalid format get separate messages, and a valid account clears the
     * banner and hasError.
     */
    private boolean validatePhone() {
        String value = phoneInput.getText().toString();
        if (TextUtils.isEmpty(value)) {
            showError(getString(R.string.account_empty));
            return false;
        } else if (AccountUtils.isValidAccount(value)) {
            showError("");
            return true;
        } else {
            showError(getString(R.string.account_format_error));
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        // Focusing the phone field clears its error so the user can edit it. Focusing any other
        // input validates the phone, so a bad account is flagged as soon as the user moves on.
        if (id == R.id.phone_number) {
            if (hasFocus) {
                showError("");
            }
        } else if (id == R.id.captcha || id == R.id.password || id == R.id.confirm_password) {
            if (hasFocus) {
                validatePhone();
            }
        }
    }
}
