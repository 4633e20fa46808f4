/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

/**
 * Empties whole tables (DBFlow's Delete.tables).
 */
public final class TableRegistry {
    private TableRegistry() {
    }

    public static void clearTables(Class<?>... models) {
        for (Class<?> model : models) {
            SqlBuilder.deleteFrom(model).execute(SqlBuilder.table(model).getDatabase().getWritableDatabase());
        }
    }
}
