/*
 * Maps SectionRecord objects to the health_result table. The generic overrides cast the model and
 * hand it to typed helpers that bind statement values, read cursor rows, build the _id condition
 * and delete. The slot order in bindValuesAt and bindValues must match the column order in the
 * insert and update SQL. Adding a column therefore means changing the column list, both binders,
 * all four SQL strings and readFromCursor together.
 */
package companion.misc;

public final class SectionRecordTable extends TableAdapter {
    /**
     * _id is the autoincrement key that updates and deletes match on.
     */
    public static final TypedProperty<Integer> idColumn = new TypedProperty<>(SectionRecord.class, "_id");

    public static final TypedProperty<Integer> stepsColumn = new TypedProperty<>(SectionRecord.class, "steps");

    public static final TypedProperty<Integer> flagColumn = new TypedProperty<>(SectionRecord.class, "flag");

    public static final TypedProperty<Integer> timeColumn = new TypedProperty<>(SectionRecord.class, "time");

    /**
     * Backs the healthTime field, which SectionRecord fills from HealthSection.exercise.
     */
    public static final TypedProperty<Integer> healthTimeColumn = new TypedProperty<>(SectionRecord.class, "health_time");

    /**
     * All five columns in table order, with the key first.
     */
    public static final ColumnProperty[] columns = {idColumn, stepsColumn, flagColumn, timeColumn, healthTimeColumn};

    @Override
    public ConditionClause getPrimaryCondition(Object model) {
        return buildPrimaryKeyCondition((SectionRecord) model);
    }

    @Override
    public void assignRecordId(Object model, Number id) {
        setRecordId((SectionRecord) model, id);
    }

    @Override
    public void bindAll(StatementBinder binder, Object model) {
        bindValues(binder, (SectionRecord) model);
    }

    @Override
    public void bindAllAt(StatementBinder binder, Object model, int startBindIndex) {
        bindValuesAt(binder, (SectionRecord) model, startBindIndex);
    }

    @Override
    public void loadFromCursor(CursorReader reader, Object model) {
        readFromCursor(reader, (SectionRecord) model);
    }

    @Override
    public boolean deleteModel(Object model, SqlDatabase database) {
        return deleteRecord((SectionRecord) model, database);
    }

    @Override
    public Object newInstance() {
        return newRecord();
    }

    @Override
    public final Class<SectionRecord> getModelClass() {
        return SectionRecord.class;
    }

    @Override
    public final String getTableName() {
        return "`health_result`";
    }

    public final SectionRecord newRecord() {
        return new SectionRecord();
    }

    /**
     * Stores the given key after narrowing it with intValue.
     */
    public final void setRecordId(SectionRecord model, Number id) {
        model.recordId = id.intValue();
    }

    /**
     * Fills the four slots of getInsertWithoutIdSql, offset by startBindIndex. With an offset of
     * 0, steps goes to slot 1 and health_time to slot 4.
     */
    public final void bindValuesAt(StatementBinder binder, SectionRecord model, int startBindIndex) {
        binder.bindInteger(startBindIndex + 1, model.steps);
        binder.bindInteger(startBindIndex + 2, model.flag);
        binder.bindInteger(startBindIndex + 3, model.time);
        binder.bindInteger(startBindIndex + 4, model.healthTime);
    }

    /**
     * Fills the six slots of getUpdateSql. The id is bound in slot 1 for SET _id and again in slot
     * 6 for the WHERE clause.
     */
    public final void bindValues(StatementBinder binder, SectionRecord model) {
        binder.bindInteger(1, model.recordId);
        binder.bindInteger(2, model.steps);
        binder.bindInteger(3, model.flag);
        binder.bindInteger(4, model.time);
        binder.bindInteger(5, model.healthTime);
        binder.bindInteger(6, model.recordId);
    }

    @Override
    final public String getInsertWithoutIdSql() {
        return "INSERT INTO `health_result`(`steps`,`flag`,`time`,`health_time`) VALUES (?,?,?,?)";
    }

    @Override
    final public String getInsertSql() {
        return "INSERT INTO `health_result`(`_id`,`steps`,`flag`,`time`,`health_time`) VALUES (?,?,?,?,?)";
    }

    @Override
    final public String getUpdateSql() {
        return "UPDATE `health_result` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`health_time`=? WHERE `_id`=?";
    }

    @Override
    final public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS `health_result`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `health_time` INTEGER NOT NULL)";
    }

    /**
     * flag, time and health_time fall back to 0 when the cursor holds no value; _id and steps are
     * read directly.
     */
    public final void readFromCursor(CursorReader reader, SectionRecord model) {
        model.recordId = reader.getInt("_id");
        model.steps = reader.getInt("steps");
        model.flag = reader.getIntOrDefault("flag", 0);
        model.time = reader.getIntOrDefault("time", 0);
        model.healthTime = reader.getIntOrDefault("health_time", 0);
    }

    /**
     * A record never saved has recordId 0, so the method returns false without issuing a delete.
     */
    public final boolean deleteRecord(SectionRecord model, SqlDatabase database) {
        return model.recordId > 0 && SqlBuilder.delete().from(SectionRecord.class)
                .where(new SqlCondition[]{buildPrimaryKeyCondition(model)}).executeDelete(database);
    }

    /**
     * The condition matches on _id alone.
     */
    public final ConditionClause buildPrimaryKeyCondition(SectionRecord model) {
        ConditionClause clause = ConditionClause.create();

        clause.add(idColumn.eq(model.recordId));

        return clause;
    }

    public SectionRecordTable(DatabaseInfo holder) {
        super(holder);
    }
}
