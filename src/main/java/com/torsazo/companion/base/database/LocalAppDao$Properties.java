/*
 * Lists the LOCAL_APP columns as greenDAO Property objects, each with its ordinal, Java type,
 * field name, primary-key flag and SQL column name, for building queries on that table.
 */
package com.torsazo.companion.base.database;

import de.greenrobot.dao.Property;

/**
 * Properties of entity LocalAppEntity.
 */
public class LocalAppDao$Properties {
    /**
     * Only Id is the primary key. Each ordinal equals the cursor offset LocalAppDao.readEntity
     * reads that column from, and is one less than its statement index in bindValues.
     */
    public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    public final static Property Online_id = new Property(1, Integer.class, "online_id", false, "ONLINE_ID");
    public final static Property List_id = new Property(2, Integer.class, "list_id", false, "LIST_ID");
    public final static Property Company = new Property(3, String.class, "company", false, "COMPANY");
    public final static Property Name = new Property(4, String.class, "name", false, "NAME");
    public final static Property Logo_url = new Property(5, String.class, "logo_url", false, "LOGO_URL");
    public final static Property Description = new Property(6, String.class, "description", false, "DESCRIPTION");
    public final static Property Developer_name = new Property(7, String.class, "developer_name", false, "DEVELOPER_NAME");
    public final static Property Package_name = new Property(8, String.class, "package_name", false, "PACKAGE_NAME");
    public final static Property Version = new Property(9, String.class, "version", false, "VERSION");
    public final static Property File_size = new Property(10, Long.class, "file_size", false, "FILE_SIZE");
};
