/*
 * Entry screen for account setup. launch routes here when no account id is stored and to the
 * profile screen otherwise. The screen offers login, signup and, when settings allow it, a skip
 * that opens the main activity. onStart closes the screen once an account id exists, so coming
 * back from login or signup with an id stored dismisses it.
 */
package com.torsazo.companion.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.torsazo.companion.MainActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.account.util.AccountManager;
import com.torsazo.companion.base.BaseActivity;
import companion.misc.AppSettings;

/**
 * Account Home Page
 */
public class AccountHomeActivity extends BaseActivity implements View.OnClickListener {

    private AccountManager accountManager;

    public static void launch(Activity context) {
        Intent intent;
        // TextUtils.isEmpty treats both null and an empty id as no account.
        if (TextUtils.isEmpty(AccountManager.getInstance(context).getAccountId())) {
            intent = new Intent(context, AccountHomeActivity.class);
        } else {
            intent = new Intent(context, ProfileEntryActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_home);

        accountManager = AccountManager.getInstance(this.getApplicationContext());

        findViewById(R.id.account_login).setOnClickListener(this);
        findViewById(R.id.account_signup).setOnClickListener(this);
        Button skipBtn = (Button) findViewById(R.id.account_skip);
        skipBtn.setOnClickListener(this);
        // The skip button and the test tips view become visible only when skipping is allowed;
        // otherwise they keep the visibility set in the layout.
        if(AppSettings.canSkipAccount(this)){
            skipBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.test_tips). setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(accountManager.getAccountId())) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.account_login:
                openLogin();
                break;
            case R.id.account_signup:
                openSignup();
                break;
            case R.id.account_skip:
                // The skip is recorded before navigating. CLEAR_TOP with NEW_TASK clears any
                // activities above an existing MainActivity, and finish removes this screen.
                AppSettings.markAccountSkipped(this);
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }


    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void openSignup() {
        startActivity(new Intent(this, SignupActivity.class));
    }
}
