package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Base reply of the account service: {"status": "success"} or
 * {"status": "error", "err_code": n, "err_msg": "..."}.
 */
public class ResponseBean implements Serializable {

    /**
     * err_code of a register or captcha request for an account that is already registered.
     */
    public static final int ERR_ALREADY_SIGNED_UP = 1001;
    /**
     * err_code of a request whose session id the service no longer knows.
     */
    public static final int ERR_SESSION_EXPIRED = 1002;

    public String status;
    @JSONField(name = "err_code")
    public int errCode;
    @JSONField(name = "err_msg")
    public String errMsg;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public String getErrorMsg() {
        return errMsg;
    }

    public boolean alreadySignUp() {
        return !isSuccess() && errCode == ERR_ALREADY_SIGNED_UP;
    }

    public boolean isExpired() {
        return !isSuccess() && errCode == ERR_SESSION_EXPIRED;
    }
}
