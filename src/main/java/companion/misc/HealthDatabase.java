package companion.misc;

/**
 * The health database, keyed by HealthMigrations: six tables, version 6. The column migrations
 * bring files of versions 1 to 4 up to the columns of version 5; Version5Migration then folds the
 * old step rows into daily summaries.
 */
public class HealthDatabase extends DatabaseInfo {
    public static final String NAME = "health";
    public static final int VERSION = 6;

    public HealthDatabase() {
        addTable(new SummaryRecordTable(this));
        addTable(new SectionRecordTable(this));
        addTable(new HeartRateRecordTable(this));
        addTable(new CalorieRecordMapper(this));
        addTable(new StepTable(this));
        addTable(new ActivityTable(this));
        addMigration(2, new HealthMigrations.StepsMigration());
        addMigration(3, new HealthMigrations.CalorieMigration());
        addMigration(4, new HealthMigrations.HeartRateMigration());
        addMigration(5, new HealthMigrations.StepDistanceMigration());
        addMigration(6, new HealthMigrations.Version5Migration());
    }

    @Override
    public String getDatabaseName() {
        return NAME;
    }

    @Override
    public int getDatabaseVersion() {
        return VERSION;
    }

    @Override
    public Class<?> getAssociatedDatabaseClassFile() {
        return HealthMigrations.class;
    }
}
