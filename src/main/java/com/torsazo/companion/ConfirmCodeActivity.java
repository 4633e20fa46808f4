/*
 * Collects a four-digit verification code, typed by the user or taken from an incoming SMS, and
 * passes it both to the watch and to a login endpoint. Either input path calls
 * sendCodeAndNotifyWatch, which sends the watch a step 8 message at once and submits the code in a
 * gzip request three seconds later. The server reply, or a network error, is turned into a step 7
 * or step 9 message on the same watch path. The activity finishes right after handing off the
 * code, and the SMS receiver registered in onCreate is released in onDestroy.
 */
package com.torsazo.companion;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.watch.TransmitionClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import companion.misc.DeviceIdProvider;
import companion.misc.GzipByteRequest;
import companion.misc.GzipUtils2;
import companion.misc.Logger2;
import companion.misc.SmsCodeReceiver;

public class ConfirmCodeActivity extends Activity {

    private static final String TAG = "ConfirmCodeActivity";
    private EditText editCode;
    private Button confirm;
    /**
     * Set to the activity itself at construction; submitCode uses it for the device id and to
     * reach the application's request queue.
     */
    private Context context = this;
    /**
     * Captures the four digits in parentheses that directly precede the fixed sender text;
     * getDidiText returns only that group.
     */
    private static final Pattern CODE_EXTRACT_PATTERN = Pattern.compile(
            "\\((\\d{4})\\)滴滴打车");
    private static final String LOGIN_URL = "https://m.voice-companion.example"
            + "/route/one-box/public.taxi/api/extra/didi/login";
    private static final String SUCCESS_STATUS = "success";
    /**
     * Despite the name, postDelayed reads this in milliseconds: 3000 means a three second pause.
     */
    private static final long WAITING_SECONDS_AFTER_CODE = 3000;
    /**
     * The confirm button is enabled only when the field holds exactly this many characters.
     */
    private static final int VERIFY_CODE_LENGTH = 4;

    private static final float DISABLED_ALPHA = 0.6f;
    private static final float ENABLED_ALPHA = 1.0f;

    private SmsCodeReceiver smsReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_code_confirm);
        editCode = (EditText) findViewById(R.id.edit_code);
        confirm = (Button) findViewById(R.id.confirm_code_btn);
        // Starts disabled because the field is empty; the text watcher below keeps the enabled
        // state and the alpha in step with the length.
        confirm.setEnabled(false);
        confirm.setAlpha(DISABLED_ALPHA);
        editCode.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count,
                                                    int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before,
                                                int count) {
                // Reads the whole field rather than the changed slice, so typing and pasting get
                // the same check: 4 characters enables the button, 3 or 5 disables it.
                if (editCode.getText().length() == VERIFY_CODE_LENGTH) {
                    confirm.setEnabled(true);
                    confirm.setAlpha(ENABLED_ALPHA);
                } else {
                    confirm.setEnabled(false);
                    confirm.setAlpha(DISABLED_ALPHA);
                }
            }

            @Override public void afterTextChanged(Editable editable) {

            }
        });
        smsReceiver = getSmsReceiver();
        Logger2.info(TAG, "register SmsReceiver");
        // Registered here and unregistered in onDestroy, so SMS codes are picked up only while
        // this screen exists.
        registerReceiver(smsReceiver, SmsCodeReceiver.createIntentFilter());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The text itself is not checked here; the button can only be tapped while the
                // length rule above holds.
                final String code = editCode.getText().toString();
                sendCodeAndNotifyWatch(code);
                // Closes at once; the code is submitted three seconds later on the application
                // queue, so closing does not cancel it.
                finish();
            }
        });
    }

    private SmsCodeReceiver getSmsReceiver() {
        SmsCodeReceiver smsReceiver = new SmsCodeReceiver();
        smsReceiver.setSmsCodeListener(new SmsCodeReceiver.SmsCodeListener() {
            @Override public void onReceived(String messageBody, String originatingAddress) {
                // A message that does not match the code pattern gives null and is ignored, so the
                // screen stays open for manual entry.
                String code = getDidiText(messageBody);
                if (code != null) {
                    // Filling the field also runs the text watcher, which enables the button for a
                    // four-digit code.
                    editCode.setText(code);
                    Logger2.info(TAG, "receive code=" + code);
                    sendCodeAndNotifyWatch(code);
                    finish();
                }
            }
        });
        return smsReceiver;
    }

    /**
     * The watch must get step 8 before the server reply produces step 7 or 9. The pause before
     * submitting keeps that order, and it is posted to the calling thread's looper without blocking.
     */
    private void sendCodeAndNotifyWatch(final String code) {
        // Send the code to watch.
        sendVerifyCodeToWatch(code);
        // Wait a while for sending verify code to watch.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                // Submit the code.
                submitCode(code);
            }
        }, WAITING_SECONDS_AFTER_CODE);
    }

    /** Sends verify code to watch.
     */
    private void sendVerifyCodeToWatch(String code) {
        Logger2.info(TAG, "sendVerifyCodeToWatch(), code=" + code);
        JSONObject detail = new JSONObject();
        detail.put("code", code);
        // Step 8 tells the watch which code is being submitted; the server outcome arrives later
        // as step 7 or 9 on the same path.
        detail.put("step", 8);
        TransmitionClient.getInstance().sendMessage("/taxi/create_order",
                                                    detail.toJSONString());
    }

    /** Submit the code to server.
     * @param code the verify code
     */
    private void submitCode(final String code) {
        Logger2.info(TAG, "submitCode(), code=" + code);
        JSONObject detail = new JSONObject();
        // The server identifies the user by this device id together with the code.
        detail.put("user_id", DeviceIdProvider.getDeviceId(context));
        detail.put("code", code);
        GzipByteRequest request = new GzipByteRequest(Request.Method.POST, LOGIN_URL,
                                                      detail.toJSONString(),
                                                      createSubmitCodeListener(),
                                                      createErrorListener());
        ((CompanionApplication)context.getApplicationContext()).appRequestQueue.add(request);
    }

    /** Creates a listener for submit code.
     * @return the listener
     */
    private Response.Listener<byte[]> createSubmitCodeListener() {
        // Created on the thread that runs submitCode, so every response is handled on that
        // thread's looper.
        final Handler mHandler = new Handler();
        return new Response.Listener<byte[]>() {
            @Override public void onResponse(final byte[] response) {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        // The body is decompressed first because the request uses gzip; the text
                        // is then decoded with the platform default charset.
                        final byte[] uncompressedData = GzipUtils2.decompress(response);
                        JSONObject jsonObject = JSONObject.parseObject(new String(
                                uncompressedData));
                        // A null parse result makes getString throw inside this try; the exception
                        // is logged and control falls through to the step 9 report with a null
                        // errmsg.
                        try {
                            // Only a status of exactly "success" gives step 7, with no extra
                            // fields; any other status, or a missing one, falls through to step 9.
                            if (SUCCESS_STATUS.equals(jsonObject.getString("status"))) {
                                Map<String, String> data = new HashMap<String, String>();
                                TransmitionClient.getInstance()
                                        .sendMessage("/taxi/create_order",
                                                     formatDetail(7, data));
                                return;
                            }
                        } catch (Exception e) {
                            Logger2.info(
                                    TAG, "Fail to submit code, the response is " + jsonObject, e);
                        }
                        Map<String, String> data = new HashMap<String, String>();
                        // Forwards the server's own error text; for a body that parsed to null
                        // this is null.
                        data.put("errmsg", jsonObject == null ? null : jsonObject.getString("errmsg"));
                        TransmitionClient.getInstance()
                                .sendMessage("/taxi/create_order",
                                             formatDetail(9, data));
                    }
                });
            }
        };
    }

    /** Creates an error listener.
     * @return the error listener
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Every transport failure is reported the same way, with one fixed network error
                // message instead of any server text.
                Logger2.info(TAG, "error listener ", error);
                Map<String, String> data = new HashMap<String, String>();
                data.put("errmsg", "网络状况不好");
                TransmitionClient.getInstance()
                        .sendMessage("/taxi/create_order",
                                     formatDetail(9, data));
            }
        };
    }

    private String getDidiText(String messagBody) {
        // find looks for the first match anywhere in the body, so surrounding text is allowed; a
        // body with "(1234)" followed by the fixed text gives "1234".
        Matcher matcher = CODE_EXTRACT_PATTERN.matcher(messagBody);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Builds the watch payload: "step" first, then each map entry, so formatDetail(9, {errmsg:
     * "x"}) gives an object with step 9 and errmsg "x"; a "step" key in the map would replace the
     * step number.
     */
    private String formatDetail(int step, Map<String, String> data) {
        JSONObject detail = new JSONObject();
        detail.put("step", step);
        for (String key : data.keySet()) {
            detail.put(key, data.get(key));
        }
        return detail.toJSONString();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Only a receiver that was actually created gets unregistered.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
    }
}
