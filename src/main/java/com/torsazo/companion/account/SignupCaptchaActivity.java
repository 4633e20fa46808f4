/*
 * Runs the second signup step. It takes the phone and SMS code passed by the first step, asks for
 * a password twice, and sends a registration request. The text watcher keeps the clear buttons and
 * the submit button in step with the two fields, but the password itself is checked only when
 * submit is tapped. The plain password is kept in a field, so a later loginAccount call can sign
 * in with the same phone and password. Callbacks built with this activity then drive that login
 * and openNextScreen.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torsazo.companion.HandChooseActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.LoginRequestBean;
import com.torsazo.companion.account.network.api.RegisterRequestBean;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.wear.util.DeviceIdUtil;

import mms.AccountHttpClient;
import mms.CompanionPreferences;
import mms.DeviceNameProvider;
import mms.PasswordEncoder;
import mms.SignupLoginCallback;
import mms.SignupRegisterCallback;

/**
 * 注册，验证码页面
 */
public class SignupCaptchaActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private Button submitButton;
    private TextView errorText;
    private ImageButton clearPasswordButton;
    private ImageButton clearConfirmButton;

    /**
     * Filled from the intent extras, and null when the intent lacks them.
     */
    private String phone;
    private String captcha;
    /**
     * Set only after validation passes and the registration request is sent. loginAccount encodes
     * this value, so it must not run before that point.
     */
    private String password;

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
    public static void callRefreshButtons(SignupCaptchaActivity activity) {
        activity.refreshButtons();
    }

    public static void callLoginAccount(SignupCaptchaActivity activity) {
        activity.loginAccount();
    }

    public static TextView getErrorText(SignupCaptchaActivity activity) {
        return activity.errorText;
    }

    public static Button getSubmitButton(SignupCaptchaActivity activity) {
        return activity.submitButton;
    }

    public static String getPhone(SignupCaptchaActivity activity) {
        return activity.phone;
    }

    public static void callOpenNextScreen(SignupCaptchaActivity activity) {
        activity.openNextScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_captcha);
        bindViews();
        readIntentExtras();
    }

    private void bindViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.account);
        }
        passwordInput = (EditText)findViewById(R.id.et_password);
        confirmPasswordInput = (EditText)findViewById(R.id.et_confirm_password);
        submitButton = (Button)findViewById(R.id.btn_start_companion);
        errorText = (TextView)findViewById(R.id.tv_error_tip);
        clearPasswordButton = (ImageButton)findViewById(R.id.ibtn_clear_password);
        clearConfirmButton = (ImageButton)findViewById(R.id.ibtn_clear_confirm_password);

        submitButton.setOnClickListener(this);
        // Submit starts disabled until both password fields have text.
        submitButton.setEnabled(false);
        clearPasswordButton.setOnClickListener(this);
        clearConfirmButton.setOnClickListener(this);

        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // With no intent, phone and captcha stay null and are sent as such.
        if (intent != null) {
            phone = intent.getStringExtra("extra_phone");
            captcha = intent.getStringExtra("extra_captcha");
        }
    }

    private void refreshButtons() {
        errorText.setText("");
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            clearPasswordButton.setVisibility(View.VISIBLE);
        } else {
            clearPasswordButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(confirmPasswordInput.getText())) {
            clearConfirmButton.setVisibility(View.VISIBLE);
        } else {
            clearConfirmButton.setVisibility(View.GONE);
        }

        // Submit needs only both fields non-empty. Format and match are checked later, in
        // submitRegistration.
        if (!TextUtils.isEmpty(passwordInput.getText())
                && !TextUtils.isEmpty(confirmPasswordInput.getText())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    private void submitRegistration() {
        // checkPassword returns an error message, or null when the password is acceptable. The
        // format check runs before the match check, so a bad password is reported even when the
        // two entries also differ.
        String errorToast = DeviceNameProvider.checkPassword(this, passwordInput.getText().toString());
        if (errorToast != null) {
            errorText.setText(errorToast);
        } else {
            String password = passwordInput.getText().toString();
            String confimPassword = confirmPasswordInput.getText().toString();
            if (!password.equals(confimPassword)) {
                errorText.setText(R.string.password_two_not_same_tip);
            } else {
                // Disabled so a second tap cannot send a duplicate registration while this one is
                // in flight.
                submitButton.setEnabled(false);
                // Keeps the plain password for loginAccount, which encodes it again for the login
                // request.
                this.password = password;
                RegisterRequestBean registerRequestBean = new RegisterRequestBean();
                registerRequestBean.setPhone(phone);
                // The password goes out encoded by PasswordEncoder, together with the code carried
                // over from the first step.
                registerRequestBean.setPassword(PasswordEncoder.encode(password));
                registerRequestBean.setCaptcha(captcha);
                AccountHttpClient.request(this, registerRequestBean, new SignupRegisterCallback(this));
            }
        }
    }

    private void openNextScreen() {
        // Users whose profile is not completed go to profile entry first. Everyone else goes
        // straight to HandChooseActivity.
        if (!CompanionPreferences.isProfileCompleted(this)) {
            startActivity(new Intent(this, ProfileEntryActivity.class));
        } else {
            startActivity(new Intent(this, HandChooseActivity.class));
        }
    }

    private void loginAccount()  {
        LoginRequestBean loginRequestBean = new LoginRequestBean();
        loginRequestBean.setPhone(phone);
        loginRequestBean.setPassword(PasswordEncoder.encode(password));
        // The login request also carries this phone's device id.
        loginRequestBean.setDeviceId(DeviceIdUtil.getPhoneDeviceId(this));
        AccountHttpClient.request(this, loginRequestBean, new SignupLoginCallback(this));

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_start_companion:
                submitRegistration();
                break;
            case R.id.ibtn_clear_password:
                // Clearing the text fires the watcher, which also disables submit and clears the
                // error tip.
                passwordInput.setText("");
                clearPasswordButton.setVisibility(View.GONE);
                break;
            case R.id.ibtn_clear_confirm_password:
                confirmPasswordInput.setText("");
                clearConfirmButton.setVisibility(View.GONE);
                break;
        }
    }
}
