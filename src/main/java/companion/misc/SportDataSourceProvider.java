package companion.misc;

/**
 * Hands out the one health store, so that every writer's tick reaches the statistics.
 */
public final class SportDataSourceProvider {
    private static SportDataSource instance;

    private SportDataSourceProvider() {
    }

    public static synchronized SportDataSource get() {
        if (instance == null) {
            instance = new HealthRepositoryImpl();
        }
        return instance;
    }
}
