package com.unionpay.tsmservice.data;

import java.io.Serializable;

/**
 * Stands in for the UnionPay TSM SDK's update notice (see UPTsmAddon): the update type, where to
 * get it and what it brings.
 */
public class UpdateInfo implements Serializable {
    private final String type;
    private final String downloadUrl;
    private final String desc;

    public UpdateInfo(String type, String downloadUrl, String desc) {
        this.type = type;
        this.downloadUrl = downloadUrl;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getDesc() {
        return desc;
    }
}
