package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.RequestBean;

/**
 * Asks the account service to start a password-free payment binding; the reply names the page
 * where the user agrees to it.
 */
public class BindPaymentBean extends RequestBean<BindPaymentResponseBean> {

    public String type;
    public String wwid;

    @Override
    public String restMethod() {
        return "payment/bind";
    }
}
