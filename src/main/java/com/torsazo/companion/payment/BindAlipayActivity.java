/*
 * Walks the user through turning on Alipay password-free payment, one dialog at a time, and ends
 * by setting an activity result. onCreate shows a confirmation dialog. Confirming either requests
 * a bind from the server or, when Alipay is not available, offers to open Alipay and finishes. A
 * successful bind request opens the returned redirect URL and sets a flag, so that onRestart asks
 * the server for the bind status when the user comes back. The status is cached in AppPrefs and
 * sent to the tracker. Only the success dialog finishes with RESULT_OK; the other dialog exits
 * shown here finish with RESULT_CANCELED.
 */
package com.torsazo.companion.payment;

import android.os.Bundle;

import com.android.volley.VolleyError;
import com.torsazo.companion.R;

import companion.misc.AlipayHelper;
import companion.misc.ApiRequest;
import companion.misc.AppPrefs;
import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.OldTracker;

public class BindAlipayActivity extends BaseTabActivity {

    /**
     * The one dialog on screen. The loading, error, result and open-Alipay methods dismiss
     * whatever it holds before replacing it, so dialogs do not stack.
     */
    private ConfirmDialog dialog;
    /**
     * Set only after the redirect URL is opened. onRestart reads and clears it, so the bind status
     * is checked once per return from Alipay rather than on every restart.
     */
    private boolean awaitingAlipayReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideToolBar();
        // No content view is set, so the dialogs are all the user sees of this activity.
        showBindConfirmDialog();
    }

    private void showOpenAlipayDialog() {
        dismissDialog();
        dialog = AlipayHelper.createOpenAlipayDialog(this);
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                dismissDialog();
                // Alipay is launched and this activity finishes at once with RESULT_CANCELED,
                // because no bind request has been made.
                AlipayHelper.openAlipay(BindAlipayActivity.this);
                finishWithResult(RESULT_CANCELED);
            }
        });
        dialog.show();
    }

    private void showBindConfirmDialog() {
        dialog = AlipayHelper.createBindConfirmDialog(this);
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                // The bind is requested from the server only when Alipay is available; otherwise
                // the open-Alipay prompt replaces this dialog.
                if (AlipayHelper.isAlipayAvailable(BindAlipayActivity.this)) {
                    requestNoPwdBind();
                } else {
                    showOpenAlipayDialog();
                }
            }
        });
        dialog.show();
    }

    private void requestNoPwdBind() {
        dismissDialog();
        // The loading dialog stays up until the callback, and both callback paths dismiss it
        // first.
        showLoadingDialog(R.string.bind_alipay_no_pwd_request);
        AlipayHelper.requestNoPwdBind(this, new ApiRequest.ApiCallback<BindPaymentResponseBean>() {
            @Override
            public void onResponse(BindPaymentResponseBean response, boolean fromCache) {
                dismissDialog();
                // A successful response carries the redirect URL for the signing page. A failed or
                // erroring request goes to the error dialog, which finishes with RESULT_CANCELED.
                if (response.isSuccess()) {
                    // success!!! start alipay nopwd page
                    awaitingAlipayReturn = true;
                    AlipayHelper.openRedirectUrl(BindAlipayActivity.this, response.redirectUrl);
                } else {
                    showErrorDialog(R.string.bind_alipay_no_pwd_request_fail, R.string.request_fail);
                }
            }

            @Override
            public void onError(VolleyError error, boolean cached) {
                dismissDialog();
                showErrorDialog(R.string.bind_alipay_no_pwd_request_fail, R.string.request_fail);
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (awaitingAlipayReturn) {
            // Cleared first so that a later restart for an unrelated reason does not start a
            // second status check.
            awaitingAlipayReturn = false;
            showLoadingDialog(R.string.bind_checking);
            checkBindStatus();
        }
    }

    private void checkBindStatus() {
        // Used by the return path and by the retry button of the check-fail dialog. The caller
        // shows the loading dialog, and each callback path dismisses it.
        AlipayHelper.checkBindStatus(this, new ApiRequest.ApiCallback<CheckBindPaymentResponse>() {
            @Override
            public void onResponse(CheckBindPaymentResponse response, boolean fromCache) {
                dismissDialog();
                if (response.isSuccess()) {
                    // The server's isOpen value becomes the cached state that
                    // BindPaymentMethodActivity reads in syncSwitchState when this activity
                    // returns.
                    OldTracker.getInstance().setProperty("aliPay", response.isOpen);
                    // store cached value.
                    AppPrefs.setAlipayNoPwdOpen(response.isOpen);
                    showBindResult(response.isOpen);
                } else {
                    showCheckFailDialog();
                }
            }

            @Override
            public void onError(VolleyError error, boolean cached) {
                dismissDialog();
                showCheckFailDialog();
            }
        });
    }

    /**
     * false shows an error dialog that ends with RESULT_CANCELED. true shows a success dialog
     * whose only button finishes with RESULT_OK.
     */
    private void showBindResult(boolean result) {
        dismissDialog();
        if (!result) {
            showErrorDialog(R.string.bind_alipay_no_pwd_fail, R.string.bind_fail);
        } else {
            dialog = new ConfirmDialog(this);
            dialog.setContent(R.string.bind_alipay_no_pwd_success_title, R.string.bind_alipay_no_pwd_success_desc);
            dialog.setButton(getString(R.string.bind_alipay_no_pwd_success_title));
            dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSubmit() {
                    finishWithResult(RESULT_OK);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    private void showCheckFailDialog() {
        dismissDialog();
        dialog = new ConfirmDialog(this);
        dialog.setContent(R.string.bind_check_fail_title, R.string.bind_check_fail_desc);
        // Close (cancel) finishes with RESULT_CANCELED. Retry (submit) shows the loading dialog
        // and queries the status again, as many times as the user asks.
        dialog.setButtons(getString(R.string.bind_check_fail_close), getString(R.string.bind_check_fail_retry));
        dialog.setDialogListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dismissDialog();
                finishWithResult(RESULT_CANCELED);
            }

            @Override
            public void onSubmit() {
                showLoadingDialog(R.string.bind_checking);
                checkBindStatus();
            }
        });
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

            // Submit is the only way out, and it finishes with RESULT_CANCELED whatever the error
            // was.
            @Override
            public void onSubmit() {
                dialog.dismiss();
                finishWithResult(RESULT_CANCELED);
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

    /**
     * Does nothing when no dialog exists or it is already hidden, so every show method can call it
     * unconditionally.
     */
    private void dismissDialog() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
