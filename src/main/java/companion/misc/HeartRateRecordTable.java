/*
 * Maps HeartRateRecord2 objects to the heart_rate table for the database layer. The generic
 * overrides cast the model and hand it to typed helpers that bind statement values, read cursor
 * rows, build the _id condition and delete. The binding order in the helpers must match the column
 * order of the SQL strings below. A column change therefore has to touch the column list, both
 * binders, the SQL strings and readFromCursor together.
 */
package companion.misc;

public final class HeartRateRecordTable extends TableAdapter {
    /**
     * _id is the autoincrement key, and every update and delete is matched on it.
     */
    public static final TypedProperty<Integer> idColumn = new TypedProperty<>(HeartRateRecord2.class, "_id");

    public static final TypedProperty<Integer> heartRateColumn = new TypedProperty<>(HeartRateRecord2.class, "heart_rate");

    public static final TypedProperty<Integer> flagColumn = new TypedProperty<>(HeartRateRecord2.class, "flag");

    public static final TypedProperty<Integer> timeColumn = new TypedProperty<>(HeartRateRecord2.class, "time");

    public static final TypedProperty<String> accountColumn = new TypedProperty<>(HeartRateRecord2.class, "account");

    /**
     * All five columns in table order, with the key first.
     */
    public static final ColumnProperty[] columns = {idColumn, heartRateColumn, flagColumn, timeColumn, accountColumn};

    @Override
    public ConditionClause getPrimaryCondition(Object model) {
        return buildPrimaryKeyCondition((HeartRateRecord2) model);
    }

    @Override
    public void assignRecordId(Object model, Number id) {
        setRecordId((HeartRateRecord2) model, id);
    }

    @Override
    public void bindAll(StatementBinder binder, Object model) {
        bindValues(binder, (HeartRateRecord2) model);
    }

    @Override
    public void bindAllAt(StatementBinder binder, Object model, int startBindIndex) {
        bindValuesAt(binder, (HeartRateRecord2) model, startBindIndex);
    }

    @Override
    public void loadFromCursor(CursorReader reader, Object model) {
        readFromCursor(reader, (HeartRateRecord2) model);
    }

    @Override
    public boolean deleteModel(Object model, SqlDatabase database) {
        return deleteRecord((HeartRateRecord2) model, database);
    }

    @Override
    public Object newInstance() {
        return newRecord();
    }

    @Override
    public final Class<HeartRateRecord2> getModelClass() {
        return HeartRateRecord2.class;
    }

    @Override
    public final String getTableName() {
        return "`heart_rate`";
    }

    public final HeartRateRecord2 newRecord() {
        return new HeartRateRecord2();
    }

    /**
     * Stores the given key after narrowing it with intValue.
     */
    public final void setRecordId(HeartRateRecord2 model, Number id) {
        model.recordId = id.intValue();
    }

    /**
     * Fills the four slots of getInsertWithoutIdSql, offset by startBindIndex. With an offset of
     * 0, heart_rate goes to slot 1 and account to slot 4.
     */
    public final void bindValuesAt(StatementBinder binder, HeartRateRecord2 model, int startBindIndex) {
        binder.bindInteger(startBindIndex + 1, model.heartRate);
        binder.bindInteger(startBindIndex + 2, model.flag);
        binder.bindInteger(startBindIndex + 3, model.time);
        binder.bindString(startBindIndex + 4, model.account);
    }

    /**
     * Fills the six slots of getUpdateSql. The id is bound in slot 1 for SET _id and again in slot
     * 6 for the WHERE clause.
     */
    public final void bindValues(StatementBinder binder, HeartRateRecord2 model) {
        binder.bindInteger(1, model.recordId);
        binder.bindInteger(2, model.heartRate);
        binder.bindInteger(3, model.flag);
        binder.bindInteger(4, model.time);
        binder.bindString(5, model.account);
        binder.bindInteger(6, model.recordId);
    }

    @Override
    final public String getInsertWithoutIdSql() {
        return "INSERT INTO `heart_rate`(`heart_rate`,`flag`,`time`,`account`) VALUES (?,?,?,?)";
    }

    @Override
    final public String getInsertSql() {
        return "INSERT INTO `heart_rate`(`_id`,`heart_rate`,`flag`,`time`,`account`) VALUES (?,?,?,?,?)";
    }

    @Override
    final public String getUpdateSql() {
        return "UPDATE `heart_rate` SET `_id`=?,`heart_rate`=?,`flag`=?,`time`=?,`account`=? WHERE `_id`=?";
    }

    @Override
    final public String getCreateTableSql() {
        return "CREATE TABLE IF NOT EXISTS `heart_rate`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `heart_rate` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `account` TEXT)";
    }

    /**
     * flag and time fall back to 0 when the cursor holds no value for them; _id and heart_rate are
     * read directly.
     */
    public final void readFromCursor(CursorReader reader, HeartRateRecord2 model) {
        model.recordId = reader.getInt("_id");
        model.heartRate = reader.getInt("heart_rate");
        model.flag = reader.getIntOrDefault("flag", 0);
        model.time = reader.getIntOrDefault("time", 0);
        model.account = reader.getString("account");
    }

    /**
     * A record never saved has recordId 0, so the method returns false without touching the
     * database.
     */
    public final boolean deleteRecord(HeartRateRecord2 model, SqlDatabase database) {
        return model.recordId > 0 && SqlBuilder.delete().from(HeartRateRecord2.class)
                .where(new SqlCondition[]{buildPrimaryKeyCondition(model)}).executeDelete(database);
    }

    /**
     * The condition matches on _id alone.
     */
    public final ConditionClause buildPrimaryKeyCondition(HeartRateRecord2 model) {
        ConditionClause clause = ConditionClause.create();

        clause.add(idColumn.eq(model.recordId));

        return clause;
    }

    public HeartRateRecordTable(DatabaseInfo holder) {
        super(holder);
    }
}
