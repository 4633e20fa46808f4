package com.raizlabs.android.dbflow.config;

import companion.misc.HealthDatabase;

/**
 * The app's databases, as DBFlow's annotation processor would list them (there is no processor
 * here, so the list is written by hand).
 */
public class GeneratedDatabaseHolder extends DatabaseHolder {
    public GeneratedDatabaseHolder() {
        putDatabase(new HealthDatabase());
    }
}
