package mms;

import com.android.volley.VolleyError;
import com.torsazo.companion.smartpush.SmartPushActivity;
import com.torsazo.companion.smartpush.StatusResponseBean;

import companion.misc.ApiRequest;

/**
 * The feedback service's answer to SmartPushActivity's query: each entry goes to the screen, which
 * applies the accepted ones. On an error the cached values stay.
 */
public class QueryStatusCallback implements ApiRequest.ApiCallback<StatusResponseBean> {

    private final SmartPushActivity activity;

    public QueryStatusCallback(SmartPushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(StatusResponseBean response, boolean isFinal) {
        if (response.data != null) {
            for (StatusResponseBean.Business item : response.data) {
                SmartPushActivity.applyBusinessStatus(activity, item);
            }
        }
    }

    @Override
    public void onError(VolleyError error, boolean isFinal) {
    }
}
