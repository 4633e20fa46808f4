/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.database.Cursor;

/**
 * Reads the columns of the current row by name (DBFlow's FlowCursor).
 */
public class CursorReader {
    private final Cursor cursor;

    CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * The column must exist.
     */
    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * A missing column or a NULL gives the default.
     */
    public int getIntOrDefault(String column, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    /**
     * A missing column or a NULL gives null.
     */
    public String getString(String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
