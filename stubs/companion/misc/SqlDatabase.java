/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

/**
 * An open database (DBFlow's DatabaseWrapper).
 */
public class SqlDatabase {
    private final SQLiteDatabase database;

    public SqlDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void executeSql(String sql) {
        database.execSQL(sql);
    }

    Cursor query(String sql, Object[] args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        return database.rawQuery(sql, values);
    }

    SQLiteStatement compile(String sql, Object[] args) {
        SQLiteStatement statement = database.compileStatement(sql);
        StatementBinder binder = new StatementBinder(statement);
        for (int i = 0; i < args.length; i++) {
            binder.bind(i + 1, args[i]);
        }
        return statement;
    }

    void beginTransaction() {
        database.beginTransaction();
    }

    void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    void endTransaction() {
        database.endTransaction();
    }
}
