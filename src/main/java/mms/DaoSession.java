package mms;

import android.database.sqlite.SQLiteDatabase;

import com.torsazo.companion.health.sport.platform.db.DbSportPointDao;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao;

import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * The DAOs of one open database, registered by entity class.
 */
public class DaoSession extends AbstractDaoSession {
    private final DbSportSessionDao dbSportSessionDao;
    private final DbSportPointDao dbSportPointDao;

    public DaoSession(SQLiteDatabase db) {
        super(db);
        dbSportSessionDao = new DbSportSessionDao(new DaoConfig(db, DbSportSessionDao.class), this);
        dbSportPointDao = new DbSportPointDao(new DaoConfig(db, DbSportPointDao.class), this);
        registerDao(DbSportSession.class, (de.greenrobot.dao.AbstractDao) dbSportSessionDao);
        registerDao(DbSportPoint.class, (de.greenrobot.dao.AbstractDao) dbSportPointDao);
    }

    public DbSportSessionDao getDbSportSessionDao() {
        return dbSportSessionDao;
    }

    public DbSportPointDao getDbSportPointDao() {
        return dbSportPointDao;
    }
}
