/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import java.util.Collection;
import java.util.List;

/**
 * A column whose values are of type T (DBFlow's Property), making the conditions on it.
 */
public class TypedProperty<T> extends ColumnProperty {

    public TypedProperty(Class<?> table, String name) {
        super(table, name);
    }

    public SqlCondition eq(T value) {
        return SqlCondition.of(render(), "=", value);
    }

    public SqlCondition notEq(T value) {
        return SqlCondition.of(render(), "!=", value);
    }

    public SqlCondition greaterThan(T value) {
        return SqlCondition.of(render(), ">", value);
    }

    public SqlCondition greaterThanOrEq(T value) {
        return SqlCondition.of(render(), ">=", value);
    }

    public SqlCondition lessThan(T value) {
        return SqlCondition.of(render(), "<", value);
    }

    /**
     * Both ends are included.
     */
    public Between between(final T low) {
        return new Between(low);
    }

    public SqlCondition in(final Collection<T> values) {
        final String column = render();
        return new SqlCondition() {
            @Override
            void appendTo(StringBuilder sql, List<Object> args) {
                sql.append(column).append(" IN (");
                int i = 0;
                for (T value : values) {
                    sql.append(i++ == 0 ? "?" : ",?");
                    args.add(value);
                }
                sql.append(')');
            }
        };
    }

    public class Between {
        private final T low;

        Between(T low) {
            this.low = low;
        }

        public SqlCondition and(final T high) {
            final String column = render();
            return new SqlCondition() {
                @Override
                void appendTo(StringBuilder sql, List<Object> args) {
                    sql.append(column).append(" BETWEEN ? AND ?");
                    args.add(low);
                    args.add(high);
                }
            };
        }
    }
}
