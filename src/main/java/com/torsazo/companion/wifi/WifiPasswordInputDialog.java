/*
 * Shows a password prompt for a Wi-Fi network named in a JSON request, and sends what the user
 * types back over TransmitionClient on the "/wifi/get_password" path. onCreate builds the screen
 * only when the launching intent carries showing=true; otherwise the activity finishes. A later
 * intent with showing=false also closes an open prompt. InputLayout sends a non-final response on
 * every text change, a final one when OK is pressed and a cancel response with an empty password
 * on Cancel, each carrying the SSID from request.
 */
package com.torsazo.companion.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

public class WifiPasswordInputDialog extends Activity {

    /**
     * Parsed once in onCreate and never replaced; InputLayout and sendResult both read its ssid,
     * so it must be set before the layout is built.
     */
    private WifiPasswordRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkShowing(getIntent())) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Parsing comes before setContentView because initViews reads request.ssid as soon as
            // the layout is constructed.
            request = JSON.parseObject(getIntent().getStringExtra("request"), WifiPasswordRequest.class);
            setContentView(new InputLayout(this));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only a showing=false intent has an effect here; a showing=true one keeps the current
        // request and the typed text.
        checkShowing(intent);
    }

    private boolean checkShowing(Intent intent) {
        boolean showing = intent.getBooleanExtra("showing", false);
        if (!showing) {
            finish();
        }
        return showing;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The flags encode three states: (false, false) while typing, (true, false) on OK and (false,
     * true) on Cancel.
     */
    private void sendResult(String password, boolean isFinished, boolean isCanceled) {
        WifiPasswordResponse response = new WifiPasswordResponse();
        response.ssid = request.ssid;
        response.password = password;
        response.isFinal = isFinished;
        response.isCancel = isCanceled;
        TransmitionClient.getInstance().sendMessage("/wifi/get_password", JSON.toJSONString(response));
    }

    class InputLayout extends LinearLayout implements TextWatcher, View.OnClickListener {
        private EditText mPasswordInput;
        private Button mOkBtn;

        public InputLayout(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_wifi_passord, this, true);
            initViews();
        }

        private void initViews() {
            TextView ssid = (TextView) findViewById(R.id.ssid);
            ssid.setText(request.ssid);
            mPasswordInput = (EditText) findViewById(R.id.password);
            findViewById(R.id.btn_cancel).setOnClickListener(this);
            mOkBtn = (Button) findViewById(R.id.btn_ok);
            mOkBtn.setOnClickListener(this);
            // OK starts disabled and only afterTextChanged turns it on, so an empty field cannot
            // be confirmed.
            mOkBtn.setEnabled(false);
            mPasswordInput.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String password = getPassword();
            // Each edit sends the whole current text, so typing "ab" sends "a" and then "ab", both
            // with isFinal false.
            sendResult(password, false, false);
            // A WPA password needs at least 8 characters
            mOkBtn.setEnabled(password.length() >= 8);
        }

        protected String getPassword() {
            // Sent and counted as typed: a WPA password may begin or end with a space.
            return mPasswordInput.getEditableText().toString();
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_ok) {
                sendResult(getPassword(), true, false);
                WifiPasswordInputDialog.this.finish();
            } else if (id == R.id.btn_cancel) {
                sendResult("", false, true);
                WifiPasswordInputDialog.this.finish();
            }
        }
    }
}
