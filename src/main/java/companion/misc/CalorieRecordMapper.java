package companion.misc;

/**
 * Maps CalorieRecord to the `calorie` table. Each bind order must match the placeholder order of
 * its SQL string.
 */
public final class CalorieRecordMapper extends biq {
    public static final bie<Integer> idColumn = new bie<>(CalorieRecord.class, "_id");
    public static final bie<Integer> calorieColumn = new bie<>(CalorieRecord.class, "calorie");
    public static final bie<Integer> flagColumn = new bie<>(CalorieRecord.class, "flag");
    public static final bie<Integer> timeColumn = new bie<>(CalorieRecord.class, "time");
    public static final bie<String> accountColumn = new bie<>(CalorieRecord.class, "account");
    public static final bid[] columns;

    public CalorieRecordMapper(bgi holder) {
        super(holder);
    }

    @Override
    public bhv a(Object o) {
        return keyCondition((CalorieRecord) o);
    }

    @Override
    public void a(Object o, Number number) {
        setId((CalorieRecord) o, number);
    }

    @Override
    public void a(bja binder, Object o) {
        bindValues(binder, (CalorieRecord) o);
    }

    @Override
    public void a(bja binder, Object o, int start) {
        bindValuesAt(binder, (CalorieRecord) o, start);
    }

    @Override
    public void a(bjd reader, Object o) {
        readFromCursor(reader, (CalorieRecord) o);
    }

    @Override
    public boolean a(Object o, bjc wrapper) {
        return delete((CalorieRecord) o, wrapper);
    }

    @Override
    public Object h() {
        return createRecord();
    }

    @Override
    public final Class<CalorieRecord> a() {
        return CalorieRecord.class;
    }

    @Override
    public final String b() {
        return "`calorie`";
    }

    public final CalorieRecord createRecord() {
        return new CalorieRecord();
    }

    public final void setId(CalorieRecord model, Number value) {
        // intValue narrows the id, so an id above Integer.MAX_VALUE would wrap.
        model.recordId = value.intValue();
    }

    /**
     * Binds four values at start+1 to start+4 for d(), which leaves _id out so AUTOINCREMENT
     * assigns it. Example: start 0 fills placeholders 1 to 4.
     */
    public final void bindValuesAt(bja binder, CalorieRecord model, int start) {
        binder.a(start + 1, model.calorie);
        binder.a(start + 2, model.flag);
        binder.a(start + 3, model.time);
        binder.b(start + 4, model.account);
    }

    /**
     * Placeholders 1 to 5 fill the SET list of f() and 6 fills its WHERE `_id`=?, so recordId is
     * bound twice.
     */
    public final void bindValues(bja binder, CalorieRecord model) {
        binder.a(1, model.recordId);
        binder.a(2, model.calorie);
        binder.a(3, model.flag);
        binder.a(4, model.time);
        binder.b(5, model.account);
        binder.a(6, model.recordId);
    }

    @Override
    public final String d() {
        return "INSERT INTO `calorie`(`calorie`,`flag`,`time`,`account`" + ") VALUES " + "(?,?,?,?)";
    }

    @Override
    public final String e() {
        // Same as d() but also sets `_id`, five placeholders.
        return "INSERT INTO `calorie`(`_id`,`calorie`,`flag`,`time`,`account`" + ") VALUES " + "(?,?,?,?,?)";
    }

    @Override
    public final String f() {
        return "UPDATE `calorie` SET `_id`=?,`calorie`=?,`flag`=?,`time`=?,`account`=? WHERE `_id`=?";
    }

    @Override
    public final String g() {
        // Only `account` may be NULL; the other columns are NOT NULL.
        return "CREATE TABLE IF NOT EXISTS `calorie`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `calorie` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `account` TEXT)";
    }

    public final void readFromCursor(bjd reader, CalorieRecord model) {
        model.recordId = reader.b("_id");
        bjd cursorReader = reader;
        model.calorie = cursorReader.b("calorie");
        model.flag = cursorReader.a("flag", 0);
        model.time = cursorReader.a("time", 0);
        model.account = reader.a("account");
    }

    public final boolean delete(CalorieRecord model, bjc wrapper) {
        // An id of 0 or below means the record was never stored, since AUTOINCREMENT ids start at
        // 1. Such a delete returns false without touching the table.
        return model.recordId <= 0 ? false : bhy.b().a(CalorieRecord.class).a(new bhx[]{keyCondition(model)}).d(wrapper);
    }

    public final bhv keyCondition(CalorieRecord model) {
        bhv retval = bhv.i();
        retval.a(idColumn.a(Integer.valueOf(model.recordId)));
        return retval;
    }

    static {
        // Same order as the table columns: _id, calorie, flag, time, account.
        bid[] propertyArr = new bid[5];
        propertyArr[0] = idColumn;
        propertyArr[1] = calorieColumn;
        propertyArr[2] = flagColumn;
        propertyArr[3] = timeColumn;
        propertyArr[4] = accountColumn;
        columns = propertyArr;
    }
}
