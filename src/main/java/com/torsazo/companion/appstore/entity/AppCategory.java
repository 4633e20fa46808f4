package com.torsazo.companion.appstore.entity;

/**
 * A store category, and the store's own pages by id: Integer.MAX_VALUE the home list, 0x7ffffffe
 * my apps, 0x7ffffffd the downloads.
 */
public class AppCategory {
    public static final int HOME = Integer.MAX_VALUE;
    public static final int MINE = 0x7ffffffe;
    public static final int DOWNLOADS = 0x7ffffffd;

    public int id;
    public String name;

    public AppCategory() {
    }

    public AppCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
