package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * Reply of login, info/get and auth_v/: the signed-in account under "result".
 */
public class LoginResponseBean extends ResponseBean {

    public Result result;

    public Result getResult() {
        return result;
    }

    /**
     * The account as the service sends it.
     */
    public static class Result implements Serializable {
        @JSONField(name = "account_id")
        public String accountId;
        @JSONField(name = "user_id")
        public String userId;
        public String token;
        @JSONField(name = "session_id")
        public String sessionId;
        public String wwid;
        @JSONField(name = "wwid_token")
        public String wwidToken;
        public String phone;
        public String email;
        @JSONField(name = "nick_name")
        public String nickName;
        @JSONField(name = "head_url")
        public String headUrl;
        @JSONField(name = "referral_code")
        public String referralCode;
        public int sex;
        public String birthday;
        public String height;
        public String weight;

        public String getWwid() {
            return wwid;
        }
    }
}
