package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.companion.account.util.AccountConstant;

/**
 * The signed-in account as the app keeps it; sent as-is as the profile-update request.
 */
public class AccountInfo extends RequestBean<ResponseBean> {

    private String accountId;
    private String userId;
    private String token;
    private String sessionId;
    private String wwid;
    private String wwidToken;
    private String phoneNumber;
    private String email;
    private String nickName;
    private String headUrl;
    private String referralCode;
    private int sex;
    private String birthday;
    private String height;
    private String weight;

    /**
     * Sex is kept a valid AccountConstant.Sex ordinal: anything but MALE becomes FEMALE.
     */
    public static AccountInfo parseFrom(LoginResponseBean.Result result) {
        AccountInfo info = new AccountInfo();
        info.accountId = result.accountId;
        info.userId = result.userId;
        info.token = result.token;
        info.sessionId = result.sessionId;
        info.wwid = result.wwid;
        info.wwidToken = result.wwidToken;
        info.phoneNumber = result.phone;
        info.email = result.email;
        info.nickName = result.nickName;
        info.headUrl = result.headUrl;
        info.referralCode = result.referralCode;
        info.setSex(result.sex);
        info.birthday = result.birthday;
        info.height = result.height;
        info.weight = result.weight;
        return info;
    }

    @Override
    public String restMethod() {
        return "info/update";
    }

    @JSONField(serialize = false)
    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @JSONField(serialize = false)
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @JSONField(serialize = false)
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @JSONField(name = "session_id")
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getWwid() {
        return wwid;
    }

    public void setWwid(String wwid) {
        this.wwid = wwid;
    }

    @JSONField(serialize = false)
    public String getWwidToken() {
        return wwidToken;
    }

    public void setWwidToken(String wwidToken) {
        this.wwidToken = wwidToken;
    }

    @JSONField(name = "phone")
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JSONField(name = "nick_name")
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    @JSONField(name = "head_url")
    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    @JSONField(serialize = false)
    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex == AccountConstant.Sex.MALE.ordinal()
                ? AccountConstant.Sex.MALE.ordinal() : AccountConstant.Sex.FEMALE.ordinal();
    }

    /**
     * "y.M.d", e.g. "1990.5.20".
     */
    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
