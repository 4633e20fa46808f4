package com.torsazo.companion.account.network.api;

import java.io.Serializable;

/**
 * The account's saved addresses; Location is the entry PoiSyncRequestBean sends under "addresses".
 */
public class PoiListResponseBean extends ResponseBean {

    public static class Location implements Serializable {
        public String name;
        public String address;
        public double latitude;
        public double longitude;
    }
}
