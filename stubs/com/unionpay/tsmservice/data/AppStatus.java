package com.unionpay.tsmservice.data;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's card app status (see UPTsmAddon): its status code.
 */
public class AppStatus implements Serializable {
    protected String status;

    public String getStatus() {
        return status;
    }
}
