/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

/**
 * Work that DatabaseInfo.executeTransaction runs in one transaction (DBFlow's ITransaction).
 */
public interface Transaction {
    void execute(SqlDatabase database);
}
