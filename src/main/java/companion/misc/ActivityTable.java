package companion.misc;

public final class ActivityTable extends biq<ActivityRecord> {
    public static final bie<Integer> ID = new bie<Integer>(ActivityRecord.class, "_id");
    public static final bie<Integer> STEPS = new bie<Integer>(ActivityRecord.class, "steps");
    public static final bie<Integer> FLAG = new bie<Integer>(ActivityRecord.class, "flag");
    public static final bie<Integer> TIME = new bie<Integer>(ActivityRecord.class, "time");
    public static final bie<Integer> MOTION_TYPE = new bie<Integer>(ActivityRecord.class, "motion_type");
    public static final bie<Integer> DISTANCE = new bie<Integer>(ActivityRecord.class, "distance");
    public static final bie<Integer> HEALTH_TIME = new bie<Integer>(ActivityRecord.class, "health_time");
    /**
     * Every column property, including the primary key.
     */
    public static final bid[] ALL_PROPERTIES = {ID, STEPS, FLAG, TIME, MOTION_TYPE, DISTANCE, HEALTH_TIME};

    @Override
    public final Class<ActivityRecord> a() {
        return ActivityRecord.class;
    }

    @Override
    public final String b() {
        return "`health_motion_event`";
    }

    @Override
    public final ActivityRecord h() {
        return new ActivityRecord();
    }

    /**
     * Stores the row id into the record. Values beyond int range are truncated by intValue().
     */
    @Override
    public final void a(ActivityRecord record, Number number) {
        record.id = number.intValue();
    }

    /**
     * Binds the insert without `_id`, so AUTOINCREMENT assigns it. The offsets 1..6 must follow
     * the column order in d(). The caller's start shifts all placeholders.
     */
    @Override
    public final void a(bja statementBinder, ActivityRecord record, int start) {
        statementBinder.a(start + 1, record.steps);
        statementBinder.a(start + 2, record.flag);
        statementBinder.a(start + 3, record.time);
        statementBinder.a(start + 4, record.motionType);
        statementBinder.a(start + 5, record.distance);
        statementBinder.a(start + 6, record.healthTime);
    }

    /**
     * Binds the update in f(). Slots 1..7 are the SET values in column order and slot 8 is the
     * WHERE `_id`, so the id is bound twice.
     */
    @Override
    public final void a(bja statementBinder, ActivityRecord record) {
        statementBinder.a(1, record.id);
        statementBinder.a(2, record.steps);
        statementBinder.a(3, record.flag);
        statementBinder.a(4, record.time);
        statementBinder.a(5, record.motionType);
        statementBinder.a(6, record.distance);
        statementBinder.a(7, record.healthTime);
        statementBinder.a(8, record.id);
    }

    @Override
    public final String d() {
        // Column order here must match the offsets bound in the start-based binder.
        return "INSERT INTO `health_motion_event`(`steps`,`flag`,`time`,`motion_type`,`distance`,`health_time`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String e() {
        // Explicit-id insert. Its seven slots take the values that the update binder puts in its
        // first seven slots.
        return "INSERT INTO `health_motion_event`(`_id`,`steps`,`flag`,`time`,`motion_type`,`distance`,`health_time`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String f() {
        return "UPDATE `health_motion_event` SET `_id`=?,`steps`=?,`flag`=?,`time`=?,`motion_type`=?,`distance`=?,`health_time`=? WHERE `_id`=?";
    }

    @Override
    public final String g() {
        return "CREATE TABLE IF NOT EXISTS `health_motion_event`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `steps` INTEGER NOT NULL, `flag` INTEGER NOT NULL, `time` INTEGER NOT NULL, `motion_type` INTEGER NOT NULL, `distance` INTEGER NOT NULL, `health_time` INTEGER NOT NULL)";
    }

    /**
     * `_id` and steps are read with no fallback. The other columns fall back to 0.
     */
    @Override
    public final void a(bjd cursorReader, ActivityRecord record) {
        record.id = cursorReader.b("_id");
        record.steps = cursorReader.b("steps");
        record.flag = cursorReader.a("flag", 0);
        record.time = cursorReader.a("time", 0);
        record.motionType = cursorReader.a("motion_type", 0);
        record.distance = cursorReader.a("distance", 0);
        record.healthTime = cursorReader.a("health_time", 0);
    }


    /**
     * An id of 0 or less is treated as never stored, because AUTOINCREMENT ids start at 1. This
     * returns false without querying.
     */
    @Override
    public final boolean a(ActivityRecord record, bjc databaseWrapper) {
        return record.id > 0 && bhy.b().a(ActivityRecord.class).a(new bhx[]{a(record)}).d(databaseWrapper);
    }

    /**
     * Primary-key match on `_id`, shared by the exists check.
     */
    @Override
    public final bhv a(ActivityRecord record) {
        bhv conditionGroup = bhv.i();
        conditionGroup.a(ID.a(record.id));
        return conditionGroup;
    }

    public ActivityTable(bgi holder) {
        super(holder);
    }
}
