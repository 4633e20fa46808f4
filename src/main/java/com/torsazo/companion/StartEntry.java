/*
 * Launch screen: it shows a start layout, starts background setup in onCreate, and after a
 * one-second delay in onResume sends the user onward and closes itself. startMainActivity checks
 * three things in order: a stored account id, the pairing flag, and the launching intent's action.
 * Based on these it opens login, QR pairing, the payment center or the main screen. The delayed
 * task is queued on mHandler and cancelled in onPause, so leaving before the delay ends stops
 * navigation, and returning starts the full delay again.
 */
package com.torsazo.companion;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.torsazo.companion.account.home.AccountHomeActivity;
import com.torsazo.companion.ticpay.ui.PaymentCenterActivity;
import com.torsazo.wear.companion.setup.qr.ScanQrActivity;

import companion.misc.AccountManager;
import companion.misc.AccountUtils;
import companion.misc.BaseTabActivity;
import companion.misc.LogManager2;
import companion.misc.TestModeManager;
import companion.misc.LocationService2;
import companion.misc.UpdateAgent;
import companion.misc.AppPrefs;

public class StartEntry extends BaseTabActivity {

    private static final String TAG = "StartEntry";

    /**
     * Delay in milliseconds before onResume's routing task runs.
     */
    private static final int TIME_DELAY = 1000;

    /**
     * Compared with the launching intent's action; only on a match does a logged-in, paired user
     * go to the payment center instead of the main screen.
     */
    private static final String PAYMENT_ACTION = "com.torsazo.companion.action.PAYMENT";

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager2.logMessage(TAG,"onCreate");
        setContentView(R.layout.activity_start);
        hideToolBar();
        requestSmsPermission();
        AccountUtils.initialize(this);
        // Each setup call here runs once per activity creation, before any routing, so the routing
        // decision does not wait on their results.
        LocationService2.getInstance().requestLocation();
        TestModeManager.getInstance().refreshNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any routing task still queued, so repeated resumes leave exactly one pending run.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
                finish();
                // Runs after finish(), which only schedules closing, so this activity is still
                // usable as a context here.
                UpdateAgent.getInstance(StartEntry.this).checkUpdateDaily();
            }
        }, TIME_DELAY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startMainActivity() {
        Intent intent = getIntent();
        boolean isPair = AppPrefs.needsPairing(this);
        String accountId = AccountManager.getInstance(this).getAccountId();
        // TextUtils.isEmpty treats both null and "" as not logged in, and this check takes
        // priority over both the pairing flag and the payment action.
        if (TextUtils.isEmpty(accountId)) {
            LogManager2.logMessage(TAG, "Account id is empty, jump to AccountHomeActivity to login.");
            Intent intentAccount = new Intent(this, AccountHomeActivity.class);
            intentAccount.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentAccount);
        } else if (isPair) {
            LogManager2.logMessage(TAG, "User has logged in, but not paired, jump to ScanQrActivity to pair.");
            // Unlike the other targets, this start sets no task flags.
            startActivity(new Intent(this, ScanQrActivity.class));
        } else {
            // Reads the intent that launched this activity. For example, with a stored account id
            // "a1", needsPairing false and action PAYMENT_ACTION, the payment center opens; any
            // other action, including null, leads to goToMainActivity.
            if (PAYMENT_ACTION.equals(intent.getAction())) {
                Intent intentPayment = new Intent(this, PaymentCenterActivity.class);
                intentPayment.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentPayment);
            } else {
                goToMainActivity();
            }
        }
    }

    private void goToMainActivity() {
        LogManager2.logMessage(TAG, "User has logged in and paired, jump to MainActivity.");
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void requestSmsPermission() {
        // Queries the SMS provider on a separate thread and closes the cursor without reading
        // rows; a SecurityException raised when access is not granted is logged instead of
        // crashing the app.
        new Thread() {
            @Override
            public void run() {
                Uri uri = Uri.parse("content://sms/");
                try {
                    Cursor c = getContentResolver().query(uri, null, null, null, null);
                    if(c != null) {
                        c.close();
                    }
                } catch (SecurityException e) {
                    LogManager2.logMessage(TAG, "SMS query not permitted: " + e.getMessage());
                }
            }
        }.start();
    }
}
