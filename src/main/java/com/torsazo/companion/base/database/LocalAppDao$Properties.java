package com.torsazo.companion.base.database;

import mms.cro;

/**
 * Properties of entity LocalAppEntity.
 */
public class LocalAppDao$Properties {
    /**
     * The first argument matches the column position in createTable and the offsets in readEntity.
     */
    public final static cro Id = new cro(0, Long.class, "id", true, "_id");
    public final static cro Online_id = new cro(1, Integer.class, "online_id", false, "ONLINE_ID");
    public final static cro List_id = new cro(2, Integer.class, "list_id", false, "LIST_ID");
    public final static cro Company = new cro(3, String.class, "company", false, "COMPANY");
    public final static cro Name = new cro(4, String.class, "name", false, "NAME");
    public final static cro Logo_url = new cro(5, String.class, "logo_url", false, "LOGO_URL");
    public final static cro Description = new cro(6, String.class, "description", false, "DESCRIPTION");
    public final static cro Developer_name = new cro(7, String.class, "developer_name", false, "DEVELOPER_NAME");
    /**
     * These two are the NOT NULL columns; bindValues binds them unconditionally.
     */
    public final static cro Package_name = new cro(8, String.class, "package_name", false, "PACKAGE_NAME");
    public final static cro Version = new cro(9, String.class, "version", false, "VERSION");
    public final static cro File_size = new cro(10, Long.class, "file_size", false, "FILE_SIZE");
};
