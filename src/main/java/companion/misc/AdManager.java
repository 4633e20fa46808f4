/*
 * Eagerly created singleton that holds one AdDataProvider, read through the static getProvider; it
 * stays null until setProvider runs, so the provider must be set first.
 */
package companion.misc;

/**
 * Advertise Manager
 */
public class AdManager {

    private static AdManager instance;

    private AdDataProvider adProvider;

    static {
        instance = new AdManager();
    }

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    public void setProvider(AdDataProvider provider) {
        this.adProvider = provider;
    }

    public static AdDataProvider getProvider() {
        return getInstance().adProvider;
    }
}
