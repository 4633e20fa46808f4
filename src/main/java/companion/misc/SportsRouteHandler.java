package companion.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.companion.health.sport.platform.db.DbSportPointDao;
import com.torsazo.companion.health.sport.platform.db.DbSportPointDao$Properties;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao;
import com.torsazo.companion.health.sport.platform.db.DbSportSessionDao$Properties;
import com.torsazo.companion.health.sport.platform.db.SportDatabase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mms.DaoSession;
import mms.DbSportPoint;
import mms.DbSportSession;

/**
 * The "/sports" route: the watch sends one sport session as fastjson JSON of DbSportSession's
 * fields with its points under "points" (DbSportPoint's fields). The session is stored, or
 * updated when one with the same sportId is stored already; its points replace the stored ones.
 * A payload that does not parse, or has no sportId, stores nothing.
 */
public class SportsRouteHandler implements RouteListener {
  private static final String TAG = "SportsRouteHandler";

  @Override
  public void onRoute(String path, byte[] data) {
    Context context = AppContext.getContext();
    if (context == null || data == null) {
      return;
    }
    DbSportSession session;
    List<DbSportPoint> points = new ArrayList<>();
    try {
      JSONObject json = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
      session = json == null ? null : json.toJavaObject(DbSportSession.class);
      JSONArray array = json == null ? null : json.getJSONArray("points");
      if (array != null) {
        points = array.toJavaList(DbSportPoint.class);
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "bad sport session on " + path, e);
      return;
    }
    if (session == null || TextUtils.isEmpty(session.sportId)) {
      Log.w(TAG, "no sport session on " + path);
      return;
    }
    if (session.accountId == null) {
      session.accountId = AccountManager.getInstance(context).getAccountId();
    }
    save(SportDatabase.getInstance(context).getSession(), session, points);
  }

  private void save(DaoSession daoSession, DbSportSession session, List<DbSportPoint> points) {
    DbSportSessionDao sessionDao = daoSession.getDbSportSessionDao();
    DbSportPointDao pointDao = daoSession.getDbSportPointDao();
    SQLiteDatabase db = daoSession.getDatabase();
    db.beginTransaction();
    try {
      List<Object> stored = sessionDao.queryBuilder()
          .where(DbSportSessionDao$Properties.sportId.eq(session.sportId)).list();
      if (stored.isEmpty()) {
        session.sessionId = null;
        sessionDao.insert(session);
      } else {
        // A session deleted on the phone stays deleted when the watch sends it again.
        DbSportSession old = (DbSportSession) stored.get(0);
        session.sessionId = old.sessionId;
        session.isDeleted |= old.isDeleted;
        sessionDao.update(session);
      }
      pointDao.queryBuilder().where(DbSportPointDao$Properties.sportId.eq(session.sportId))
          .buildDelete().executeDeleteWithoutDetachingEntities();
      for (DbSportPoint point : points) {
        point.pointId = null;
        point.sportId = session.sportId;
        pointDao.insert(point);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }
}
