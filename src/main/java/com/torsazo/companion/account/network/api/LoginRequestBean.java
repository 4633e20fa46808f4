package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Sign-in with a phone number or an e-mail address and the password's hash.
 */
public class LoginRequestBean extends RequestBean<LoginResponseBean> {

    private String phone;
    private String email;
    private String password;
    @JSONField(name = "device_id")
    private String deviceId;

    @Override
    public String restMethod() {
        return "login";
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @JSONField(name = "device_id")
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
