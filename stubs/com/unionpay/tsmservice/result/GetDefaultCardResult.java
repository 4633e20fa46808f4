package com.unionpay.tsmservice.result;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's default card answer (see UPTsmAddon): the default card's
 * aid, or null.
 */
public class GetDefaultCardResult implements Serializable {
    private final String defaultCard;

    public GetDefaultCardResult(String defaultCard) {
        this.defaultCard = defaultCard;
    }

    public String getDefaultCard() {
        return defaultCard;
    }
}
