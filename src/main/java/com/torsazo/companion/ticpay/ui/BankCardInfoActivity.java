package com.torsazo.companion.ticpay.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torsazo.companion.R;

import companion.misc.BaseTabActivity;
import companion.misc.CardInfo;
import companion.misc.CardManager;
import companion.misc.SCCardStatusUtils;

/**
 * One bank card of the watch (extra "appAid"): its name, bank and status. A card the list no
 * longer holds closes the screen.
 */
public class BankCardInfoActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String aid = getIntent().getStringExtra("appAid");
        CardInfo card = null;
        for (CardInfo c : CardManager.getInstance().getCardList()) {
            if (c.appId != null && c.appId.equals(aid)) {
                card = c;
            }
        }
        if (card == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_bank_card_info);
        setTitle(card.getDisplayName());
        ((TextView) findViewById(R.id.card_name)).setText(card.getDisplayName());
        ((TextView) findViewById(R.id.card_provider)).setText(card.providerName);
        ((TextView) findViewById(R.id.card_status)).setText(card.isDefault
                ? getString(R.string.ticpay_default_card) : SCCardStatusUtils.getStatusText(card.status));
    }
}
