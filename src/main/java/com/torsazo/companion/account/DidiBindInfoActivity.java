/*
 * Shows the phone number currently recorded as bound, taken from BindStateHelper. It offers two
 * actions: unbinding, behind a confirmation dialog whose listener holds this activity, and
 * changing the account by opening DidiBindActivity. The number is re-read on creation and on every
 * new intent, so a reused instance shows the current binding.
 */
package com.torsazo.companion.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torsazo.companion.base.BaseActivity;

import mms.UnbindDialogListener;
import mms.UnbindDialog;
import mms.BindStateHelper;

public class DidiBindInfoActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_did_bind_info);

        initViews();
        refreshInfo();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // refreshInfo reads stored state, not the intent, so setIntent is not needed before it.
        refreshInfo();
    }

    private void initViews() {
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.bind_account);
        }

        phoneText = (TextView) findViewById(R.id.bound_phone);

        findViewById(R.id.unbind).setOnClickListener(this);
        findViewById(R.id.change_account).setOnClickListener(this);
    }

    private void refreshInfo() {
        String phone = BindStateHelper.getBoundPhone(this);
        // A null phone leaves whatever text the view already shows.
        if (phone != null) {
            phoneText.setText(phone);
        }
    }

    private void showUnbindDialog() {
        UnbindDialog dialog = new UnbindDialog(this);
        dialog.setListener(new UnbindDialogListener(this));
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unbind:
                showUnbindDialog();
                break;
            case R.id.change_account:
                startActivity(new Intent(this, DidiBindActivity.class));
                break;
        }
    }
}
