/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.database.sqlite.SQLiteStatement;

/**
 * Maps one model class to one table (DBFlow's ModelAdapter); the subclass gives the SQL and the
 * bindings, this class saves.
 */
public abstract class TableAdapter<T> {
    private final DatabaseInfo database;

    public TableAdapter(DatabaseInfo database) {
        this.database = database;
    }

    public abstract Class<T> getModelClass();

    public abstract String getTableName();

    public abstract T newInstance();

    public abstract void assignRecordId(T model, Number id);

    public abstract void bindAllAt(StatementBinder binder, T model, int start);

    public abstract void bindAll(StatementBinder binder, T model);

    public abstract String getInsertWithoutIdSql();

    public abstract String getInsertSql();

    public abstract String getUpdateSql();

    public abstract String getCreateTableSql();

    public abstract void loadFromCursor(CursorReader reader, T model);

    public abstract boolean deleteModel(T model, SqlDatabase database);

    public abstract ConditionClause getPrimaryCondition(T model);

    DatabaseInfo getDatabase() {
        return database;
    }

    /**
     * Updates the row the model's primary key names, or inserts the model when there is none and
     * gives it the new row id.
     */
    public void save(T model) {
        SqlDatabase db = database.getWritableDatabase();
        boolean exists = SqlBuilder.select().from(getModelClass())
                .where(getPrimaryCondition(model)).countOn(db) > 0;
        SQLiteStatement statement = db.compile(exists ? getUpdateSql() : getInsertWithoutIdSql(), new Object[0]);
        try {
            StatementBinder binder = new StatementBinder(statement);
            if (exists) {
                bindAll(binder, model);
                statement.executeUpdateDelete();
            } else {
                bindAllAt(binder, model, 0);
                assignRecordId(model, statement.executeInsert());
            }
        } finally {
            statement.close();
        }
    }
}
