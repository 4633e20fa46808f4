/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One database (DBFlow's DatabaseDefinition): its name, version, tables and migrations. A new file
 * gets every table; an older one gets the missing tables, then the migrations registered for each
 * version above its own, in version order, in one transaction.
 */
public abstract class DatabaseInfo {
    private final Map<Class<?>, TableAdapter<?>> tables = new LinkedHashMap<>();
    private final TreeMap<Integer, List<SchemaMigration>> migrations = new TreeMap<>();
    private SQLiteOpenHelper helper;

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    /**
     * The class that FlowManager.getDatabase takes as this database's key.
     */
    public abstract Class<?> getAssociatedDatabaseClassFile();

    protected void addTable(TableAdapter<?> table) {
        tables.put(table.getModelClass(), table);
    }

    /**
     * The migration runs on an upgrade from a version below the given one.
     */
    protected void addMigration(int version, SchemaMigration migration) {
        List<SchemaMigration> list = migrations.get(version);
        if (list == null) {
            list = new ArrayList<>();
            migrations.put(version, list);
        }
        list.add(migration);
    }

    public Collection<TableAdapter<?>> getTables() {
        return tables.values();
    }

    public synchronized void open(Context context) {
        helper = new SQLiteOpenHelper(context, getDatabaseName() + ".db", null, getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(new SqlDatabase(db));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                SqlDatabase wrapper = new SqlDatabase(db);
                createTables(wrapper);
                for (List<SchemaMigration> list : migrations.subMap(oldVersion, false, newVersion, true).values()) {
                    for (SchemaMigration migration : list) {
                        migration.migrate(wrapper);
                    }
                }
            }
        };
    }

    public synchronized void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    private void createTables(SqlDatabase db) {
        for (TableAdapter<?> table : tables.values()) {
            db.executeSql(table.getCreateTableSql());
        }
    }

    public synchronized SqlDatabase getWritableDatabase() {
        if (helper == null) {
            throw new IllegalStateException("Database " + getDatabaseName() + " is not open: call FlowManager.init first");
        }
        return new SqlDatabase(helper.getWritableDatabase());
    }

    /**
     * Runs the work in one transaction; it is rolled back when the work throws.
     */
    public void executeTransaction(Transaction transaction) {
        SqlDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            transaction.execute(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
