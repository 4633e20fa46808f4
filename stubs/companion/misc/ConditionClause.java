/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by AND (DBFlow's OperatorGroup).
 */
public class ConditionClause extends SqlCondition {
    private final List<SqlCondition> conditions = new ArrayList<>();

    public static ConditionClause create() {
        return new ConditionClause();
    }

    public ConditionClause add(SqlCondition condition) {
        conditions.add(condition);
        return this;
    }

    boolean isEmpty() {
        return conditions.isEmpty();
    }

    @Override
    void appendTo(StringBuilder sql, List<Object> args) {
        sql.append('(');
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            conditions.get(i).appendTo(sql, args);
        }
        sql.append(')');
    }
}
