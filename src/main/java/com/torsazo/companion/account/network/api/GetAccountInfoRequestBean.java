/*
 * Builds an account info request whose session, phone and watch ids travel only in the query
 * string; method() returns 0, so the base body() sends no body and returns null.
 */
package com.torsazo.companion.account.network.api;

public class GetAccountInfoRequestBean extends RequestBean<LoginResponseBean> {

    private String sessionId;
    private String phoneId;
    private String watchId;

    @Override
    public String restMethod() {
        // Values are joined as they are, so an unset id appears as the text null, e.g. sessionId
        // null gives info/get?sessionId=null&app=companion...
        return "info/get?sessionId=" + sessionId + "&app=companion" + "&phoneId=" + phoneId + "&watchId=" + watchId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public String getWatchId() {
        return watchId;
    }

    public void setWatchId(String watchId) {
        this.watchId = watchId;
    }

    @Override
    public int method() {
        return 0;
    }
}
