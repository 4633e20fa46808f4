/*
 * Runs the password reset screen: the user enters a phone number or email, requests a code, enters
 * it or has it filled from an incoming SMS, and types the new password twice. One text watcher
 * recomputes button states on every edit, and focus changes validate the account and drive an
 * error banner that disables both buttons. A successful code request starts a sixty-second
 * countdown driven by CountdownHandler messages. A successful reset passes the account to the
 * login screen through AccountFlowListener. The SMS receiver and countdown are set up in
 * onViewCreated and torn down in onDestroyView.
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
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.GetCaptchaRequestBean;
import com.torsazo.companion.account.network.api.ResetPasswordRequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.lang.ref.WeakReference;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener , View.OnFocusChangeListener{
  private EditText phoneInput;
  private Button acquireCaptchaButton;
  private EditText captchaInput;
  private ImageButton phoneClearButton;
  private EditText passwordInput;
  private EditText confirmPasswordInput;

  private TextView tipsView;
  private ImageButton passwordClearButton;
  private ImageButton confirmPasswordClearButton;
  private Button resetButton;
  private SmsCodeReceiver receiver;
  private CountdownHandler handler;
  /**
   * Seconds left before the code can be requested again; 60 doubles as the idle marker, so
   * updateButtons only touches the request button while this equals 60.
   */
  private int countdownSeconds = 60;
  private AccountFlowListener listener;

  /**
   * True while the error banner is shown; updateButtons keeps reset disabled as long as it is set.
   */
  private boolean showingError;
  private TextView errorTip;
  private View errorBackground;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Throws ClassCastException unless the host activity implements AccountFlowListener.
    listener = (AccountFlowListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_reset_password, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    bindViews(view);
    initialize();
  }

  private void bindViews(View view) {
    view.findViewById(R.id.back).setOnClickListener(this);
    phoneInput = (EditText) view.findViewById(R.id.phone_number);
    acquireCaptchaButton = (Button) view.findViewById(R.id.acquire_captcha);
    captchaInput = (EditText) view.findViewById(R.id.captcha);
    phoneInput = (EditText) view.findViewById(R.id.phone_number);
    resetButton = (Button) view.findViewById(R.id.reset);
    tipsView = (TextView) view.findViewById(R.id.tips);
    // Lets any link spans placed in the tip text respond to taps.
    tipsView.setMovementMethod(LinkMovementMethod.getInstance());
    phoneClearButton = (ImageButton) view.findViewById(R.id.phone_clear);
    passwordInput = (EditText) view.findViewById(R.id.password);
    confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_password);
    passwordClearButton = (ImageButton) view.findViewById(R.id.password_clear);
    confirmPasswordClearButton = (ImageButton) view.findViewById(R.id.confirm_password_clear);

    acquireCaptchaButton.setOnClickListener(this);
    resetButton.setOnClickListener(this);
    phoneClearButton.setOnClickListener(this);
    passwordClearButton.setOnClickListener(this);
    confirmPasswordClearButton.setOnClickListener(this);

    phoneInput.addTextChangedListener(textWatcher);
    captchaInput.addTextChangedListener(textWatcher);
    passwordInput.addTextChangedListener(textWatcher);
    confirmPasswordInput.addTextChangedListener(textWatcher);

    // Both action buttons start disabled; if initialize fills the phone field, the watcher call
    // that follows decides them.
    setResetEnabled(false);
    setAcquireEnabled(false);
    phoneClearButton.setVisibility(View.GONE);

    view.findViewById(R.id.call).setOnClickListener(this);


    errorTip = (TextView) view.findViewById(R.id.id_error_tip);
    errorBackground = view.findViewById(R.id.id_error_bg);

    phoneInput.setOnFocusChangeListener(this);
    captchaInput.setOnFocusChangeListener(this);
    passwordInput.setOnFocusChangeListener(this);
    confirmPasswordInput.setOnFocusChangeListener(this);

    // White text while a field is focused and the edit_text_end color otherwise; the empty state
    // set is the fallback and must stay last, since the first match wins.
    int[][] states = new int[][] { new int[] { android.R.attr.state_focused}, new int[] {} };
    int[] colors = new int[] { Color.WHITE, getResources().getColor(R.color.edit_text_end) };
    ColorStateList textColor = new ColorStateList(states, colors);
    phoneInput.setTextColor(textColor);
    captchaInput.setTextColor(textColor);
    passwordInput.setTextColor(textColor);
    confirmPasswordInput.setTextColor(textColor);
  }

  private void initialize() {
    // The handler must exist before a code request can start a countdown; the handler messages and
    // the receiver are both undone in onDestroyView.
    handler = new CountdownHandler(this);
    registerSmsReceiver();
    String lastAccount = UserSession.getInstance(getActivity()).getLastAccount();
    if (!TextUtils.isEmpty(lastAccount)) {
      phoneInput.setText(lastAccount);
      phoneInput.setSelection(phoneInput.getText().length());
    }
  }

  private void setResetEnabled(boolean enabled) {
    if (enabled) {
      resetButton.setEnabled(true);
      resetButton.setBackground(getResources().getDrawable(
          R.drawable.btn_white_solid_rect_oval_selector));
    } else {
      resetButton.setEnabled(false);
      resetButton.setBackground(getResources().getDrawable(
          R.drawable.solid_gray_rect_oval_btn_bg_normal));
    }
  }

  private void setAcquireEnabled(boolean enabled) {
    if (enabled) {
      acquireCaptchaButton.setEnabled(true);
      acquireCaptchaButton.setBackground(getResources().getDrawable(
          R.drawable.btn_white_solid_rect_oval_selector));
    } else {
      acquireCaptchaButton.setEnabled(false);
      acquireCaptchaButton.setBackground(getResources().getDrawable(
          R.drawable.solid_gray_rect_oval_btn_bg_normal));
    }
  }

  private void registerSmsReceiver() {
    receiver = new SmsCodeReceiver();
    receiver.setListener(new SmsCodeReceiver.SmsCodeListener() {
      @Override
      public void onReceived(String message, String sender) {
        fillCaptcha(message);
      }
    });
    getActivity().registerReceiver(receiver, SmsCodeReceiver.getIntentFilter());
  }

  private void fillCaptcha(String text) {
    // A message without a code yields null and leaves the field untouched; a filled code fires the
    // watcher like typing would.
    String captcha = AccountUtils.extractCaptcha(text);
    if (captcha != null && captchaInput != null) {
      captchaInput.setText(captcha);
      captchaInput.setSelection(captcha.length());
    }
  }

  private void updateButtons() {
    showTips("");
    // Reset needs a valid account, a well-formed code, both password fields non-empty and no
    // banner; password rules and the match of the two entries are checked only on tap in
    // resetPassword.
    if (AccountUtils.isValidAccount(phoneInput.getText().toString())
            && AccountUtils.isValidCaptcha(captchaInput.getText().toString())
            && !TextUtils.isEmpty(passwordInput.getText())
            && !TextUtils.isEmpty(confirmPasswordInput.getText()) && !showingError) {
      setResetEnabled(true);
    } else {
      setResetEnabled(false);
    }

    phoneClearButton.setVisibility(TextUtils.isEmpty(phoneInput.getText()) ? View.GONE
        : View.VISIBLE);
    passwordClearButton.setVisibility(TextUtils.isEmpty(passwordInput.getText()) ? View.GONE
        : View.VISIBLE);
    confirmPasswordClearButton.setVisibility(TextUtils.isEmpty(confirmPasswordInput.getText()) ? View.GONE
        : View.VISIBLE);

    // While a countdown runs the value is below 60, so typing cannot re-enable the request button
    // before tickCountdown does.
    if (countdownSeconds == 60) {
      setAcquireEnabled(AccountUtils.isValidAccount(phoneInput.getText().toString()));
    }
  }

  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      updateButtons();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  /**
   * Each tick shows the current count, decrements it and schedules the next tick a second later.
   * Starting at 60 the label reads (60), (59) down to (1) over sixty ticks; the tick that finds 0
   * drops pending ticks, enables the button, restores its label and sets the counter back to 60.
   */
  private void tickCountdown() {
    if (countdownSeconds > 0) {
      setAcquireEnabled(false);
      acquireCaptchaButton.setText(String.format(getResources().getString(R.string.retry_verify_code),
              "(" + countdownSeconds + ")"));
      countdownSeconds--;
      handler.sendEmptyMessageDelayed(1, 1000);
    } else {
      handler.removeMessages(1);
      setAcquireEnabled(true);
      acquireCaptchaButton.setText(R.string.acquire_verify_code);
      countdownSeconds = 60;
    }
  }

  private void resetPassword() {
    // Checks run in order: account format with the banner, the rules in
    // AccountUtils.checkPassword, then equality of the two entries; the first failure shows its
    // text and nothing is sent.
    if (validatePhone()) {
      String passwordError = AccountUtils.checkPassword(getActivity(), passwordInput.getText().toString());
      if (passwordError != null) {
        showTips(passwordError);
      } else if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
        showTips(getActivity().getString(R.string.tips_password_inconsistency));
      } else {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(R.string.reset_password_tip);
        dialog.show();
        // Disabled during the request; every final callback enables it again.
        setResetEnabled(false);

        final String phone = phoneInput.getText().toString();
        String captcha = captchaInput.getText().toString();

        ResetPasswordRequestBean requestBean = new ResetPasswordRequestBean();
        // The code type sent matches the account form: "sms" for a phone number, "email" for an
        // email address.
        if (AccountUtils.isPhoneNumber(phone)) {
          requestBean.setPhone(phone);
          requestBean.setCaptchaType("sms");
        } else if (AccountUtils.isEmail(phone)) {
          requestBean.setEmail(phone);
          requestBean.setCaptchaType("email");
        }
        // Only the hash of the new password is sent; the code goes as typed.
        requestBean.setPassword(StringHasher.hash(passwordInput.getText().toString()));
        requestBean.setCaptcha(captcha);

        RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<ResponseBean>() {
          @Override
          public void onResponse(ResponseBean responseBean, boolean isFinal) {
            // The wait can be cancelled and the page left before the answer comes.
            if (isFinal && isAdded()) {
              dialog.dismiss();
              if (responseBean.isSuccess()) {
                setResetEnabled(true);
                if (listener != null) {
                  Bundle args = new Bundle();
                  // The account is passed under "account", the key LoginFragment.prefillAccount
                  // reads to fill the field and move focus to the password.
                  args.putString("account", phone);
                  listener.switchFragment("key_login", args);
                }
              } else {
                setResetEnabled(true);
                showTips(responseBean.getErrorMsg());
              }
            }
          }

          @Override
          public void onError(VolleyError error, boolean isFinal) {
            if (isFinal && isAdded()) {
              dialog.dismiss();
              setResetEnabled(true);
              // The Volley message may be empty or null, in which case showTips hides the tip.
              showTips(error.getMessage());
            }
          }
        });
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping pending ticks keeps tickCountdown from running against a destroyed view.
    handler.removeMessages(1);
    // The view that comes back from the back stack starts idle, as no tick runs for it.
    countdownSeconds = 60;
    // Pairs with the registration in initialize, so each created view registers once and
    // unregisters once.
    getActivity().unregisterReceiver(receiver);
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if (id == R.id.back) {
      getActivity().getFragmentManager().popBackStack();
    } else if (id == R.id.acquire_captcha) {
      requestCaptcha();
    } else if (id == R.id.phone_clear) {
      phoneInput.setText("");
      phoneClearButton.setVisibility(View.GONE);
    } else if (id == R.id.reset) {
      resetPassword();
    } else if (id == R.id.password_clear) {
      passwordInput.setText("");
      passwordClearButton.setVisibility(View.GONE);
    } else if (id == R.id.confirm_password_clear) {
      confirmPasswordInput.setText("");
      confirmPasswordClearButton.setVisibility(View.GONE);
    } else if (id == R.id.call) {
      // ACTION_DIAL opens the dialer with the service number filled in; it does not place the call
      // itself.
      String phone = getResources().getString(R.string.ticwear_service_number);
      Intent call = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
      startActivity(call);
    }
  }

  private void requestCaptcha() {
    // An invalid account gets both the banner from validatePhone and a tip.
    if (!validatePhone()) {
      showTips(getActivity().getString(R.string.tips_invalid_phone_number));
    } else {
      final String phone = phoneInput.getText().toString();
      // Disabled at once so the code cannot be requested twice while this request is in flight.
      setAcquireEnabled(false);
      showTips("");
      GetCaptchaRequestBean requestBean = new GetCaptchaRequestBean();
      if (AccountUtils.isPhoneNumber(phone)) {
        requestBean.setPhone(phone);
      } else if (AccountUtils.isEmail(phone)) {
        requestBean.setEmail(phone);
      }
      requestBean.setType("reset_pwd");

      RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<ResponseBean>() {
        @Override
        public void onResponse(ResponseBean responseBean, boolean isFinal) {
          // A page left while the request was in flight is no longer added: no tick or tip for it.
          if (isFinal && isAdded()) {
            if (responseBean.isSuccess()) {
              // The first tick is sent without delay so the countdown label appears at once; from
              // then on tickCountdown reschedules itself.
              handler.sendEmptyMessage(1);
              // Email accounts also get the captcha-sent dialog; for phones the SMS receiver may
              // fill the code in.
              if (AccountUtils.isEmail(phone)) {
                showCaptchaSentDialog();
              }
            } else {
              setAcquireEnabled(true);
              showTips(responseBean.getErrorMsg());
            }
          }
        }

        @Override
        public void onError(VolleyError error, boolean isFinal) {
          if (isFinal && isAdded()) {
            setAcquireEnabled(true);
            showTips(error.getMessage());
          }
        }
      });
    }
  }

  /**
   * One-button dialog whose submit only dismisses it; its cancel callback does nothing.
   */
  private void showCaptchaSentDialog() {
    final ConfirmDialog dialog = new ConfirmDialog(getActivity());
    dialog.setButtonText(getString(R.string.dialog_optimise_cancel));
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

  private void showTips(String tips) {
    tipsView.setText(tips);
    tipsView.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
  }

  /**
   * A non-empty message shows the banner and disables both buttons; an empty one hides it but
   * leaves the buttons as they are until updateButtons runs on the next edit.
   */
  private void showError(String msg) {
    showingError = !TextUtils.isEmpty(msg);
    errorTip.setText(msg);
    errorTip.setVisibility(showingError ? View.VISIBLE : View.GONE);
    errorBackground.setVisibility(showingError ? View.VISIBLE : View.GONE);

    if (showingError) {
      setAcquireEnabled(false);
      setResetEnabled(false);
    }
  }

  /**
   * Holds the fragment only through a WeakReference, so queued messages do not keep it reachable
   * and a message for a collected fragment is dropped. Only what == 1 is acted on, and each such
   * message runs one countdown tick.
   */
  static class CountdownHandler extends Handler {

    WeakReference<ResetPasswordFragment> fragmentRef;

    public CountdownHandler(ResetPasswordFragment fragment) {
      fragmentRef = new WeakReference<ResetPasswordFragment>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      ResetPasswordFragment fragment = fragmentRef.get();
      if (fragment != null) {
        if (msg.what == 1) {
          fragment.tickCountdown();
        }
      }
    }
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Entering the account field clears the banner; entering any of the other three fields
    // validates the account, so a bad account shows the banner and disables both buttons as soon
    // as the user moves on.
    switch (v.getId()) {
      case R.id.phone_number:
        if (hasFocus) {
          showError("");
        }
        break;
      case R.id.captcha:
      case R.id.password:
      case R.id.confirm_password:
        if (hasFocus) {
          validatePhone();
        }
        break;
      default:
        // do nothing
    }
  }

  /**
   * Accepts an email as well as a phone number, since it uses isValidAccount; returns true only
   * when the field is non-empty and valid, and sets or clears the banner either way.
   */
  private boolean validatePhone() {
    String account = phoneInput.getText().toString();
    if (TextUtils.isEmpty(account)) {
      showError(getActivity().getString(R.string.account_empty));
    } else if (AccountUtils.isValidAccount(account)) {
      // success
      showError("");
      return true;
    } else {
      showError(getActivity().getString(R.string.account_format_error));
    }
    return false;
  }
}
