/*
 * Phone-and-password login screen. The phone field is filled from the account's stored phone, then
 * overridden by an "extra_phone" intent extra. If it is still empty, the device's local phone
 * number is used. login() validates the phone, encodes the password with PasswordEncoder and sends
 * both with the device id through AccountApi.login. LoginCallback reaches back through the static
 * methods. After a login, navigateAfterLogin opens either profile entry or device setup and posts
 * an OnLogin event. The screen also links to password reset and sign-up.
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

import com.torsazo.companion.account.network.api.LoginRequestBean;
import com.torsazo.companion.account.util.AccountChangeMessager;
import com.torsazo.companion.account.util.AccountChangeMessager.AccountChangeEvent;
import com.torsazo.companion.base.BaseActivity;
import com.torsazo.wear.companion.setup.SetupActivity;
import com.torsazo.wear.util.DeviceIdUtil;

import mms.LoginTextWatcher;
import mms.LoginCallback;
import mms.AccountApi;
import mms.PasswordEncoder;
import mms.AccountManager;
import mms.DeviceNameProvider;
import mms.BindStateHelper;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private EditText phoneEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView tipView;
    private ImageButton clearPhoneButton;
    private ImageButton clearPasswordButton;

    /**
     * A single watcher serves both fields. It reaches updateButtons through callUpdateButtons.
     */
    private TextWatcher textWatcher = new LoginTextWatcher(this);

    // Entry points for the watcher and callback in the mms package
    public static void callUpdateButtons(LoginActivity activity) {
        activity.updateButtons();
    }

    public static Button getLoginButton(LoginActivity activity) {
        return activity.loginButton;
    }

    public static EditText getPhoneEdit(LoginActivity activity) {
        return activity.phoneEdit;
    }

    public static void callNavigateAfterLogin(LoginActivity activity) {
        activity.navigateAfterLogin();
    }

    public static TextView getTipView(LoginActivity activity) {
        return activity.tipView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. handleIntent then applies its
        // phone and clears the password.
        setIntent(intent);
        handleIntent(intent);
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.login);
        }
        phoneEdit = (EditText) findViewById(R.id.phone);
        passwordEdit = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.login);
        tipView = (TextView) findViewById(R.id.text1);
        clearPhoneButton = (ImageButton) findViewById(R.id.clear_phone);
        clearPasswordButton = (ImageButton) findViewById(R.id.clear_password);

        loginButton.setOnClickListener(this);
        clearPhoneButton.setOnClickListener(this);
        clearPasswordButton.setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.sign_up).setOnClickListener(this);

        phoneEdit.addTextChangedListener(textWatcher);
        passwordEdit.addTextChangedListener(textWatcher);

        clearPhoneButton.setVisibility(View.GONE);
        clearPasswordButton.setVisibility(View.GONE);
    }

    private void initData() {
        // The stored phone is applied first, so a non-empty "extra_phone" extra in handleIntent
        // overrides it.
        phoneEdit.setText(AccountManager.getInstance(this).getPhone());
        handleIntent(getIntent());
        // The cursor is placed after both possible writes, so it ends up after whichever phone was
        // kept.
        phoneEdit.setSelection(phoneEdit.getText().length());
        // The button starts disabled. Setting the text above does not decide this state.
        loginButton.setEnabled(false);

        if (!TextUtils.isEmpty(phoneEdit.getText())) {
            clearPhoneButton.setVisibility(View.VISIBLE);
        } else {
            // The local phone is only tried when neither the stored phone nor the extra gave a
            // number.
            String phone = DeviceNameProvider.getLocalPhone(this);
            if (!TextUtils.isEmpty(phone)) {
                phoneEdit.setText(phone);
                phoneEdit.setSelection(phone.length());
                clearPhoneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String phone = intent.getStringExtra("extra_phone");
            if (!TextUtils.isEmpty(phone)) {
                phoneEdit.setText(phone);
            }
            // The password is cleared on every intent, even one without a phone. A screen reused
            // after a password reset therefore never keeps the old password.
            passwordEdit.setText("");
        }
    }

    private void updateButtons() {
        tipView.setText("");
        // Only emptiness is checked here. The phone format is checked later, in login().
        if (TextUtils.isEmpty(phoneEdit.getText())
                || TextUtils.isEmpty(passwordEdit.getText())) {
            loginButton.setEnabled(false);
        } else {
            loginButton.setEnabled(true);
        }
        if (!TextUtils.isEmpty(phoneEdit.getText())) {
            clearPhoneButton.setVisibility(View.VISIBLE);
        } else {
            clearPhoneButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(passwordEdit.getText())) {
            clearPasswordButton.setVisibility(View.VISIBLE);
        } else {
            clearPasswordButton.setVisibility(View.GONE);
        }
    }

    private void navigateAfterLogin() {
        // Without a profile the user goes to profile entry. Otherwise setup opens with
        // "pair_new_device" set to true.
        if (!BindStateHelper.hasProfile(this)) {
            startActivity(new Intent(this,
                    ProfileEntryActivity.class));
        } else {
            Intent intent = new Intent(this,
                    SetupActivity.class);
            intent.putExtra("pair_new_device", true);
            startActivity(intent);
        }

        // The OnLogin event is posted after either screen is started, in both branches.
        AccountChangeMessager.create(this).postEvent(
                AccountChangeEvent.OnLogin);
    }

    private void login() {
        // An invalid phone shows a warning and sends nothing. The login button stays enabled.
        if (!DeviceNameProvider.isValidPhone(phoneEdit.getText().toString())) {
            tipView.setText(R.string.warning_wrong_phone);
        } else {
            tipView.setText(R.string.processing);
            // The button is disabled while the request is pending. getLoginButton gives the
            // callback access to it.
            loginButton.setEnabled(false);
            LoginRequestBean requestBean = new LoginRequestBean();
            requestBean.setPhone(phoneEdit.getText().toString());
            requestBean
                    .setPassword(PasswordEncoder.encode(passwordEdit.getText()
                            .toString()));
            requestBean.setDeviceId(DeviceIdUtil.getPhoneDeviceId(this));
            AccountApi.login(this, requestBean, new LoginCallback(this));
        }
    }

    private void openResetPassword() {
        Intent intent = new Intent(this,
                ResetPwdCaptchaActivity.class);
        // The phone is only forwarded when the field is non-empty. It is passed as typed, without
        // a format check.
        if (!TextUtils.isEmpty(phoneEdit.getText())) {
            intent.putExtra("extra_phone", phoneEdit.getText().toString());
        }
        startActivity(intent);
    }

    private void openSignup() {
        startActivity(new Intent(this,
                SignupActivity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.forget_password:
                openResetPassword();
                break;
            case R.id.sign_up:
                openSignup();
                break;
            case R.id.clear_phone:
                phoneEdit.setText("");
                clearPhoneButton.setVisibility(View.GONE);
                // Focus moves back to the cleared field so the user can retype at once.
                phoneEdit.requestFocus();
                break;
            case R.id.clear_password:
                passwordEdit.setText("");
                clearPasswordButton.setVisibility(View.GONE);
                passwordEdit.requestFocus();
                break;
        }
    }
}
