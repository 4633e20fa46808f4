package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.RequestBean;
import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * Asks the account service to close password-free payment of the given type.
 */
public class UnbindPaymentBean extends RequestBean<ResponseBean> {

    public String type;
    public String wwid;

    @Override
    public String restMethod() {
        return "payment/unbind";
    }
}
