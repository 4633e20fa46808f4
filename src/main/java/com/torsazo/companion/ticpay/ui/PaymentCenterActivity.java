package com.torsazo.companion.ticpay.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsazo.companion.R;

import companion.misc.BankCardFragment;
import companion.misc.BaseTabActivity;

/**
 * The payment center: the watch's bank cards (BankCardFragment), titled label_tic_pay.
 */
public class PaymentCenterActivity extends BaseTabActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, PaymentCenterActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_center);
        setTitle(R.string.label_tic_pay);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.payment_center_content, new BankCardFragment())
                    .commit();
        }
    }
}
