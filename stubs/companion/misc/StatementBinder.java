/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.database.sqlite.SQLiteStatement;

/**
 * Binds the values of one compiled statement (DBFlow's DatabaseStatement).
 */
public class StatementBinder {
    private final SQLiteStatement statement;

    StatementBinder(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, long value) {
        statement.bindLong(index, value);
    }

    /**
     * A null value binds NULL.
     */
    public void bindString(int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    void bind(int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else {
            statement.bindString(index, value.toString());
        }
    }
}
