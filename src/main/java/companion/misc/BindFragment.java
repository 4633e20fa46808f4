package companion.misc;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.magic.taxi.TaxiResponseBean;
import com.torsazo.companion.magic.taxi.didi.MagicDidiBindActivity;
import com.torsazo.companion.magic.taxi.uber.MagicUberBindActivity;

/**
 * Binds a Didi or an Uber account (by its host) to the taxi service: the service sends an SMS
 * code to the phone, the code (typed, or filled in from the SMS) is verified, the bound state is
 * stored and the host shows its next page.
 */
public class BindFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "BindFragment";

    private EditText phoneEdit;
    private EditText codeEdit;
    private Button sendButton;
    private Button bindButton;
    private TextView tipsText;

    private String source;
    private String requestedPhone;
    private SmsCodeReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind, container, false);
        phoneEdit = (EditText) view.findViewById(R.id.phone_edit);
        codeEdit = (EditText) view.findViewById(R.id.code_edit);
        sendButton = (Button) view.findViewById(R.id.send_code);
        bindButton = (Button) view.findViewById(R.id.bind);
        tipsText = (TextView) view.findViewById(R.id.tips);
        sendButton.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        source = getActivity() instanceof MagicUberBindActivity ? "uber" : "didi";
        receiver = new SmsCodeReceiver();
        receiver.setListener(new SmsCodeReceiver.SmsCodeListener() {
            @Override
            public void onReceived(String body, String sender) {
                String code = AccountUtils.parseCode(body);
                if (code != null && codeEdit != null) {
                    codeEdit.setText(code);
                    codeEdit.setSelection(code.length());
                }
            }
        });
        getActivity().registerReceiver(receiver, SmsCodeReceiver.getIntentFilter());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_code:
                requestCode();
                break;
            case R.id.bind:
                verifyCode();
                break;
        }
    }

    private String token() {
        return UserSession.get(getActivity()).getToken();
    }

    private void requestCode() {
        final String phone = phoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        sendButton.setEnabled(false);
        String url = "https://taxi.example/taxi/authorization"
                + "?phone=" + phone
                + "&source=" + source
                + "&origin=WATCH"
                + "&token=" + token();
        send(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sendButton.setEnabled(true);
                TaxiResponseBean bean = JsonUtils.fromJson(response, TaxiResponseBean.class);
                if (bean != null && bean.isSuccess()) {
                    requestedPhone = phone;
                    tipsText.setText(R.string.verify_code_has_send);
                } else {
                    showFailure(bean);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendButton.setEnabled(true);
                tipsText.setText(R.string.sms_send_error);
            }
        });
    }

    private void verifyCode() {
        String code = codeEdit.getText().toString().trim();
        if (requestedPhone == null || TextUtils.isEmpty(code)) {
            tipsText.setText(R.string.tips_capthca_inconsistancy);
            return;
        }
        bindButton.setEnabled(false);
        String url = "https://taxi.example/taxi/" + source + "/verify"
                + "?sms_code=" + code
                + "&token=" + token();
        send(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                bindButton.setEnabled(true);
                TaxiResponseBean bean = JsonUtils.fromJson(response, TaxiResponseBean.class);
                if (bean != null && bean.isSuccess()) {
                    onBound();
                } else {
                    showFailure(bean);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                bindButton.setEnabled(true);
                tipsText.setText(R.string.magic_network_error);
            }
        });
    }

    private void onBound() {
        Activity host = getActivity();
        if (host instanceof MagicDidiBindActivity) {
            AppPrefs.setPhone(requestedPhone);
            ((MagicDidiBindActivity) host).showFragment("key_bind_success");
        } else if (host instanceof MagicUberBindActivity) {
            AppPrefs.setUnbound(true);
            ((MagicUberBindActivity) host).loadFragment("key_no_bind");
        }
    }

    private void showFailure(TaxiResponseBean bean) {
        tipsText.setText(bean == null || TextUtils.isEmpty(bean.getErrorMsg())
                ? getString(R.string.code_query_error) : bean.getErrorMsg());
    }

    /**
     * Sends a GET to the taxi service; its answer reaches the listeners while this page is shown.
     */
    private void send(String url, final Response.Listener<String> listener,
                      final Response.ErrorListener errorListener) {
        // the token is left out of the log
        DebugLogger.log(TAG, "request " + url.substring(0, url.indexOf("&token=")));
        CompanionApplication.getInstance().appRequestQueue.add(new JsonStringRequest(Request.Method.GET, url, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isAdded()) {
                            listener.onResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }));
    }
}
