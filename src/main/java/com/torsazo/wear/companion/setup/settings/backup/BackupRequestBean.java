/*
 * Describes a GET request for the saved settings backup. The reply is typed as BackupResponseBean,
 * and the caller must set a session id before sending.
 */
package com.torsazo.wear.companion.setup.settings.backup;

import com.android.volley.Request.Method;
import com.torsazo.companion.account.network.api.RequestBean;

public class BackupRequestBean extends RequestBean<BackupResponseBean> {
    private String sessionId;
    private String app;

    @Override
    public int method() {
        return Method.GET;
    }

    @Override
    public String restMethod() {
        // Builds the relative path with both query values. The app value is always the constant
        // companion, and the session id is concatenated as-is, so a null id becomes the text null.
        return "setting?sessionId=" + getSessionId() + "&app=" + getApp();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getApp() {
        return "companion";
    }

    public void setApp(String app) {
        this.app = app;
    }
}
