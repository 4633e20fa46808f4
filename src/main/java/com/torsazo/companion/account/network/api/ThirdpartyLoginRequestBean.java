/*
 * Posts a third-party login to auth_v/ and expects a LoginResponseBean; the base body() serializes
 * requestInfo and thirdParty as JSON under request_info and third_party, and method() keeps the
 * inherited code 1, which is what makes a JSON body.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Support third party login
 */
public class ThirdpartyLoginRequestBean extends RequestBean<LoginResponseBean> {

    @JSONField(name = "request_info")
    private String requestInfo;
    @JSONField(name = "third_party")
    private String thirdParty;

    @Override
    public String restMethod() {
        return "auth_v/";
    }

    @Override
    public int method() {
        return 1;
    }

    public String getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(String thirdParty) {
        this.thirdParty = thirdParty;
    }

    public String getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(String requestInfo) {
        this.requestInfo = requestInfo;
    }

}
