/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

/**
 * One step of a database upgrade (DBFlow's BaseMigration), run inside the upgrade's transaction.
 */
public abstract class SchemaMigration {
    public abstract void migrate(SqlDatabase database);
}
