package com.unionpay.tsmservice.result;

import com.unionpay.tsmservice.data.UpdateInfo;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's init answer (see UPTsmAddon): the update notice.
 */
public class InitResult implements Serializable {
    private final UpdateInfo updateInfo;

    public InitResult(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }
}
