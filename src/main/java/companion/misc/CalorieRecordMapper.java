/*
 * Maps CalorieRecord objects to the `calorie` SQL table for a generic table layer: it supplies the
 * create, insert and update statements and binds or reads each field by position or column name.
 * The Object-typed overrides cast their argument to CalorieRecord and forward to the typed methods
 * below, so any other type fails with ClassCastException. Row identity is the `_id` column:
 * keyCondition builds the `_id` equality used by getPrimaryCondition and delete, and
 * assignRecordId writes a generated id back through setId. Placeholder order in each SQL string
 * must match the bind order in bindValues and bindValuesAt.
 */
package companion.misc;

public final class CalorieRecordMapper extends TableAdapter {
    /**
     * Typed column handles for the generic query layer; idColumn drives keyCondition, and all five
     * are collected into columns by the static block.
     */
    public static final TypedProperty<Integer> idColumn = new TypedProperty<>(CalorieRecord.class, "_id");
    public static final TypedProperty<Integer> calorieColumn = new TypedProperty<>(CalorieRecord.class, "calorie");
    public static final TypedProperty<Integer> flagColumn = new TypedProperty<>(CalorieRecord.class, "flag");
    public static final TypedProperty<Integer> timeColumn = new TypedProperty<>(CalorieRecord.class, "time");
    public static final TypedProperty<String> accountColumn = new TypedProperty<>(CalorieRecord.class, "account");
    public static final ColumnProperty[] columns;

    public CalorieRecordMapper(DatabaseInfo holder) {
        super(holder);
    }

    @Override
    public ConditionClause getPrimaryCondition(Object o) {
        return keyCondition((CalorieRecord) o);
    }

    @Override
    public void assignRecordId(Object o, Number number) {
        setId((CalorieRecord) o, number);
    }

    @Override
    public void bindAll(StatementBinder binder, Object o) {
        bindValues(binder, (CalorieRecord) o);
    }

    @Override
    public void bindAllAt(StatementBinder binder, Object o, int start) {
        bindValuesAt(binder, (CalorieRecord) o, start);
    }

    @Override
    public void loadFromCursor(CursorReader reader, Object o) {
        readFromCursor(reader, (CalorieRecord) o);
    }

    @Override
    public boolean deleteModel(Object o, SqlDatabase wrapper) {
        return delete((CalorieRecord) o, wrapper);
    }

    @Override
    public Object newInstance() {
        return createRecord();
    }

    @Override
    public final Class<CalorieRecord> getModelClass() {
        return CalorieRecord.class;
    }

    @Override
    public final String getTableName() {
        return "`calorie`";
    }

    public final CalorieRecord createRecord() {
        return new CalorieRecord();
    }

    /**
     * Narrows the given number with intValue, so an id beyond int range is truncated rather than
     * rejected.
     */
    public final void setId(CalorieRecord model, Number value) {
        model.recordId = value.intValue();
    }

    /**
     * Binds four values at start+1 to start+4 for getInsertWithoutIdSql(), which leaves _id out so AUTOINCREMENT
     * assigns it. Example: start 0 fills placeholders 1 to 4.
     */
    public final void bindValuesAt(StatementBinder binder, CalorieRecord model, int start) {
        binder.bindInteger(start + 1, model.calorie);
        binder.bindInteger(start + 2, model.flag);
        binder.bindInteger(start + 3, model.time);
        binder.bindString(start + 4, model.account);
    }

    /**
     * Placeholders 1 to 5 fill the SET list of getUpdateSql() and 6 fills its WHERE `_id`=?, so recordId is
     * bound twice.
     */
    public final void bindValues(StatementBinder binder, CalorieRecord model) {
        binder.bindInteger(1, model.recordId);
        binder.bindInteger(2, model.calorie);
        binder.bindInteger(3, model.flag);
        binder.bindInteger(4, model.time);
        binder.bindString(5, model.account);
        binder.bindInteger(6, model.recordId);
    }

    @Override
    public final String getInsertWithoutIdSql() {
        return "INSERT INTO `calorie`(`calorie`,`flag`,`time`,`account`" + ") VALUES " + "(?,?,?,?)";
    }

    @Override
    public final String getInsertSql() {
        // Same as getInsertWithoutIdSql() but also sets `_id`, five placeholders.
        return "INSERT INTO `calorie`(`_id`,`calorie`,`flag`,`time`,`account`" + ") VALUES " + "(?,?,?,?,?)";
    }

    @Override
    public final String getUpdateSql() {
        // `_id` is both set and matched; because bindValues binds recordId into both places, the
        // id itself does not change.
        return "UPDATE `calorie` SET `_id`=?,`calorie`=?,`flag`=?,`time`=?,`account`=? WHERE `_id`=?";
    }

    @Override
    public final String getCreateTableSql() {
        // calorie, flag and time are NOT NULL and always bound from int fields; account may hold
        // NULL, and `_id` is generated when inserting through getInsertWithoutIdSql().
        return "CREATE TABLE IF NOT EXISTS `calorie`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `calorie` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `account` TEXT)";
    }

    /**
     * _id and calorie are read with getInt, while flag and time use getIntOrDefault with 0 as the
     * fallback.
     */
    public final void readFromCursor(CursorReader reader, CalorieRecord model) {
        model.recordId = reader.getInt("_id");
        CursorReader cursorReader = reader;
        model.calorie = cursorReader.getInt("calorie");
        model.flag = cursorReader.getIntOrDefault("flag", 0);
        model.time = cursorReader.getIntOrDefault("time", 0);
        model.account = reader.getString("account");
    }

    /**
     * A recordId of zero or below means the record has no stored row, so false is returned without
     * touching the database; otherwise the row matching keyCondition is deleted and the builder's
     * result returned.
     */
    public final boolean delete(CalorieRecord model, SqlDatabase wrapper) {
        return model.recordId <= 0 ? false : SqlBuilder.delete().from(CalorieRecord.class).where(new SqlCondition[]{keyCondition(model)}).executeDelete(wrapper);
    }

    public final ConditionClause keyCondition(CalorieRecord model) {
        ConditionClause retval = ConditionClause.create();
        retval.add(idColumn.eq(Integer.valueOf(model.recordId)));
        return retval;
    }

    static {
        // Order follows the table layout of getInsertSql: index 0 is _id, then calorie, flag, time
        // and account.
        ColumnProperty[] propertyArr = new ColumnProperty[5];
        propertyArr[0] = idColumn;
        propertyArr[1] = calorieColumn;
        propertyArr[2] = flagColumn;
        propertyArr[3] = timeColumn;
        propertyArr[4] = accountColumn;
        columns = propertyArr;
    }
}
