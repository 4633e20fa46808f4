package mms;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Holds greenDAO's DaoConfig of one DAO class (DaoConfig is final). DaoConfig reads the table
 * name from the DAO's TABLENAME and the columns from the top-level class named
 * "&lt;dao class&gt;$Properties".
 */
public class crs {
    public final DaoConfig config;

    public crs(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>> daoClass) {
        config = new DaoConfig(db, daoClass);
    }
}
