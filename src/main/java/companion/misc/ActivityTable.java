/*
 * Maps ActivityRecord objects to the `health_motion_event` SQLite table for the TableAdapter base.
 * It supplies the table's SQL text, binds record fields to statement placeholders, fills records
 * from cursor rows and builds the `_id` condition used for deletes. The property list, SQL
 * strings, binders and loadFromCursor all share one column order: steps, flag, time, motion_type,
 * distance, health_time. A column that is added or moved must therefore be changed in all of them
 * together.
 */
package companion.misc;

public final class ActivityTable extends TableAdapter<ActivityRecord> {
    /**
     * Column descriptors for the query builder; `_id` is the SQL name behind the record's id
     * field.
     */
    public static final TypedProperty<Integer> ID = new TypedProperty<Integer>(ActivityRecord.class, "_id");
    public static final TypedProperty<Integer> STEPS = new TypedProperty<Integer>(ActivityRecord.class, "steps");
    public static final TypedProperty<Integer> FLAG = new TypedProperty<Integer>(ActivityRecord.class, "flag");
    public static final TypedProperty<Integer> TIME = new TypedProperty<Integer>(ActivityRecord.class, "time");
    public static final TypedProperty<Integer> MOTION_TYPE = new TypedProperty<Integer>(ActivityRecord.class, "motion_type");
    public static final TypedProperty<Integer> DISTANCE = new TypedProperty<Integer>(ActivityRecord.class, "distance");
    public static final TypedProperty<Integer> HEALTH_TIME = new TypedProperty<Integer>(ActivityRecord.class, "health_time");
    /**
     * Lists the columns in the same order as the CREATE TABLE and insert statements.
     */
    public static final ColumnProperty[] ALL_PROPERTIES = {ID, STEPS, FLAG, TIME, MOTION_TYPE, DISTANCE, HEALTH_TIME};

    @Override
    public final Class<ActivityRecord> getModelClass() {
        return ActivityRecord.class;
    }

    @Override
    public final String getTableName() {
        // Returned already backquoted so it can be placed into SQL text as is.
        return "`health_motion_event`";
    }

    @Override
    public final ActivityRecord newInstance() {
        return new ActivityRecord();
    }

    @Override
    public final void assignRecordId(ActivityRecord record, Number number) {
        // Copies the row id the database reports after an insert back onto the record; intValue
        // truncates an id beyond the int range.
        record.id = number.intValue();
    }

    /**
     * Binds the insert without `_id`, so AUTOINCREMENT assigns it. The offsets 1..6 must follow
     * the column order in getInsertWithoutIdSql(). The caller's start shifts all placeholders.
     */
    @Override
    public final void bindAllAt(StatementBinder statementBinder, ActivityRecord record, int start) {
        // With start 0, steps go to placeholder 1 and healthTime to placeholder 6.
        statementBinder.bindInteger(start + 1, record.steps);
        statementBinder.bindInteger(start + 2, record.flag);
        statementBinder.bindInteger(start + 3, record.time);
        statementBinder.bindInteger(start + 4, record.motionType);
        statementBinder.bindInteger(start + 5, record.distance);
        statementBinder.bindInteger(start + 6, record.healthTime);
    }

    /**
     * Binds the update in getUpdateSql(). Slots 1..7 are the SET values in column order and slot 8 is the
     * WHERE `_id`, so the id is bound twice.
     */
    @Override
    public final void bindAll(StatementBinder statementBinder, ActivityRecord record) {
        // Binding the id into the SET list writes the same value back, so the row keeps its key.
        statementBinder.bindInteger(1, record.id);
        statementBinder.bindInteger(2, record.steps);
        statementBinder.bindInteger(3, record.flag);
        statementBinder.bindInteger(4, record.time);
        statementBinder.bindInteger(5, record.motionType);
        statementBinder.bindInteger(6, record.distance);
        statementBinder.bindInteger(7, record.healthTime);
        statementBinder.bindInteger(8, record.id);
    }

    @Override
    public final String getInsertWithoutIdSql() {
        return "INSERT INTO `health_motion_event`(`steps`,`flag`,`time`,`motion_type`,`distance`,`health_time`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String getInsertSql() {
        // Same column order as the id-less insert with `_id` in front, seven placeholders in all.
        return "INSERT INTO `health_motion_event`(`_id`,`steps`,`flag`,`time`,`motion_type`,`distance`,`health_time`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateSql() {
        return "UPDATE `health_motion_event` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`motion_type`=?,`distance`=?,`health_time`=? WHERE `_id`=?";
    }

    @Override
    public final String getCreateTableSql() {
        // IF NOT EXISTS lets this run on every open, but it does not alter a table that already
        // exists with other columns. AUTOINCREMENT ids start at 1, so a record whose id is still 0
        // was never stored.
        return "CREATE TABLE IF NOT EXISTS `health_motion_event`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `motion_type` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `health_time` INTEGER NOT NULL)";
    }

    @Override
    public final void loadFromCursor(CursorReader cursorReader, ActivityRecord record) {
        // `_id` and steps are read with getInt; the other columns use getIntOrDefault with 0 as
        // the fallback.
        record.id = cursorReader.getInt("_id");
        record.steps = cursorReader.getInt("steps");
        record.flag = cursorReader.getIntOrDefault("flag", 0);
        record.time = cursorReader.getIntOrDefault("time", 0);
        record.motionType = cursorReader.getIntOrDefault("motion_type", 0);
        record.distance = cursorReader.getIntOrDefault("distance", 0);
        record.healthTime = cursorReader.getIntOrDefault("health_time", 0);
    }


    @Override
    public final boolean deleteModel(ActivityRecord record, SqlDatabase databaseWrapper) {
        // A record with id 0 or less returns false at once without issuing a DELETE; otherwise the
        // result of the delete by primary key is returned.
        return record.id > 0 && SqlBuilder.delete().from(ActivityRecord.class).where(new SqlCondition[]{getPrimaryCondition(record)}).executeDelete(databaseWrapper);
    }

    @Override
    public final ConditionClause getPrimaryCondition(ActivityRecord record) {
        // Matches exactly one row, the one whose `_id` equals the record's id.
        ConditionClause conditionGroup = ConditionClause.create();
        conditionGroup.add(ID.eq(record.id));
        return conditionGroup;
    }

    public ActivityTable(DatabaseInfo holder) {
        super(holder);
    }
}
