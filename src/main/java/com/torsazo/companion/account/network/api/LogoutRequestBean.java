/*
 * Posts a logout, which the base body() serializes with fastjson as JSON carrying session_id and
 * app.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

public class LogoutRequestBean extends RequestBean<ResponseBean> {

    @JSONField(name = "session_id")
    private String sessionId;
    private String app;

    @Override
    public String restMethod() {
        return "logout";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Ignores the field set by setApp, so the serialized app value is always companion.
     */
    public String getApp() {
        return "companion";
    }

    public void setApp(String app) {
        this.app = app;
    }

}
