package com.torsazo.companion.appstore.entity;

/**
 * A tag of the store's apps, offered as a search.
 */
public class AppTag {
    public String name;

    public String getName() {
        return name;
    }
}
