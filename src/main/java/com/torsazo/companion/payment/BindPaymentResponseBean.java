package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * Reply of the bind request: the payment app's page that completes the binding.
 */
public class BindPaymentResponseBean extends ResponseBean {

    public String redirectUrl;
}
