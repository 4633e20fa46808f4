/*
 * Runs the sign-in screen of the account flow. bindViews and prefillAccount set up and fill the
 * view, and one text watcher keeps the login and clear buttons in step with the two fields. Focus
 * changes check the account format and drive a red error banner. A tap on login validates the
 * account, shows a wait dialog and sends the hashed password with a device id through
 * RestApiManager. Only the final callback acts on the answer, and only while the fragment is still
 * added. On success the account is stored, the next screen is picked by pairing state, and the
 * host activity finishes.
 */
package companion.misc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.torsazo.companion.MainActivity;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.AccountInfo;
import com.torsazo.companion.account.network.api.LoginRequestBean;
import com.torsazo.companion.account.network.api.LoginResponseBean;
import com.torsazo.companion.account.util.AccountChangeManager;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

public class LoginFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {

  private AccountFlowListener listener;

  private EditText phoneInput;
  private EditText passwordInput;
  private ImageButton phoneClearButton;
  private ImageButton passwordClearButton;
  private Button loginButton;
  private TextView tipsView;

  /**
   * True while the red error banner is shown; updateButtons keeps login disabled as long as it is
   * set, so a format error must be cleared by focusing the phone field before login can be enabled
   * again.
   */
  private boolean showingError;
  private TextView errorTip;
  private View errorBackground;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Throws ClassCastException unless the host activity implements AccountFlowListener; onClick
    // still checks for null before each use.
    listener = (AccountFlowListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_login, null);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Views must be bound first, because prefillAccount writes into phoneInput and the clear
    // button fields.
    bindViews(view);
    prefillAccount();
  }

  private void bindViews(View view) {
    view.findViewById(R.id.back).setOnClickListener(this);
    phoneInput = (EditText) view.findViewById(R.id.phone_number);
    passwordInput = (EditText) view.findViewById(R.id.password);
    loginButton = (Button) view.findViewById(R.id.login);
    tipsView = (TextView) view.findViewById(R.id.tips);
    phoneClearButton = (ImageButton) view.findViewById(R.id.phone_clear);
    passwordClearButton = (ImageButton) view.findViewById(R.id.password_clear);

    loginButton.setOnClickListener(this);
    phoneClearButton.setOnClickListener(this);
    passwordClearButton.setOnClickListener(this);
    view.findViewById(R.id.reset_password).setOnClickListener(this);
    view.findViewById(R.id.sign_up).setOnClickListener(this);

    // Both fields share one watcher, so any edit in either re-runs updateButtons, including the
    // setText calls in prefillAccount.
    phoneInput.addTextChangedListener(textWatcher);
    passwordInput.addTextChangedListener(textWatcher);

    phoneClearButton.setVisibility(View.GONE);
    passwordClearButton.setVisibility(View.GONE);

    errorTip = (TextView) view.findViewById(R.id.id_error_tip);
    errorBackground = view.findViewById(R.id.id_error_bg);

    phoneInput.setOnFocusChangeListener(this);
    passwordInput.setOnFocusChangeListener(this);

    // White text while a field is focused and the edit_text_end color otherwise; the empty state
    // set is the fallback and must stay last, since the first matching entry wins.
    int[][] states = new int[][] { new int[] { android.R.attr.state_focused}, new int[] {} };
    int[] colors = new int[] { Color.WHITE, getResources().getColor(R.color.edit_text_end) };
    ColorStateList textColor = new ColorStateList(states, colors);
    phoneInput.setTextColor(textColor);
    passwordInput.setTextColor(textColor);
  }

  private void prefillAccount() {
    // Arguments come from a screen that opens login for a known account, such as the reset screen
    // passing the phone under "account"; the field is filled and the cursor and soft keyboard move
    // to the password.
    if (getArguments() != null) {
      String account = getArguments().getString("account", "");
      phoneInput.setText(account);
      // This replaces the focus-dependent color list set in bindViews with the single unfocused
      // color on the phone field.
      phoneInput.setTextColor(getResources().getColor(R.color.edit_text_end));
      passwordInput.requestFocus();
      ((InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
              .showSoftInput(passwordInput, 0);
    } else {
      // Without arguments the last used account from UserSession is restored, with the cursor at
      // its end.
      String lastAccount = UserSession.getInstance(getActivity()).getLastAccount();
      if (!TextUtils.isEmpty(lastAccount)) {
        phoneInput.setText(lastAccount);
        phoneInput.setSelection(phoneInput.getText().length());
      }
    }
    // The setText calls above already ran updateButtons, which leaves login disabled while the
    // password is empty; this makes that state explicit on every path.
    setLoginEnabled(false);
    // If the field is still empty, for example after an empty "account" argument or with no last
    // account, the default account from AccountUtils is tried last.
    if (!TextUtils.isEmpty(phoneInput.getText())) {
      phoneClearButton.setVisibility(View.VISIBLE);
    } else {
      String account = AccountUtils.getDefaultAccount(getActivity());
      if (!TextUtils.isEmpty(account)) {
        phoneInput.setText(account);
        phoneInput.setSelection(account.length());
        phoneClearButton.setVisibility(View.VISIBLE);
      }
    }
  }

  private void showError(String error) {
    // An empty or null message hides the banner and clears the flag; clearing does not re-enable
    // login, the next text change does through updateButtons.
    showingError = !TextUtils.isEmpty(error);
    errorTip.setText(error);
    errorTip.setVisibility(showingError ? View.VISIBLE : View.GONE);
    errorBackground.setVisibility(showingError ? View.VISIBLE : View.GONE);

    if (showingError) {
      setLoginEnabled(false);
    }
  }

  private void showTips(String tips) {
    tipsView.setText(tips);
    tipsView.setVisibility(TextUtils.isEmpty(tips) ? View.GONE : View.VISIBLE);
  }

  private void setLoginEnabled(boolean enabled) {
    if (enabled) {
      loginButton.setEnabled(true);
      loginButton.setBackground(getResources().getDrawable(
          R.drawable.btn_white_solid_rect_oval_selector));
    } else {
      loginButton.setEnabled(false);
      loginButton.setBackground(getResources().getDrawable(
          R.drawable.solid_gray_rect_oval_btn_bg_normal));
    }
  }

  private void updateButtons() {
    showTips("");
    // Login is enabled only when both fields have text and no error banner is shown.
    if ((!TextUtils.isEmpty(phoneInput.getText()) && !TextUtils.isEmpty(passwordInput.getText())) && !showingError) {
      setLoginEnabled(true);
    } else {
      setLoginEnabled(false);
    }

    if (!TextUtils.isEmpty(phoneInput.getText())) {
      phoneClearButton.setVisibility(View.VISIBLE);
    } else {
      phoneClearButton.setVisibility(View.GONE);
    }

    if (!TextUtils.isEmpty(passwordInput.getText())) {
      passwordClearButton.setVisibility(View.VISIBLE);
    } else {
      passwordClearButton.setVisibility(View.GONE);
    }
  }

  private TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Runs on each keystroke in either field and also clears any tip left by the last server
      // answer.
      updateButtons();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
  };

  private void login() {
    // An empty or badly formed account shows the banner and nothing is sent.
    if (validateAccount()) {
      final ConfirmDialog dialog = new ConfirmDialog(getActivity());
      dialog.setMessage(R.string.tips_login);
      dialog.show();
      // Disabled while the request runs so a second tap cannot send another; each final callback
      // below enables it again.
      setLoginEnabled(false);

      LoginRequestBean requestBean = new LoginRequestBean();
      String account = phoneInput.getText().toString();
      // The account goes into the phone or the email field depending on its form, so at most one
      // of them is set.
      if (AccountUtils.isPhoneNumber(account)) {
        requestBean.setPhone(account);
      } else if (AccountUtils.isEmail(account)) {
        requestBean.setEmail(account);
      }
      // Only the StringHasher hash of the password is put into the request.
      requestBean.setPassword(StringHasher.hash(passwordInput.getText().toString()));
      requestBean.setDeviceId(DeviceIdProvider.getDeviceId(getActivity()));

      RestApiManager.sendRequest(getActivity(), requestBean, new ApiRequest.ApiCallback<LoginResponseBean>() {
        @Override
        public void onResponse(LoginResponseBean loginResponseBean, boolean isFinal) {
          // Callbacks with isFinal false are ignored, so the dialog and the button change only
          // once. So are answers after the wait was cancelled and the page left.
          if (isFinal && isAdded()) {
            dialog.dismiss();
            setLoginEnabled(true);
            if (loginResponseBean.isSuccess()) {
              AccountInfo accountInfo = AccountInfo.parseFrom(loginResponseBean.getResult());
              AccountUtils.saveAccountInfo(getActivity(), accountInfo);
              AccountSettings.Wwid.put(TorsazoClient.getInstance(), loginResponseBean.getResult().getWwid());
              SettingsStore.LoginState.put(TorsazoClient.getInstance(), true);
              onLoginSuccess();
              // The host activity finishes right after onLoginSuccess has started the next
              // activity.
              getActivity().finish();
              showTips("");
            } else {
              showTips(loginResponseBean.getErrorMsg());
            }
          }
        }

        @Override
        public void onError(VolleyError error, boolean isFinal) {
          if (isFinal && isAdded()) {
            dialog.dismiss();
            setLoginEnabled(true);
            // Every final transport failure shows the generic network error text, not the Volley
            // message.
            showTips(getResources().getString(R.string.network_error));
          }
        }
      });
    }
  }

  private void onLoginSuccess() {
    // Paired users go to MainActivity; NEW_TASK with CLEAR_TOP brings an existing MainActivity
    // forward and removes activities above it.
    if (!AppPrefs.needsPairing(getActivity())) {
      LogManager2.logMessage("LoginFragment", "User log in success and paired, jump to MainActivity.");
      Intent intent = new Intent(getActivity(), MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    } else {
      // User is not paired, so jump to ScanQrActivity to pair.
      LogManager2.logMessage("LoginFragment", "User log in success, but not paired, jump to ScanQrActivity to pair.");
      Intent intent = new Intent(getActivity(), ScanQrActivity.class);
      startActivity(intent);
    }
    // Listeners are told of the login in both branches, after the next activity has been started.
    AccountChangeManager.getInstance().notifyLogin();
  }

  @Override
  public void onClick(View view) {
    final int id = view.getId();
    if (id == R.id.back) {
      ((InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
      getActivity().getFragmentManager().popBackStack();
    } else if (id == R.id.login) {
      login();
    } else if (id == R.id.reset_password) {
      if (listener != null) {
        listener.switchFragment("key_reset_password", null);
      }
    } else if (id == R.id.sign_up) {
      if (listener != null) {
        listener.switchFragment("key_sign_up", null);
      }
    } else if (id == R.id.phone_clear) {
      // setText fires updateButtons, which also disables login; focus returns to the field so the
      // user can type again at once.
      phoneInput.setText("");
      phoneClearButton.setVisibility(View.GONE);
      phoneInput.requestFocus();
    } else if (id == R.id.password_clear) {
      passwordInput.setText("");
      passwordClearButton.setVisibility(View.GONE);
      passwordInput.requestFocus();
    }
  }

  /**
   * Returns true only for a non-empty account that AccountUtils.isValidAccount accepts; each
   * outcome sets or clears the banner, so every call also changes the screen.
   */
  private boolean validateAccount() {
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

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    // Entering the phone field clears the banner; entering the password field checks the account
    // typed so far, so leaving "abc" in the phone field and tapping the password shows the format
    // error and keeps login disabled.
    switch (v.getId()) {
      case R.id.phone_number:
        if (hasFocus) {
          showError("");
        }
        break;
      case R.id.password:
        if (hasFocus) {
          validateAccount();
        }
        break;
      default:
        // do nothing
    }
  }
}
