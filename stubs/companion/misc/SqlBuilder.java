/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs SELECT, INSERT and DELETE statements on the tables FlowManager knows (DBFlow's
 * SQLite). Values are always bound as parameters. Without a database argument a statement runs on
 * the database of its table.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    public static Select select(ColumnProperty... columns) {
        return new Select(columns);
    }

    public static <T> Insert insertInto(Class<T> table) {
        return new Insert(table);
    }

    public static <T> DeleteQuery deleteFrom(Class<T> table) {
        return new DeleteQuery(table);
    }

    public static Delete delete() {
        return new Delete();
    }

    static TableAdapter<?> table(Class<?> model) {
        return FlowManager.getModelAdapter(model);
    }

    private static void appendWhere(StringBuilder sql, List<SqlCondition> conditions, List<Object> args) {
        for (int i = 0; i < conditions.size(); i++) {
            sql.append(i == 0 ? " WHERE " : " AND ");
            conditions.get(i).appendTo(sql, args);
        }
    }

    private static List<SqlCondition> asList(SqlCondition[] conditions) {
        List<SqlCondition> list = new ArrayList<>();
        for (SqlCondition condition : conditions) {
            if (!(condition instanceof ConditionClause) || !((ConditionClause) condition).isEmpty()) {
                list.add(condition);
            }
        }
        return list;
    }

    public static final class Select {
        private final ColumnProperty[] columns;

        Select(ColumnProperty[] columns) {
            this.columns = columns;
        }

        public <T> Query<T> from(Class<T> table) {
            return new Query<>(columns, table);
        }
    }

    public static final class Query<T> {
        private final ColumnProperty[] columns;
        private final Class<T> model;
        private final List<SqlCondition> conditions = new ArrayList<>();
        private final List<String> order = new ArrayList<>();

        Query(ColumnProperty[] columns, Class<T> model) {
            this.columns = columns;
            this.model = model;
        }

        public Query<T> where(SqlCondition... conditions) {
            this.conditions.addAll(asList(conditions));
            return this;
        }

        public Query<T> and(SqlCondition condition) {
            return where(condition);
        }

        public Query<T> orderBy(ColumnProperty column, boolean ascending) {
            order.add(column.render() + (ascending ? " ASC" : " DESC"));
            return this;
        }

        private String sql(String what, List<Object> args, boolean single) {
            StringBuilder sql = new StringBuilder("SELECT ").append(what).append(" FROM ").append(table(model).getTableName());
            appendWhere(sql, conditions, args);
            for (int i = 0; i < order.size(); i++) {
                sql.append(i == 0 ? " ORDER BY " : ", ").append(order.get(i));
            }
            if (single) {
                sql.append(" LIMIT 1");
            }
            return sql.toString();
        }

        private String columnList() {
            if (columns.length == 0) {
                return "*";
            }
            StringBuilder list = new StringBuilder();
            for (ColumnProperty column : columns) {
                list.append(list.length() == 0 ? "" : ",").append(column.render());
            }
            return list.toString();
        }

        private SqlDatabase database() {
            return table(model).getDatabase().getWritableDatabase();
        }

        private List<T> load(SqlDatabase db, boolean single) {
            @SuppressWarnings("unchecked")
            TableAdapter<T> adapter = (TableAdapter<T>) table(model);
            List<Object> args = new ArrayList<>();
            Cursor cursor = db.query(sql(columnList(), args, single), args.toArray());
            try {
                List<T> rows = new ArrayList<>(cursor.getCount());
                CursorReader reader = new CursorReader(cursor);
                while (cursor.moveToNext()) {
                    T row = adapter.newInstance();
                    adapter.loadFromCursor(reader, row);
                    rows.add(row);
                }
                return rows;
            } finally {
                cursor.close();
            }
        }

        /**
         * The first row, or null.
         */
        public T querySingle() {
            List<T> rows = load(database(), true);
            return rows.isEmpty() ? null : rows.get(0);
        }

        public List<T> queryList() {
            return load(database(), false);
        }

        public List<T> queryListOn(SqlDatabase db) {
            return load(db, false);
        }

        public long count() {
            return countOn(database());
        }

        long countOn(SqlDatabase db) {
            List<Object> args = new ArrayList<>();
            Cursor cursor = db.query(sql("COUNT(*)", args, false), args.toArray());
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    public static final class Insert {
        private final Class<?> model;
        private ColumnProperty[] columns = new ColumnProperty[0];
        private Object[] values = new Object[0];

        Insert(Class<?> model) {
            this.model = model;
        }

        public Insert columns(ColumnProperty... columns) {
            this.columns = columns;
            return this;
        }

        public Insert values(Object... values) {
            this.values = values;
            return this;
        }

        /**
         * Returns the new row id.
         */
        public long execute(SqlDatabase db) {
            if (columns.length != values.length) {
                throw new IllegalArgumentException(columns.length + " columns but " + values.length + " values");
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table(model).getTableName()).append('(');
            for (int i = 0; i < columns.length; i++) {
                sql.append(i == 0 ? "" : ",").append(columns[i].render());
            }
            sql.append(") VALUES (");
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            SQLiteStatement statement = db.compile(sql.append(')').toString(), values);
            try {
                return statement.executeInsert();
            } finally {
                statement.close();
            }
        }
    }

    public static final class Delete {
        public <T> DeleteQuery from(Class<T> table) {
            return new DeleteQuery(table);
        }
    }

    public static final class DeleteQuery {
        private final Class<?> model;
        private final List<SqlCondition> conditions = new ArrayList<>();

        DeleteQuery(Class<?> model) {
            this.model = model;
        }

        public DeleteQuery where(SqlCondition... conditions) {
            this.conditions.addAll(asList(conditions));
            return this;
        }

        /**
         * Returns the number of rows deleted.
         */
        public int execute(SqlDatabase db) {
            List<Object> args = new ArrayList<>();
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(table(model).getTableName());
            appendWhere(sql, conditions, args);
            SQLiteStatement statement = db.compile(sql.toString(), args.toArray());
            try {
                return statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
        }

        /**
         * True when a row was deleted.
         */
        public boolean executeDelete(SqlDatabase db) {
            return execute(db) > 0;
        }
    }
}
