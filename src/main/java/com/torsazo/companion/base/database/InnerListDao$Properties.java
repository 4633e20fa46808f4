/*
 * Describes each INNER_LIST column as a greenDAO Property. Each one carries its ordinal, Java
 * type, field name, primary-key flag and SQL column name, for use in queries on that table.
 */
package com.torsazo.companion.base.database;

import de.greenrobot.dao.Property;

/**
 * Properties of entity InnerListEntity.
 */
public class InnerListDao$Properties {
    /**
     * Only Id is flagged as primary key. Each ordinal matches the cursor offset that
     * InnerListDao.readEntity reads that column from.
     */
    public final static Property Id = new Property(0, Long.class, "id", true, "_id");
    public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    public final static Property Show_name = new Property(2, String.class, "show_name", false, "SHOW_NAME");
    public final static Property Uid = new Property(3, Integer.class, "uid", false, "UID");
    public final static Property Username = new Property(4, String.class, "username", false, "USERNAME");
    public final static Property Type = new Property(5, String.class, "type", false, "TYPE");
};
