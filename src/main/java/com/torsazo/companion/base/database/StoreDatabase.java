package com.torsazo.companion.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mms.DaoSession;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Opens the app store's database ("appstore.db": LOCAL_APP and INNER_LIST) and its DAOs.
 */
public class StoreDatabase extends SQLiteOpenHelper {
    public static final String NAME = "appstore.db";
    private static final int VERSION = 1;

    private static StoreDatabase instance;

    private final Context appContext;
    private LocalAppDao localAppDao;

    private StoreDatabase(Context appContext) {
        super(appContext, NAME, null, VERSION);
        this.appContext = appContext;
    }

    /**
     * One database for the application; a new application (context) opens its own.
     */
    public static synchronized StoreDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new StoreDatabase(appContext);
        }
        return instance;
    }

    public synchronized LocalAppDao getLocalAppDao() {
        if (localAppDao == null) {
            SQLiteDatabase db = getWritableDatabase();
            localAppDao = new LocalAppDao(new DaoConfig(db, LocalAppDao.class), new DaoSession(db));
        }
        return localAppDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocalAppDao.createTable(db, false);
        InnerListDao.createTable(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LocalAppDao.dropTable(db, true);
        InnerListDao.dropTable(db, true);
        onCreate(db);
    }
}
