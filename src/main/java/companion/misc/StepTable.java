/*
 * Maps StepRecord2 objects to the `steps` SQLite table for the TableAdapter base. It provides the
 * table name, the insert, update and create SQL, placeholder binding, cursor loading and the `_id`
 * condition for deletes. Every SQL string, both binders and ALL_PROPERTIES follow one column
 * order: steps, flag, time, record_time, distance, account, duration. Changing a column means
 * changing all of them together. account is the only text column and, apart from the key, the only
 * one the schema lets be null.
 */
package companion.misc;

public final class StepTable extends TableAdapter<StepRecord2> {
    /**
     * Column descriptors for the query builder; `_id` is the SQL name behind the record's id
     * field.
     */
    public static final TypedProperty<Integer> idColumn = new TypedProperty<Integer>(StepRecord2.class, "_id");
    public static final TypedProperty<Integer> stepsColumn = new TypedProperty<Integer>(StepRecord2.class, "steps");
    public static final TypedProperty<Integer> flagColumn = new TypedProperty<Integer>(StepRecord2.class, "flag");
    public static final TypedProperty<Integer> timeColumn = new TypedProperty<Integer>(StepRecord2.class, "time");
    public static final TypedProperty<Integer> recordTimeColumn = new TypedProperty<Integer>(StepRecord2.class, "record_time");
    public static final TypedProperty<Integer> distanceColumn = new TypedProperty<Integer>(StepRecord2.class, "distance");
    public static final TypedProperty<String> accountColumn = new TypedProperty<String>(StepRecord2.class, "account");
    public static final TypedProperty<Integer> durationColumn = new TypedProperty<Integer>(StepRecord2.class, "duration");

    /**
     * Same order as the columns in the CREATE TABLE and insert statements.
     */
    public static final ColumnProperty[] ALL_PROPERTIES = {idColumn, stepsColumn, flagColumn, timeColumn, recordTimeColumn, distanceColumn, accountColumn, durationColumn};

    @Override
    public final Class<StepRecord2> getModelClass() {
        return StepRecord2.class;
    }

    @Override
    public final String getTableName() {
        // Returned already backquoted for direct use in SQL text.
        return "`steps`";
    }

    @Override
    public final StepRecord2 newInstance() {
        return new StepRecord2();
    }

    @Override
    public final void assignRecordId(StepRecord2 record, Number number) {
        // Stores the row id the database reports after an insert; intValue truncates an id beyond
        // the int range.
        record.id = number.intValue();
    }

    /**
     * Binds the insert without `_id`, so AUTOINCREMENT assigns it. The offsets 1..7 must follow
     * getInsertWithoutIdSql(). Account goes through the string binder and may be null.
     */
    @Override
    public final void bindAllAt(StatementBinder statementBinder, StepRecord2 record, int start) {
        // With start 0, steps go to placeholder 1, account to 6 and duration to 7.
        statementBinder.bindInteger(start + 1, record.steps);
        statementBinder.bindInteger(start + 2, record.flag);
        statementBinder.bindInteger(start + 3, record.time);
        statementBinder.bindInteger(start + 4, record.recordTime);
        statementBinder.bindInteger(start + 5, record.distance);
        statementBinder.bindString(start + 6, record.account);
        statementBinder.bindInteger(start + 7, record.duration);
    }

    /**
     * Binds the update in getUpdateSql(). Slots 1..8 are the SET values and slot 9 is the WHERE `_id`, so the
     * id appears twice.
     */
    @Override
    public final void bindAll(StatementBinder statementBinder, StepRecord2 record) {
        // Binding the id into the SET list writes the same value back, so the row keeps its key.
        statementBinder.bindInteger(1, record.id);
        statementBinder.bindInteger(2, record.steps);
        statementBinder.bindInteger(3, record.flag);
        statementBinder.bindInteger(4, record.time);
        statementBinder.bindInteger(5, record.recordTime);
        statementBinder.bindInteger(6, record.distance);
        statementBinder.bindString(7, record.account);
        statementBinder.bindInteger(8, record.duration);
        statementBinder.bindInteger(9, record.id);
    }

    @Override
    public final String getInsertWithoutIdSql() {
        return "INSERT INTO `steps`(`steps`,`flag`,`time`,`record_time`,`distance`,`account`,`duration`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getInsertSql() {
        // Same order as the id-less insert with `_id` in front, eight placeholders in all.
        return "INSERT INTO `steps`(`_id`,`steps`,`flag`,`time`,`record_time`,`distance`,`account`,`duration`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateSql() {
        return "UPDATE `steps` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`record_time`=?,`distance`=?,`account`=?,`duration`=? WHERE `_id`=?";
    }

    @Override
    public final String getCreateTableSql() {
        // IF NOT EXISTS lets this run on every open without altering an existing table.
        // AUTOINCREMENT ids start at 1, so an id of 0 marks a record that was never stored.
        return "CREATE TABLE IF NOT EXISTS `steps`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `record_time` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `account` TEXT, `duration` INTEGER NOT NULL)";
    }

    @Override
    public final void loadFromCursor(CursorReader cursorReader, StepRecord2 record) {
        // `_id` and steps are read with getInt, account with getString, and the other integer
        // columns with getIntOrDefault falling back to 0.
        record.id = cursorReader.getInt("_id");
        record.steps = cursorReader.getInt("steps");
        record.flag = cursorReader.getIntOrDefault("flag", 0);
        record.time = cursorReader.getIntOrDefault("time", 0);
        record.recordTime = cursorReader.getIntOrDefault("record_time", 0);
        record.distance = cursorReader.getIntOrDefault("distance", 0);
        record.account = cursorReader.getString("account");
        record.duration = cursorReader.getIntOrDefault("duration", 0);
    }

    @Override
    public final boolean deleteModel(StepRecord2 record, SqlDatabase databaseWrapper) {
        // A record with id 0 or less returns false at once without issuing a DELETE; otherwise the
        // result of the delete by primary key is returned.
        return record.id > 0 && SqlBuilder.delete().from(StepRecord2.class).where(new SqlCondition[]{getPrimaryCondition(record)}).executeDelete(databaseWrapper);
    }

    @Override
    public final ConditionClause getPrimaryCondition(StepRecord2 record) {
        // Matches the single row whose `_id` equals the record's id.
        ConditionClause conditionGroup = ConditionClause.create();
        conditionGroup.add(idColumn.eq(record.id));
        return conditionGroup;
    }

    public StepTable(DatabaseInfo holder) {
        super(holder);
    }
}
