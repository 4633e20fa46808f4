/*
 * Posts a list of locations, which the base body() serializes as JSON under addresses, to a path
 * that carries the current session id.
 */
package com.torsazo.companion.account.network.api;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.companion.CompanionApplication;

import java.util.List;

import companion.misc.AccountManager;

public class PoiSyncRequestBean extends RequestBean<ResponseBean> {

    @JSONField(name = "addresses")
    private List<PoiListResponseBean.Location> locations;

    @Override
    public String restMethod() {
        // The session id is read from the account manager singleton each time url() calls this, so
        // it is the value at send time, not at construction; a null id is joined as the text null.
        return "info/custom_address?sessionId=" + AccountManager.getInstance(CompanionApplication.getInstance()).getSessionId();
    }

    @Override
    public int method() {
        return 1;
    }

    public List<PoiListResponseBean.Location> getLocations() {
        return locations;
    }

    public void setLocations(List<PoiListResponseBean.Location> locations) {
        this.locations = locations;
    }
}
