package com.torsazo.companion.base.database;

import mms.cro;

/**
 * Properties of entity InnerListEntity.
 */
public class InnerListDao$Properties {
    /**
     * The first argument matches the column position in createTable and readEntity; only the _id
     * column is marked true.
     */
    public final static cro Id = new cro(0, Long.class, "id", true, "_id");
    public final static cro Name = new cro(1, String.class, "name", false, "NAME");
    public final static cro Show_name = new cro(2, String.class, "show_name", false, "SHOW_NAME");
    /**
     * Integer here, matching getInt in readEntity and bindLong in bindValues.
     */
    public final static cro Uid = new cro(3, Integer.class, "uid", false, "UID");
    public final static cro Username = new cro(4, String.class, "username", false, "USERNAME");
    public final static cro Type = new cro(5, String.class, "type", false, "TYPE");
};
