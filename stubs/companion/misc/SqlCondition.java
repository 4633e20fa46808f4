/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import java.util.List;

/**
 * One part of a WHERE clause (DBFlow's SQLOperator). Values go into the argument list, never into
 * the SQL text.
 */
public abstract class SqlCondition {
    abstract void appendTo(StringBuilder sql, List<Object> args);

    static SqlCondition of(final String column, final String operator, final Object value) {
        return new SqlCondition() {
            @Override
            void appendTo(StringBuilder sql, List<Object> args) {
                sql.append(column).append(operator).append('?');
                args.add(value);
            }
        };
    }
}
