package com.unionpay.tsmservice.result;

import com.unionpay.tsmservice.data.UniteAppDetail;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's card app list answer (see UPTsmAddon).
 */
public class GetUniteAppListResult implements Serializable {
    private final UniteAppDetail[] appList;

    public GetUniteAppListResult(UniteAppDetail[] appList) {
        this.appList = appList;
    }

    public UniteAppDetail[] getAppList() {
        return appList;
    }
}
