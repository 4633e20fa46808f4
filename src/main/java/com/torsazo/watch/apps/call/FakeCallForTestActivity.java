/*
 * Test screen that fakes telephony events by starting PhoneStateIntentService directly with the
 * extras a phone-state broadcast would carry, so the watch call flow can be exercised without a
 * real call. The incoming button asks for a number in a dialog and sends a ringing state with it.
 * The stop button sends an idle state with an empty number. Because PhoneStateBroadcastReceiver is
 * skipped, its outgoing-call gating and its audio mode reset do not run for these fake events.
 */
package com.torsazo.watch.apps.call;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.companion.R;

import companion.misc.BaseTabActivity;

public class FakeCallForTestActivity extends BaseTabActivity implements View.OnClickListener{

    private TextView phoneStatsView;
    private Button incomingButton;
    private Button stopCallButton;

    @Override
    protected void onCreate(Bundle workIntent) {
        super.onCreate(workIntent);

        setContentView(R.layout.activity_face_call);

        initViews();
    }

    private void initViews() {
        setTitle(getResources().getString(R.string.mock_incoming));
        phoneStatsView = (TextView) findViewById(R.id.phone_stats_tv);
        incomingButton = (Button) findViewById(R.id.incoming_btn);
        stopCallButton = (Button) findViewById(R.id.stop_call_btn);
        phoneStatsView.setOnClickListener(this);
        incomingButton.setOnClickListener(this);
        stopCallButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.phone_stats_tv:
                // Clears the status text by setting a single space instead of an empty string.
                // Nothing in this class writes any other text to it.
                phoneStatsView.setText(" ");
                break;
            case R.id.incoming_btn:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.edit_incoming_info));
                View contentView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_view, null);
                // Declared final because the OK listener reads it later. The number is read only
                // when OK is pressed, and an empty field sends an empty number.
                final EditText numberInput = (EditText) contentView.findViewById(R.id
                        .edit_number);
                dialogBuilder.setView(contentView);
                dialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(FakeCallForTestActivity.this,
                                        PhoneStateIntentService.class);
                                Bundle bundle = new Bundle();
                                // The keys "incoming_number" and "state" are the literal values of
                                // TelephonyManager.EXTRA_INCOMING_NUMBER and EXTRA_STATE, which
                                // the service reads back. Changing either string breaks that
                                // match.
                                bundle.putString("incoming_number", numberInput.getText()
                                        .toString());
                                bundle.putString("state", TelephonyManager.EXTRA_STATE_RINGING);
                                intent.putExtras(bundle);
                                // The service ignores a state equal to the previous one. Pressing
                                // OK twice with no stop in between therefore produces only one
                                // ringing message.
                                startService(intent);
                                dialog.dismiss();
                            }
                        });

                dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialogBuilder.show();

                break;
            case R.id.stop_call_btn:
                Intent intent = new Intent(FakeCallForTestActivity.this, PhoneStateIntentService
                        .class);
                Bundle bundle = new Bundle();
                // Idle ends the fake call: the service clears its ringing flag, sends the end-call
                // message and may restore the saved ringer settings.
                bundle.putString("incoming_number", "");
                bundle.putString("state", TelephonyManager.EXTRA_STATE_IDLE);
                intent.putExtras(bundle);
                startService(intent);
                break;
            default:
                break;
        }
    }
}
