package mms;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * greenDAO's AbstractDao with untyped hooks that the DAO files override: getEntityKey = getKey,
 * updateEntityKey = updateKeyAfterInsert, bindEntity = bindValues, readEntityKey = readKey,
 * readNewEntity = readEntity. greenDAO's own members forward to them.
 */
public abstract class BaseDao extends AbstractDao<Object, Object> {

    public BaseDao(DaoConfig config, DaoSession session) {
        super(config, session);
    }

    public abstract Object getEntityKey(Object entity);

    protected abstract Object updateEntityKey(Object entity, long rowId);

    protected abstract void bindEntity(SQLiteStatement stmt, Object entity);

    public abstract Object readEntityKey(Cursor cursor, int offset);

    public abstract Object readNewEntity(Cursor cursor, int offset);

    @Override
    protected Object getKey(Object entity) {
        return getEntityKey(entity);
    }

    @Override
    protected Object updateKeyAfterInsert(Object entity, long rowId) {
        return updateEntityKey(entity, rowId);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Object entity) {
        bindEntity(stmt, entity);
    }

    @Override
    protected Object readKey(Cursor cursor, int offset) {
        return readEntityKey(cursor, offset);
    }

    @Override
    protected Object readEntity(Cursor cursor, int offset) {
        return readNewEntity(cursor, offset);
    }

    /**
     * Reads the row into a fresh entity and copies its instance fields into the given one.
     */
    @Override
    protected void readEntity(Cursor cursor, Object entity, int offset) {
        Object read = readNewEntity(cursor, offset);
        for (Class<?> type = read.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(entity, field.get(read));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot refresh " + field, e);
                }
            }
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
