/*
 * Runs the registration form. The user enters a phone number or email, requests a captcha, types a
 * password twice and submits; the new account is then logged in and the app moves on to home or
 * profile. Every edit reruns updateFormState, which enables the submit and captcha buttons from
 * the field values, the hasError flag set by showIdError, and the countdown state. A successful
 * captcha request starts a Handler-driven countdown of one tick per second that keeps the captcha
 * button disabled. An SMS receiver registered in initState can fill the captcha field and is
 * unregistered in onDestroyView. After a successful registration, loginAfterSignUp signs in with
 * the same credentials, and failures fall back to the login page through the host's
 * AccountFlowListener.
 */
package companion.misc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.GetCaptchaRequestBean;
import com.torsazo.companion.account.network.api.LoginRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.account.network.api.RegisterRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.account.profile.ProfileActivity;

import java.lang.ref.WeakReference;

/**
 * 处理注册相关的逻辑
 */
public class SignUpFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * The only message code the countdown handler acts on; it is used when posting, removing and
     * filtering ticks.
     */
    private static final int INTERVAL_MESSAGE_WHAT = 1;

    private EditText phoneInput;
    private ImageButton phoneClearButton;
    private EditText passwordInput;
    private ImageButton passwordClearButton;
    private EditText confirmPasswordInput;
    private ImageButton confirmPasswordClearButton;
    private EditText captchaInput;
    private Button acceptSignUpButton;
    private TextView tipsView;

    private Button acquireCaptchaButton;
    /**
     * Seconds left in the captcha countdown. 60 means no countdown is running, which
     * updateFormState checks before touching the captcha button; tickCountdown and onDestroyView
     * reset it to 60.
     */
    private int countdownSeconds = 60;
    /**
     * True while a captcha request is in flight. updateFormState leaves the captcha button alone
     * in that state.
     */
    private boolean captchaRequesting;

    private CountdownHandler countdownHandler;
    private SmsCodeReceiver smsReceiver;

    private AccountFlowListener listener;
    private View idErrorBg;
    private TextView idErrorTip;
    /**
     * Set by showIdError while an account error is shown; while true, updateFormState keeps the
     * sign-up button disabled.
     */
    private boolean hasError;

    /**
     * One watcher is shared by all four inputs, so any edit revalidates the whole form.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateFormState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes attaching to an activity that does not implement AccountFlowListener
        // throw ClassCastException.
        listener = (AccountFlowListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_up, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before initState, which fills and toggles them.
        bindViews(view);
        initState();
    }

    private void bindViews(View view) {

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.legal_notice).setOnClickListener(this);
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);

        phoneInput = (EditText) view.findViewById(R.id.phone_number);
        acquireCaptchaButton = (Button) view.findViewById(R.id.acquire_captcha);
        captchaInput = (EditText) view.findViewById(R.id.captcha);
        phoneInput = (EditText) view.findViewById(R.id.phone_number);
        acceptSignUpButton = (Button) view.findViewById(R.id.accept_signup);
        tipsView = (TextView) view.findViewById(R.id.tips);
        // Lets links inside a tip be tapped.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());

        phoneClearButton = (ImageButton) view.findViewById(R.id.phone_clear);
        passwordInput = (EditText) view.findViewById(R.id.password);
        confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password);
        passwordClearButton = (ImageButton) view.findViewById(R.id.password_clear);
        confirmPasswordClearButton = (ImageButton) view.findViewById(R.id.confirm_password_clear);

        // 添加各种事件
        acquireCaptchaButton.setOnClickListener(this);
        acceptSignUpButton.setOnClickListener(this);
        phoneClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        confirmPasswordClearButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(textWatcher);
        captchaInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);
        confirmPasswordInput.addTextChangedListener(textWatcher);

        // enabled state
        setSignUpEnabled(false);
        setCaptchaEnabled(false);

        view.findViewById(R.id.call).setOnClickListener(this);

        // error tip
        idErrorTip = (TextView) view.findViewById(R.id.id_error_tip);
        idErrorBg = view.findViewById(R.id.id_error_bg);

        phoneInput.setOnFocusChangeListener(this);
        captchaInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        confirmPasswordInput.setOnFocusChangeListener(this);

        // text color
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{} // default
        };
        // Paired by index with states: a focused field gets white text and any other field gets
        // edit_text_end. The empty state set matches everything, so it must stay last or it would
        // win over the focused entry.
        int[] colors = new int[]{
                Color.WHITE,
                getResources().getColor(R.color.edit_text_end)
        };
        ColorStateList colorList = new ColorStateList(states, colors);
        phoneInput.setTextColor(colorList);
        captchaInput.setTextColor(colorList);
        passwordInput.setTextColor(colorList);
        confirmPasswordInput.setTextColor(colorList);
    }

    private void initState() {
        // fill phone input
        String phone = AccountUtils.getSavedAccount(getActivity());
        // A saved account prefills the field, and setText fires the watcher.
        // setCaptchaEnabled(true) then enables the captcha button regardless of what
        // updateFormState decided.
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
            // enable raising captcha
            setCaptchaEnabled(true);
        } else { // hide
            // With no saved account there is nothing to clear, so the clear button starts hidden.
            phoneClearButton.setVisibility(View.GONE);
        }

        // enabled state
        setSignUpEnabled(false);

        // init countdown handler
        countdownHandler = new CountdownHandler(this);
        // register sms receiver
        registerSmsReceiver();
    }

    /**
     * Keeps the enabled state and background of the sign-up button in step; every enable or
     * disable of that button goes through here.
     */
    private void setSignUpEnabled(boolean flag) {
        if (flag) {
            acceptSignUpButton.setEnabled(true);
            acceptSignUpButton.setBackground(getResources().getDrawable(R.drawable.btn_white_solid_rect_oval_selector));
        } else {
            acceptSignUpButton.setEnabled(false);
            acceptSignUpButton.setBackground(getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    /**
     * Same pairing for the captcha button; its label is changed only by tickCountdown.
     */
    private void setCaptchaEnabled(boolean flag) {
        if (flag) {
            acquireCaptchaButton.setEnabled(true);
            acquireCaptchaButton.setBackground(getResources().getDrawable(R.drawable.btn_white_solid_rect_oval_selector));
        } else {
            acquireCaptchaButton.setEnabled(false);
            acquireCaptchaButton.setBackground(getResources().getDrawable(R.drawable.solid_gray_rect_oval_btn_bg_normal));
        }
    }

    /**
     * Static and holding the fragment weakly, so queued delayed ticks do not keep a destroyed
     * fragment alive; once the reference is cleared, ticks do nothing.
     */
    static class CountdownHandler extends Handler {
        WeakReference<SignUpFragment> activityRef;
        public CountdownHandler(SignUpFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SignUpFragment fragment = activityRef.get();
            if (fragment != null && msg.what == INTERVAL_MESSAGE_WHAT) {
                fragment.tickCountdown();
            }
        }
    }

    private void registerSmsReceiver() {
        // A new receiver is made for each view creation, matched by the unregister in
        // onDestroyView.
        smsReceiver = new SmsCodeReceiver();

        smsReceiver.setListener(new SmsCodeReceiver.SmsCodeListener() {

            @Override
            public void onReceived(String code, String content) {
                fillCaptchaFromSms(code);
            }
        });

        getActivity().registerReceiver(smsReceiver, SmsCodeReceiver.getIntentFilter());
    }

    private void fillCaptchaFromSms(String code) {
        // The captcha is extracted from the received code by AccountUtils. A null result, or a
        // field that was never bound, leaves the input untouched.
        String captcha = AccountUtils.parseCaptcha(code);
        if (captcha != null && captchaInput != null) {
            captchaInput.setText(captcha);
            // setText goes through the text watcher, so a filled captcha can enable the sign-up
            // button at once.
            captchaInput.setSelection(captcha.length());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // Back pops the host activity's fragment back stack instead of finishing the activity.
            getActivity().getFragmentManager().popBackStack();
        } else if (id == R.id.accept_signup) {
            submitRegistration();
        } else if (id == R.id.phone_clear) {
            phoneInput.setText("");
            phoneClearButton.setVisibility(View.GONE);
        } else if (id == R.id.password_clear) {
            passwordInput.setText("");
            passwordClearButton.setVisibility(View.GONE);
        } else if (id == R.id.confirm_password_clear) {
            confirmPasswordInput.setText("");
            confirmPasswordClearButton.setVisibility(View.GONE);
        } else if (id == R.id.legal_notice) {
            // Both legal links open BrowserActivity, with the URL from string resources in the
            // "url" extra.
            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            intent.putExtra("url",
                    getActivity().getResources().getString(R.string.user_agreement_url));
            startActivity(intent);
        } else if (id == R.id.privacy_policy) {
            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            intent.putExtra("url",
                    getActivity().getResources().getString(R.string.private_policy_url));
            startActivity(intent);
        } else if (id == R.id.call) {
            String callNumber = getResources().getString(R.string.ticwear_service_number);
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callNumber, null)));
        } else if (id == R.id.acquire_captcha) {
            requestCaptcha();
        }
    }

    /**
     * 检查当前输入数据的有效性，并更新按钮状态
     */
    private void updateFormState() {
        // Any edit first clears the current tip.
        showTip("");
        boolean isIdValid =
                AccountUtils.isValidAccount(phoneInput.getText().toString());
        boolean isCaptchaValid =
                AccountUtils.isValidCaptcha(captchaInput.getText().toString());
        // Sign-up needs a valid account, a valid captcha, both password fields non-empty and no
        // account error. Password rules and matching are checked only on submit.
        if (isIdValid && isCaptchaValid
                && !TextUtils.isEmpty(passwordInput.getText())
                && !TextUtils.isEmpty(confirmPasswordInput.getText())
                && !hasError) {
            setSignUpEnabled(true);
        } else {
            setSignUpEnabled(false);
        }

        phoneClearButton.setVisibility(
                TextUtils.isEmpty(phoneInput.getText()) ? View.GONE : View.VISIBLE);
        passwordClearButton.setVisibility(
                TextUtils.isEmpty(passwordInput.getText()) ? View.GONE : View.VISIBLE);
        confirmPasswordClearButton.setVisibility(
                TextUtils.isEmpty(confirmPasswordInput.getText()) ? View.GONE : View.VISIBLE);

        // The captcha button follows the account's validity only when idle, meaning no countdown
        // (countdownSeconds below 60) and no captcha reply pending. Otherwise typing would
        // re-enable it early.
        if (countdownSeconds == 60 && !captchaRequesting) {
            setCaptchaEnabled(AccountUtils.isValidAccount(phoneInput.getText().toString()));
        }
    }

    /**
     * 倒计时
     */
    private void tickCountdown() {
        // Each tick shows the current number, decrements it and reposts itself after 1000 ms. From
        // 60, the first tick at t=0 shows 60 and the tick at t=59 shows 1 and leaves 0. The tick
        // at t=60 takes the else branch and restores the button.
        if (countdownSeconds > 0) {
            setCaptchaEnabled(false);
            acquireCaptchaButton.setText(
                    String.format(getResources().getString(R.string.retry_verify_code), "(" + countdownSeconds + ")"));
            countdownSeconds--;
            countdownHandler.sendEmptyMessageDelayed(INTERVAL_MESSAGE_WHAT, 1000);
        } else {
            // Drops any queued tick and restores 60, which updateFormState treats as no countdown.
            countdownHandler.removeMessages(INTERVAL_MESSAGE_WHAT);
            setCaptchaEnabled(true);
            acquireCaptchaButton.setText(R.string.acquire_verify_code);
            countdownSeconds = 60;
        }
    }

    /**
     * Go to login page
     */
    private void navigateToLogin() {
        if (listener != null) {
            Bundle bundle = new Bundle();
            // Passes the typed account to the login page under "account".
            bundle.putString("account", phoneInput.getText().toString());
            listener.switchTo("key_login", bundle);
        }
    }

    private void requestCaptcha() {
        // validatePhone already shows an error under the field; this also sets the general tip.
        if (!validatePhone()) {
            showTip(getActivity().getString(R.string.tips_invalid_phone_number));
            return;
        }
        final String phone = phoneInput.getText().toString();
        // The button is disabled and captchaRequesting set before sending, so the watcher cannot
        // re-enable it while the reply is pending. Both callbacks clear the flag first, even when
        // the page is gone.
        setCaptchaEnabled(false);
        captchaRequesting = true;
        showTip("");

        GetCaptchaRequestBean requestBean = new GetCaptchaRequestBean();
        // The account field may hold a phone number or an email, and only the matching bean field
        // is set.
        if (AccountUtils.isPhoneNumber(phone)) {
            requestBean.setPhone(phone);
        } else if (AccountUtils.isEmail(phone)) {
            requestBean.setEmail(phone);
        }
        requestBean.setType("register");

        RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean isSuccess) {
                captchaRequesting = false;
                // The callbacks only act when isSuccess is true and the page is still added. The
                // offline path in RestApiManager passes true, so it reaches onError here.
                if (isSuccess && isAdded()) {
                    if (response.isSuccess()) {
                        // Starts the countdown immediately; its first tick disables the button and
                        // shows 60.
                        countdownHandler.sendEmptyMessage(INTERVAL_MESSAGE_WHAT);
                        // Only email accounts get a dialog saying the captcha was sent.
                        if (AccountUtils.isEmail(phone)) {
                            showCaptchaSentDialog();
                        }
                    } else {
                        setCaptchaEnabled(true);
                        String errMsg = response.getErrorMsg();
                        // An already registered account gets an offer to go to login instead of
                        // the server's message.
                        if (response.alreadySignUp()) {
                            showAccountExistsDialog();
                        } else {
                            showTip(errMsg);
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isSuccess) {
                captchaRequesting = false;
                if (isSuccess && isAdded()) {
                    setCaptchaEnabled(true);
                    showTip(error.getMessage());
                }
            }
        });
    }

    /**
     * Single-button notice whose button dismisses it through onSubmit.
     */
    private void showCaptchaSentDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setSingleButton(getString(R.string.dialog_optimise_cancel));
        dialog.setTitleAndContent(R.string.captcha_send_title, R.string.captcha_send_content);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Cancel only closes the dialog. The login button closes it and switches to the login page
     * with the account filled in.
     */
    private void showAccountExistsDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setButtons(getString(R.string.cancel), getString(R.string.login));
        dialog.setContent((CharSequence) getString(R.string.tips_phone_signed));
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                navigateToLogin();
            }
        });
        dialog.show();
    }

    /**
     * 处理注册及相关逻辑
     */
    private void submitRegistration() {
        // Checks run in order: account format, password rules (checkPassword returns null when
        // acceptable), then confirmation match. The first failure stops before any request; a bad
        // account shows its error under the field, and the password checks set the tip.
        if (!validatePhone()) {
            return;
        }

        String tip = AccountUtils.checkPassword(getActivity(), passwordInput.getText().toString());
        if (tip != null) {
            showTip(tip);
            return;
        }
        final String password = passwordInput.getText().toString();

        String confirmPassword = confirmPasswordInput.getText().toString();
        if (!password.equals(confirmPassword)) {
            showTip(getActivity().getString(R.string.tips_password_inconsistency));
            return;
        }

        // A tip dialog stays up and the button stays disabled while the request runs, blocking a
        // second submission. Both callbacks dismiss the dialog, and the button is re-enabled
        // unless registration succeeded.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setTip(R.string.sign_up_tip);
        dialog.show();
        setSignUpEnabled(false);

        final String phone = phoneInput.getText().toString();
        String captcha = captchaInput.getText().toString();
        RegisterRequestBean requestBean = new RegisterRequestBean();

        if (AccountUtils.isPhoneNumber(phone)) {
            requestBean.setPhone(phone);
            requestBean.setCaptchaType("sms");
        } else if (AccountUtils.isEmail(phone)) {
            requestBean.setEmail(phone);
            requestBean.setCaptchaType("email");
        }
        // Only the hash is sent; the plain password is kept for the follow-up login, which hashes
        // it again the same way.
        requestBean.setPassword(StringHasher.hash(password));
        requestBean.setCaptcha(captcha);

        RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<ResponseBean>() {

            @Override
            public void onResponse(ResponseBean response, boolean isSuccess) {
                if (isSuccess && isAdded()) {
                    dialog.dismiss();
                    if (response.isSuccess()) {
                        // The sign-up button stays disabled until the login reply arrives.
                        loginAfterSignUp(phone, password);
                    } else {
                        setSignUpEnabled(true);
                        showTip(response.getErrorMsg());
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isSuccess) {
                if (isSuccess && isAdded()) {
                    dialog.dismiss();
                    setSignUpEnabled(true);
                    showTip(error.getMessage());
                }
            }
        });
    }

    private void loginAfterSignUp(String phone, String password) {
        LoginRequestBean requestBean = new LoginRequestBean();
        if (AccountUtils.isPhoneNumber(phone)) {
            requestBean.setPhone(phone);
        } else if (AccountUtils.isEmail(phone)) {
            requestBean.setEmail(phone);
        }
        requestBean.setPassword(StringHasher.hash(password));
        // The login also carries this device's id.
        requestBean.setDeviceId(DeviceIdProvider.getDeviceId(getActivity()));
        RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<LoginResponseBean>() {
            @Override
            public void onResponse(LoginResponseBean response, boolean isSuccess) {
                if (isSuccess && isAdded()) {
                    setSignUpEnabled(true);
                    // On success the parsed account is saved, the pairing flag is set on the
                    // client, the next screen is started and the host activity finishes. A login
                    // rejection falls back to the login page.
                    if (response.isSuccess()) { // login success
                        AccountInfo account = AccountInfo.parseFrom(response.getResult());
                        AccountUtils.saveAccountInfo(getActivity(), account);
                        PairingActions.SetPairingFlagAction.apply(TorsazoClient.getInstance(), true);
                        goToHomeOrProfile();
                        getActivity().finish();
                    } else {
                        navigateToLogin();
                    }
                }
            }

            @Override
            public void onError(VolleyError error, boolean isSuccess) {
                // Any error here sends the user to the login page, where the new account can sign
                // in by hand.
                navigateToLogin();
            }
        });
    }

    private void goToHomeOrProfile() {
        // Already paired goes to MainActivity with CLEAR_TOP and NEW_TASK; otherwise
        // ProfileActivity opens.
        if (!AppPrefs.needsPairing(getActivity())) {
            LogManager2.logMessage("SignupFragment", "User sign up and log in success and paired, jump to MainActivity.");
            // paired, go to home
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            LogManager2.logMessage("SignupFragment", "User sign up and log in success, but not paired, jump to ProfileActivity.");
            // not paired, go to profile
            startActivity(new Intent(getActivity(), ProfileActivity.class));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and resets the countdown so a recreated view starts idle, and unregisters the
        // receiver registered in initState.
        countdownHandler.removeMessages(INTERVAL_MESSAGE_WHAT);
        countdownSeconds = 60;
        getActivity().unregisterReceiver(smsReceiver);
    }

    private void showTip(String tip) {
        tipsView.setText(tip);
        // An empty tip hides the view instead of leaving a blank line.
        tipsView.setVisibility(TextUtils.isEmpty(tip) ? View.GONE : View.VISIBLE);
    }

    private void showIdError(String tip) {
        // An empty string clears the error. A non-empty one shows the tip and its background and
        // disables both buttons. hasError then keeps sign-up disabled in updateFormState, while a
        // valid account can still re-enable the captcha button there.
        hasError = !TextUtils.isEmpty(tip);
        idErrorTip.setText(tip);
        idErrorTip.setVisibility(hasError ? View.VISIBLE : View.GONE);
        idErrorBg.setVisibility(hasError ? View.VISIBLE : View.GONE);
        if (hasError) {
            setCaptchaEnabled(false);
            setSignUpEnabled(false);
        }
    }

    private boolean validatePhone() {
        final String phone = phoneInput.getText().toString();
        // Empty and badly formatted accounts get different messages; only a valid account clears
        // the error and returns true.
        if (TextUtils.isEmpty(phone)) {
            showIdError(getActivity().getString(R.string.account_empty));
        } else if (!AccountUtils.isValidAccount(phone)) {
            showIdError(getActivity().getString(R.string.account_format_error));
        } else {
            showIdError("");
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        int id = view.getId();
        // Focusing the account field clears its error so it can be corrected. Focusing any other
        // input checks the account, so leaving it with a bad value shows the error.
        if (id == R.id.phone_number) {
            if (focused) {
                showIdError("");
            }
        } else if (id == R.id.captcha ||
                id == R.id.password ||
                id == R.id.confirm_password) {
            if (focused) {
                validatePhone();
            }
        }
    }
}
