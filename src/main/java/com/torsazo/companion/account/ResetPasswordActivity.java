/*
 * Last step of a password reset. The phone and captcha arrive as the "extra_phone" and
 * "extra_captcha" intent extras. The user types the new password twice, and submitReset checks it
 * before sending the phone, the encoded password and the captcha through AccountApi.resetPassword.
 * ResetPasswordCallback reaches back through the static methods. navigateToLogin then returns to
 * LoginActivity with the phone filled in.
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

import com.torsazo.companion.account.network.api.ResetPasswordRequestBean;
import com.torsazo.companion.base.BaseActivity;

import mms.ResetPasswordTextWatcher;
import mms.ResetPasswordCallback;
import mms.AccountApi;
import mms.PasswordEncoder;
import mms.DeviceNameProvider;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordEdit;
    private EditText confirmEdit;
    private Button submitButton;
    private TextView tipView;
    private ImageButton clearPasswordButton;
    private ImageButton clearConfirmButton;

    /**
     * Stays null when the intent lacks "extra_phone". It is then sent and forwarded to
     * LoginActivity as null.
     */
    private String phone;

    /**
     * Stays null when "extra_captcha" is absent, and is sent to the server in the request as is.
     */
    private String captcha;

    private TextWatcher textWatcher = new ResetPasswordTextWatcher(this);

    // Entry points for the watcher and callback in the mms package
    public static void callUpdateButtons(ResetPasswordActivity activity) {
        activity.updateButtons();
    }

    public static Button getSubmitButton(ResetPasswordActivity activity) {
        return activity.submitButton;
    }

    public static void callNavigateToLogin(ResetPasswordActivity activity) {
        activity.navigateToLogin();
    }

    public static TextView getTipView(ResetPasswordActivity activity) {
        return activity.tipView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        initViews();
        initData();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.reset_pwd);
        }

        passwordEdit = (EditText) findViewById(R.id.password);
        confirmEdit = (EditText) findViewById(R.id.confirm);
        submitButton = (Button) findViewById(R.id.submit);
        tipView = (TextView) findViewById(R.id.text1);
        clearPasswordButton = (ImageButton) findViewById(R.id.clear_password);
        clearConfirmButton = (ImageButton) findViewById(R.id.clear_confirm);

        submitButton.setOnClickListener(this);
        submitButton.setEnabled(false);
        clearPasswordButton.setOnClickListener(this);
        clearConfirmButton.setOnClickListener(this);

        passwordEdit.addTextChangedListener(textWatcher);
        confirmEdit.addTextChangedListener(textWatcher);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            phone = intent.getStringExtra("extra_phone");
            captcha = intent.getStringExtra("extra_captcha");
        }
    }


    private void updateButtons() {
        tipView.setText("");
        if (!TextUtils.isEmpty(passwordEdit.getText())) {
            clearPasswordButton.setVisibility(View.VISIBLE);
        } else {
            clearPasswordButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(confirmEdit.getText())) {
            clearConfirmButton.setVisibility(View.VISIBLE);
        } else {
            clearConfirmButton.setVisibility(View.GONE);
        }
        // Only emptiness gates the button. Password rules and matching are checked in submitReset.
        if (TextUtils.isEmpty(passwordEdit.getText())
                || TextUtils.isEmpty(confirmEdit.getText())) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }

    private void navigateToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("extra_phone", phone);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing LoginActivity in the
        // task, this screen included. LoginActivity applies the phone through handleIntent, called
        // from initData or onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void submitReset() {
        // The rule check runs before the match check. A weak password paired with a different
        // confirmation therefore shows the rule message, not the mismatch message.
        String result = DeviceNameProvider.getPasswordError(this, passwordEdit.getText().toString());
        if (result != null) {
            tipView.setText(result);
        } else if (!passwordEdit.getText().toString().equals(confirmEdit.getText().toString())) {
            tipView.setText(R.string.not_equal_password);
        } else {
            // The button is disabled while the request is pending. getSubmitButton gives the
            // callback access to it.
            submitButton.setEnabled(false);
            ResetPasswordRequestBean requestBean = new ResetPasswordRequestBean();
            requestBean.setPhone(phone);
            requestBean.setPassword(PasswordEncoder.encode(passwordEdit.getText().toString()));
            requestBean.setCaptcha(captcha);
            AccountApi.resetPassword(this, requestBean, new ResetPasswordCallback(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                submitReset();
                break;
            case R.id.clear_password:
                // Clearing the text also triggers the watcher, which runs updateButtons again and
                // disables submit.
                passwordEdit.setText("");
                clearPasswordButton.setVisibility(View.GONE);
                break;
            case R.id.clear_confirm:
                confirmEdit.setText("");
                clearConfirmButton.setVisibility(View.GONE);
                break;
        }
    }

}
