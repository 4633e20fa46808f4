package mms;

import de.greenrobot.dao.Property;

/**
 * greenDAO's Property (column ordinal, type, field name, primary key, column name).
 */
public class cro extends Property {
    public cro(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        super(ordinal, type, name, primaryKey, columnName);
    }
}
