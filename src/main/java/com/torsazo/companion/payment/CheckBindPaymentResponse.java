package com.torsazo.companion.payment;

import com.torsazo.companion.account.network.api.ResponseBean;

/**
 * Reply of the payment status check: whether password-free payment is open.
 */
public class CheckBindPaymentResponse extends ResponseBean {

    public boolean isOpen;
}
