package mms;

import com.android.volley.VolleyError;
import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.smartpush.StatusResponseBean;
import com.torsazo.companion.view.ToggleButton;

import companion.misc.ApiRequest;

/**
 * The feedback service's answer to one changed switch: a refused or failed change turns the
 * switch back.
 */
public class ModifyStatusCallback implements ApiRequest.ApiCallback<StatusResponseBean> {

    private final SmartPushActivity activity;
    private final String businessType;
    private final boolean isOn;
    private final ToggleButton toggle;

    public ModifyStatusCallback(SmartPushActivity activity, String businessType, boolean isOn, ToggleButton toggle) {
        this.activity = activity;
        this.businessType = businessType;
        this.isOn = isOn;
        this.toggle = toggle;
    }

    @Override
    public void onResponse(StatusResponseBean response, boolean isFinal) {
        if (!response.isSuccess()) {
            SmartPushActivity.applyToggleState(activity, toggle, !isOn);
        }
    }

    @Override
    public void onError(VolleyError error, boolean isFinal) {
        SmartPushActivity.applyToggleState(activity, toggle, !isOn);
    }
}
