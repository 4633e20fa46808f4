package com.torsazo.companion.ticpay.ui;

import android.os.Bundle;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torsazo.companion.R;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.result.GetUniteAppListResult;

import companion.misc.BaseTabActivity;
import companion.misc.MessageFactory;
import companion.misc.MessageHandler;

/**
 * Adding a card: lists the card apps that the UnionPay TSM service offers (request 1032), or says
 * that there are none.
 */
public class BankSupportListActivity extends BaseTabActivity implements MessageHandler.HandlerCallback {

    private final MessageHandler handler = new MessageHandler(this);
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_support_list);
        setTitle(R.string.ticpay_add_card);
        ListView list = (ListView) findViewById(R.id.bank_list);
        list.setEmptyView(findViewById(R.id.bank_list_empty));
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        MessageFactory.create(1032, handler).sendToTarget();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = (Bundle) msg.obj;
        Object result = msg.what == 0 ? data.get("result") : null;
        if (result instanceof GetUniteAppListResult && ((GetUniteAppListResult) result).getAppList() != null) {
            for (UniteAppDetail app : ((GetUniteAppListResult) result).getAppList()) {
                adapter.add(app.getAppName());
            }
        }
    }
}
