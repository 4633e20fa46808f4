package com.torsazo.companion.account.network.api;

/**
 * Asks the service to send a captcha by SMS or e-mail; type "register" or "reset_pwd".
 */
public class GetCaptchaRequestBean extends RequestBean<ResponseBean> {

    private String phone;
    private String email;
    private String type;

    @Override
    public String restMethod() {
        return "captcha";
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
