/*
 * Stand-in for DBFlow (com.raizlabs.android.dbflow, not served on Maven Central): part of a small
 * working replacement over android.database.sqlite, under the names the table files use.
 */
package companion.misc;

/**
 * A column of a table (DBFlow's IProperty). It renders unqualified, so a column of one table can
 * stand in a query of another table that has a column of that name.
 */
public class ColumnProperty {
    private final NameAlias alias;

    public ColumnProperty(Class<?> table, String name) {
        this.alias = new NameAlias(name);
    }

    public NameAlias nameAlias() {
        return alias;
    }

    String render() {
        return '`' + alias.name() + '`';
    }

    public static class NameAlias {
        private final String name;

        NameAlias(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }
}
