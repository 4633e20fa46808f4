/*
 * Shows the payment methods screen with one switch for Alipay password-free payment, and keeps
 * that switch in step with the server and with the value cached in AppPrefs. The switch starts
 * from the cached value; onCreate then asks the server for the real status. On success the content
 * view is shown; on failure a clickable error view appears, and tapping it retries. Turning the
 * switch on either prompts to open Alipay or starts BindAlipayActivity for a result. Turning it
 * off asks for confirmation and then calls the unbind API. After each outcome the switch is set to
 * match what actually happened.
 */
package com.torsazo.companion.payment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;
import com.torsazo.companion.account.network.api.ResponseBean;
import com.torsazo.companion.view.ToggleButton;
import com.torsazo.log.Properties;

import companion.misc.AccountManager;
import companion.misc.AlipayHelper;
import companion.misc.ApiRequest;
import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.OldTracker;
import companion.misc.RestApiManager;

public class BindPaymentMethodActivity extends BaseTabActivity implements View.OnClickListener {

    /**
     * The code forces this switch on or off again after failed or cancelled actions, so it never
     * keeps a state the server was not told about.
     */
    private ToggleButton alipaySwitch;
    private View        contentView;
    private View        errorView;
    /**
     * Shared by the loading, confirmation, open-Alipay and message dialogs; each show method
     * dismisses the previous one first.
     */
    private ConfirmDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        initViews();
        showLoadingDialog(R.string.bind_checking);
        checkBindStatus();
    }

    private void initViews() {
        setTitle(R.string.payment_method);
        contentView = findViewById(R.id.content_view);
        errorView = findViewById(R.id.layout_error);
        errorView.setOnClickListener(this);

        alipaySwitch = (ToggleButton) findViewById(R.id.switch_alipay);
        // Shows the last cached state at once, before the server check started in onCreate
        // returns.
        syncSwitchState();
        alipaySwitch.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {

            @Override
            public void onToggle(boolean on) {
                // Every tap is tracked before the code acts on it, including taps whose effect is
                // later undone.
                reportSwitchClicked("aliPay", on);
                if (on) {
                    bindAlipay();
                } else {
                    showUnbindDialog();
                }
            }
        });
    }

    /**
     * Reads only AppPrefs, not the server. BindAlipayActivity writes there after its status check,
     * so calling this on return picks up the new state.
     */
    private void syncSwitchState() {
        if (AppPrefs.isAlipayNoPwdOpen()) {
            alipaySwitch.setToggleOn();
        } else {
            alipaySwitch.setToggleOff();
        }
    }

    private void bindAlipay() {
        if (!AlipayHelper.isAlipayAvailable(this)) {
            // Nothing was bound, so the switch goes back off and the user is offered to open
            // Alipay instead.
            alipaySwitch.setToggleOff();
            showOpenAlipayDialog();
        } else {
            Intent intent = new Intent(this, BindAlipayActivity.class);
            intent.addFlags(0x00010000);
            // Request code 123 is matched in onActivityResult.
            startActivityForResult(intent, 123);
        }
    }

    private void checkBindStatus() {
        AlipayHelper.checkBindStatus(this, new ApiRequest.ApiCallback<CheckBindPaymentResponse>() {
            @Override
            public void onResponse(CheckBindPaymentResponse response, boolean fromCache) {
                dismissDialog();
                // A successful response updates both the cache and the switch, so the server's
                // value replaces whatever was cached earlier.
                if (response.isSuccess()) {
                    showContentView();
                    AppPrefs.setAlipayNoPwdOpen(response.isOpen);
                    if (response.isOpen) {
                        alipaySwitch.setToggleOn();
                    } else {
                        alipaySwitch.setToggleOff();
                    }
                } else {
                    // Failure hides the content; tapping the error view runs this check again
                    // through onClick.
                    showErrorView();
                }
            }

            @Override
            public void onError(VolleyError error, boolean cached) {
                dismissDialog();
                showErrorView();
            }
        });
    }

    private void showUnbindDialog() {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setContent(R.string.unbind_alipay_no_pwd_title, R.string.unbind_alipay_no_pwd_desc);
        dialog.setButtons(getString(R.string.dialog_cancel), getString(R.string.dialog_confirm));
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                // Cancelling leaves the binding as it was, so the switch the user just turned off
                // is set back on.
                alipaySwitch.setToggleOn();
                dismissDialog();
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                unbindAlipay();
            }
        });
        dialog.show();
    }

    /**
     * On success the switch goes off and the cache becomes false. On failure or error the switch
     * goes back on and the cache is left unchanged.
     */
    private void unbindAlipay() {
        showLoadingDialog(R.string.unbind_alipay_no_pwd);

        UnbindPaymentBean request = new UnbindPaymentBean();
        request.type = "aliPay";
        // The request names the payment type "aliPay" and identifies the account by its wwid.
        request.wwid = AccountManager.getInstance(this).getWwid();
        RestApiManager.unbindPayment(this, request, new ApiRequest.ApiCallback<ResponseBean>() {
            @Override
            public void onResponse(ResponseBean response, boolean fromCache) {
                dismissDialog();
                if (response.isSuccess()) {
                    // showErrorDialog is a plain one-button message dialog, so it carries the
                    // success message too.
                    showErrorDialog(R.string.unbind_alipay_no_pwd_success_title, R.string.unbind_alipay_no_pwd_success_desc);
                    alipaySwitch.setToggleOff();
                    AppPrefs.setAlipayNoPwdOpen(false);
                } else {
                    alipaySwitch.setToggleOn();
                    showErrorDialog(R.string.unbind_alipay_no_pwd_fail, R.string.request_fail);
                }
            }

            @Override
            public void onError(VolleyError error, boolean cached) {
                alipaySwitch.setToggleOn();
                dismissDialog();
                showErrorDialog(R.string.unbind_alipay_no_pwd_fail, R.string.request_fail);
            }
        });
    }

    /**
     * Unlike the version in BindAlipayActivity, neither button finishes the activity, so the user
     * stays on this screen.
     */
    private void showOpenAlipayDialog() {
        dismissDialog();
        dialog = AlipayHelper.createOpenAlipayDialog(this);
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dismissDialog();
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                AlipayHelper.openAlipay(BindPaymentMethodActivity.this);
            }
        });
        dialog.show();
    }

    private void showLoadingDialog(int titleResId) {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setLoadingText(titleResId);
        dialog.show();
    }

    private void showErrorDialog(int titleResId, int contentResId) {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setContent(titleResId, contentResId);
        dialog.setButton(getString(R.string.dialog_optimise_cancel));
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            // Only closes the message; the activity stays open.
            @Override
            public void onSubmit() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showContentView() {
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    private void showErrorView() {
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void reportSwitchClicked(String label, boolean isOn) {
        Properties properties = new Properties();
        // The status is reported inverted: "0" when the switch was turned on and "1" when it was
        // turned off.
        String status = isOn ? "0" : "1";
        properties.put("type", label);
        properties.put("status", status);
        OldTracker.getInstance().track("paymeny_switch_clicked", properties);
    }

    @Override
    public void onClick(View view) {
        // Only the error view is registered with this listener, in initViews.
        switch (view.getId()) {
            case R.id.layout_error:
                showLoadingDialog(R.string.bind_checking);
                checkBindStatus();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. Any result, RESULT_CANCELED included, re-reads the
        // cache, so the switch shows whatever BindAlipayActivity last stored.
        if (123 == requestCode) {
            syncSwitchState();
        }
    }
}
