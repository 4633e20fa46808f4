package com.torsazo.companion.health.sport.platform.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import mms.DaoSession;

/**
 * Opens the sport store ("sport.db": SPORT_SESSION and SPORT_POINT) and its DaoSession.
 */
public class SportDatabase extends SQLiteOpenHelper {
    public static final String NAME = "sport.db";
    private static final int VERSION = 1;

    private static SportDatabase instance;

    private final Context appContext;
    private DaoSession session;

    private SportDatabase(Context appContext) {
        super(appContext, NAME, null, VERSION);
        this.appContext = appContext;
    }

    /**
     * One store for the application; a new application (context) opens its own.
     */
    public static synchronized SportDatabase getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new SportDatabase(appContext);
        }
        return instance;
    }

    public synchronized DaoSession getSession() {
        if (session == null) {
            session = new DaoSession(getWritableDatabase());
        }
        return session;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DbSportSessionDao.createTable(db, false);
        DbSportPointDao.createTable(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DbSportPointDao.dropTable(db, true);
        DbSportSessionDao.dropTable(db, true);
        onCreate(db);
    }
}
