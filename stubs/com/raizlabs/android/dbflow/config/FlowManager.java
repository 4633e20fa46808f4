/*
 * Stand-in for DBFlow's FlowManager (com.raizlabs.android.dbflow, not served on Maven Central),
 * a small working replacement over android.database.sqlite.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import companion.misc.DatabaseInfo;
import companion.misc.TableAdapter;

import java.util.HashMap;
import java.util.Map;

public final class FlowManager {
    /** As in DBFlow, the app's databases are listed by a class of this name. */
    static final String HOLDER = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static final Map<Class<?>, DatabaseInfo> databases = new HashMap<>();
    private static final Map<Class<?>, TableAdapter<?>> tables = new HashMap<>();

    private FlowManager() {
    }

    /**
     * Loads the app's database definitions and opens them on this context; a database file is
     * created or upgraded on its first use. A second call closes the databases of the first.
     */
    public static synchronized void init(Context context) {
        for (DatabaseInfo database : databases.values()) {
            database.close();
        }
        databases.clear();
        tables.clear();
        DatabaseHolder holder;
        try {
            holder = (DatabaseHolder) Class.forName(HOLDER).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No database holder " + HOLDER, e);
        }
        for (DatabaseInfo database : holder.getDatabases()) {
            database.open(context.getApplicationContext());
            databases.put(database.getAssociatedDatabaseClassFile(), database);
            for (TableAdapter<?> table : database.getTables()) {
                tables.put(table.getModelClass(), table);
            }
        }
    }

    /**
     * The database keyed by the given class.
     */
    public static synchronized DatabaseInfo getDatabase(Class<?> databaseClass) {
        DatabaseInfo database = databases.get(databaseClass);
        if (database == null) {
            throw new IllegalStateException("No database for " + databaseClass.getName() + ": call FlowManager.init first");
        }
        return database;
    }

    /**
     * The adapter of a model class, whose newInstance() makes a model.
     */
    public static <T> TableAdapter<T> getInstanceAdapter(Class<T> modelClass) {
        return getModelAdapter(modelClass);
    }

    /**
     * The table adapter of a model class.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> TableAdapter<T> getModelAdapter(Class<T> modelClass) {
        TableAdapter<T> table = (TableAdapter<T>) tables.get(modelClass);
        if (table == null) {
            throw new IllegalStateException("No table for " + modelClass.getName() + ": call FlowManager.init first");
        }
        return table;
    }
}
