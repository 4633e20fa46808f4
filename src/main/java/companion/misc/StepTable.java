package companion.misc;

public final class StepTable extends biq<StepRecord2> {
    public static final bie<Integer> ID = new bie<Integer>(StepRecord2.class, "_id");
    public static final bie<Integer> STEPS = new bie<Integer>(StepRecord2.class, "steps");
    public static final bie<Integer> FLAG = new bie<Integer>(StepRecord2.class, "flag");
    public static final bie<Integer> TIME = new bie<Integer>(StepRecord2.class, "time");
    public static final bie<Integer> RECORD_TIME = new bie<Integer>(StepRecord2.class, "record_time");
    public static final bie<Integer> DISTANCE = new bie<Integer>(StepRecord2.class, "distance");
    /**
     * The only nullable column, stored as TEXT.
     */
    public static final bie<String> ACCOUNT = new bie<String>(StepRecord2.class, "account");
    public static final bie<Integer> DURATION = new bie<Integer>(StepRecord2.class, "duration");

    /**
     * Every column property, including the primary key.
     */
    public static final bid[] ALL_PROPERTIES = {ID, STEPS, FLAG, TIME, RECORD_TIME, DISTANCE, ACCOUNT, DURATION};

    @Override
    public final Class<StepRecord2> a() {
        return StepRecord2.class;
    }

    @Override
    public final String b() {
        // The table is named `steps`, like one of its own columns.
        return "`steps`";
    }

    @Override
    public final StepRecord2 h() {
        return new StepRecord2();
    }

    @Override
    public final void a(StepRecord2 record, Number number) {
        // Stores the row id into the record. Values beyond int range are truncated by intValue().
        record.id = number.intValue();
    }

    /**
     * Binds the insert without `_id`, so AUTOINCREMENT assigns it. The offsets 1..7 must follow
     * d(). Account goes through the string binder and may be null.
     */
    @Override
    public final void a(bja statementBinder, StepRecord2 record, int start) {
        statementBinder.a(start + 1, record.steps);
        statementBinder.a(start + 2, record.flag);
        statementBinder.a(start + 3, record.time);
        statementBinder.a(start + 4, record.recordTime);
        statementBinder.a(start + 5, record.distance);
        statementBinder.b(start + 6, record.account);
        statementBinder.a(start + 7, record.duration);
    }

    /**
     * Binds the update in f(). Slots 1..8 are the SET values and slot 9 is the WHERE `_id`, so the
     * id appears twice.
     */
    @Override
    public final void a(bja statementBinder, StepRecord2 record) {
        statementBinder.a(1, record.id);
        statementBinder.a(2, record.steps);
        statementBinder.a(3, record.flag);
        statementBinder.a(4, record.time);
        statementBinder.a(5, record.recordTime);
        statementBinder.a(6, record.distance);
        statementBinder.b(7, record.account);
        statementBinder.a(8, record.duration);
        statementBinder.a(9, record.id);
    }

    @Override
    public final String d() {
        // The field recordTime maps to `record_time`. Column order must match the start-based
        // binder.
        return "INSERT INTO `steps`(`steps`,`flag`,`time`,`record_time`,`distance`,`account`,`duration`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String e() {
        return "INSERT INTO `steps`(`_id`,`steps`,`flag`,`time`,`record_time`,`distance`,`account`,`duration`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String f() {
        return "UPDATE `steps` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`record_time`=?,`distance`=?,`account`=?,`duration`=? WHERE `_id`=?";
    }

    @Override
    public final String g() {
        return "CREATE TABLE IF NOT EXISTS `steps`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `record_time` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `account` TEXT, `duration` INTEGER NOT NULL)";
    }

    /**
     * `_id` and steps have no fallback. Account has no default, so a NULL column stays null.
     */
    @Override
    public final void a(bjd cursorReader, StepRecord2 record) {
        record.id = cursorReader.b("_id");
        record.steps = cursorReader.b("steps");
        record.flag = cursorReader.a("flag", 0);
        record.time = cursorReader.a("time", 0);
        record.recordTime = cursorReader.a("record_time", 0);
        record.distance = cursorReader.a("distance", 0);
        record.account = cursorReader.a("account");
        record.duration = cursorReader.a("duration", 0);
    }

    @Override
    public final boolean a(StepRecord2 record, bjc databaseWrapper) {
        // An id of 0 or less counts as never stored, so no query is run.
        return record.id > 0 && bhy.b().a(StepRecord2.class).a(new bhx[]{a(record)}).d(databaseWrapper);
    }

    @Override
    public final bhv a(StepRecord2 record) {
        bhv conditionGroup = bhv.i();
        conditionGroup.a(ID.a(record.id));
        return conditionGroup;
    }

    public StepTable(bgi holder) {
        super(holder);
    }
}
