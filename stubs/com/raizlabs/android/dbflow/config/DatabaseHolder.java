/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): the holder of
 * the app's database definitions, which DBFlow's annotation processor would generate as
 * GeneratedDatabaseHolder.
 */
package com.raizlabs.android.dbflow.config;

import companion.misc.DatabaseInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseHolder {
    private final List<DatabaseInfo> databases = new ArrayList<>();

    protected void putDatabase(DatabaseInfo database) {
        databases.add(database);
    }

    List<DatabaseInfo> getDatabases() {
        return databases;
    }
}
