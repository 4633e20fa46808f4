package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Sets a new password with the captcha the service sent; captcha type "sms" or "email".
 */
public class ResetPasswordRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    private String email;
    private String password;
    private String captcha;
    private String captchaType;

    @Override
    public String restMethod() {
        return "reset_password";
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

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    @JSONField(name = "captcha_type")
    public String getCaptchaType() {
        return captchaType;
    }

    public void setCaptchaType(String captchaType) {
        this.captchaType = captchaType;
    }
}
