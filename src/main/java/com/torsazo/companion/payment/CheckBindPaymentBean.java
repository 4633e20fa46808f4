package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.RequestBean;

/**
 * Asks the account service whether password-free payment of the given type is open for the watch.
 */
public class CheckBindPaymentBean extends RequestBean<CheckBindPaymentResponse> {

    public String type;
    public String wwid;

    @Override
    public String restMethod() {
        return "payment/check_bind";
    }
}
