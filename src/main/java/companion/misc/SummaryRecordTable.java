/*
 * Maps SummaryRecord objects to the health_recorder table. The generic overrides cast the model
 * and hand it to typed helpers that bind statement values, read cursor rows, build the _id
 * condition and delete. The slot order in bindValuesAt and bindValues must follow the column order
 * of the insert and update SQL. Adding a column therefore means changing the column list, both
 * binders, all four SQL strings and readFromCursor together.
 */
package companion.misc;

public final class SummaryRecordTable extends TableAdapter {
    /**
     * _id is the autoincrement key that updates and deletes match on.
     */
    public static final TypedProperty<Integer> idColumn = new TypedProperty<>(SummaryRecord.class, "_id");

    public static final TypedProperty<Integer> stepsColumn = new TypedProperty<>(SummaryRecord.class, "steps");

    public static final TypedProperty<Integer> flagColumn = new TypedProperty<>(SummaryRecord.class, "flag");

    public static final TypedProperty<Integer> timeColumn = new TypedProperty<>(SummaryRecord.class, "time");

    public static final TypedProperty<Integer> distanceColumn = new TypedProperty<>(SummaryRecord.class, "distance");

    public static final TypedProperty<Integer> calorieColumn = new TypedProperty<>(SummaryRecord.class, "calorie");

    /**
     * All six columns in table order, with the key first.
     */
    public static final ColumnProperty[] columns = {idColumn, stepsColumn, flagColumn, timeColumn, distanceColumn, calorieColumn};

    @Override
    public ConditionClause getPrimaryCondition(Object model) {
        return buildPrimaryKeyCondition((SummaryRecord) model);
    }

    @Override
    public void assignRecordId(Object model, Number id) {
        setRecordId((SummaryRecord) model, id);
    }

    @Override
    public void bindAll(StatementBinder binder, Object model) {
        bindValues(binder, (SummaryRecord) model);
    }

    @Override
    public void bindAllAt(StatementBinder binder, Object model, int startBindIndex) {
        bindValuesAt(binder, (SummaryRecord) model, startBindIndex);
    }

    @Override
    public void loadFromCursor(CursorReader reader, Object model) {
        readFromCursor(reader, (SummaryRecord) model);
    }

    @Override
    public boolean deleteModel(Object model, SqlDatabase database) {
        return deleteRecord((SummaryRecord) model, database);
    }

    @Override
    public Object newInstance() {
        return newRecord();
    }

    @Override
    public final Class<SummaryRecord> getModelClass() {
        return SummaryRecord.class;
    }

    @Override
    public final String getTableName() {
        return "`health_recorder`";
    }

    public final SummaryRecord newRecord() {
        return new SummaryRecord();
    }

    /**
     * Stores the given key after narrowing it with intValue.
     */
    public final void setRecordId(SummaryRecord model, Number id) {
        model.recordId = id.intValue();
    }

    /**
     * Fills the five slots of getInsertWithoutIdSql, offset by startBindIndex. With an offset of
     * 0, steps goes to slot 1 and calorie to slot 5.
     */
    public final void bindValuesAt(StatementBinder binder, SummaryRecord model, int startBindIndex) {
        binder.bindInteger(startBindIndex + 1, model.steps);
        binder.bindInteger(startBindIndex + 2, model.flag);
        binder.bindInteger(startBindIndex + 3, model.time);
        binder.bindInteger(startBindIndex + 4, model.distance);
        binder.bindInteger(startBindIndex + 5, model.calorie);
    }

    /**
     * Fills the seven slots of getUpdateSql. The id is bound in slot 1 for SET _id and again in
     * slot 7 for the WHERE clause.
     */
    public final void bindValues(StatementBinder binder, SummaryRecord model) {
        binder.bindInteger(1, model.recordId);
        binder.bindInteger(2, model.steps);
        binder.bindInteger(3, model.flag);
        binder.bindInteger(4, model.time);
        binder.bindInteger(5, model.distance);
        binder.bindInteger(6, model.calorie);
        binder.bindInteger(7, model.recordId);
    }

    @Override
    final public String getInsertWithoutIdSql() {
        return "INSERT INTO `health_recorder`(`steps`,`flag`,`time`,`distance`,`calorie`) VALUES (?,?,?,?,?)";
    }

    @Override
    final public String getInsertSql() {
        return "INSERT INTO `health_recorder`(`_id`,`steps`,`flag`,`time`,`distance`,`calorie`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    final public String getUpdateSql() {
        return "UPDATE `health_recorder` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`distance`=?,`calorie`=? WHERE `_id`=?";
    }

    @Override
    final public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS `health_recorder`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `calorie` INTEGER NOT NULL)";
    }

    /**
     * flag, time, distance and calorie fall back to 0 when the cursor holds no value; _id and
     * steps are read directly.
     */
    public final void readFromCursor(CursorReader reader, SummaryRecord model) {
        model.recordId = reader.getInt("_id");
        model.steps = reader.getInt("steps");
        model.flag = reader.getIntOrDefault("flag", 0);
        model.time = reader.getIntOrDefault("time", 0);
        model.distance = reader.getIntOrDefault("distance", 0);
        model.calorie = reader.getIntOrDefault("calorie", 0);
    }

    /**
     * A record never saved has recordId 0, so the method returns false without issuing a delete.
     */
    public final boolean deleteRecord(SummaryRecord model, SqlDatabase database) {
        return model.recordId > 0 && SqlBuilder.delete().from(SummaryRecord.class)
                .where(new SqlCondition[]{buildPrimaryKeyCondition(model)}).executeDelete(database);
    }

    /**
     * The condition matches on _id alone.
     */
    public final ConditionClause buildPrimaryKeyCondition(SummaryRecord model) {
        ConditionClause clause = ConditionClause.create();

        clause.add(idColumn.eq(model.recordId));

        return clause;
    }

    public SummaryRecordTable(DatabaseInfo holder) {
        super(holder);
    }
}
