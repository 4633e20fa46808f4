package companion.misc;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.wear.battery.nano.WearBatteryStatsProtos.WearBatteryStats;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the watch's battery stats in a file of the app's files and tells the listeners (the open
 * battery usage screen) about each answer the watch sends to /companion/get_battery_stats.
 */
public class BatteryStatsManager {
    private static final String TAG = "BatteryStatsManager";
    private static final String STATS_FILE = "wear_battery_stats";
    private static BatteryStatsManager sInstance;

    private final List<OnLoadListener> listeners = new CopyOnWriteArrayList<>();

    public interface OnLoadListener {
        void onLoadError();

        void onLoadSuccess(WearBatteryStats stats);
    }

    public static synchronized BatteryStatsManager getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryStatsManager();
        }
        return sInstance;
    }

    public File getStatsFile() {
        return new File(CompanionApplication.getInstance().getFilesDir(), STATS_FILE);
    }

    public void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }

    public void addListener(OnLoadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnLoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * The watch's answer: stats that parse replace the stats file and go to the listeners; others
     * leave the file as it was and report an error.
     */
    public void onStatsReceived(byte[] data) {
        WearBatteryStats stats;
        try {
            stats = WearBatteryStats.parseFrom(data);
        } catch (IOException e) {
            LogManager2.error(TAG, "Battery stats from the watch do not parse.", e);
            for (OnLoadListener listener : listeners) {
                listener.onLoadError();
            }
            return;
        }
        try (FileOutputStream out = new FileOutputStream(getStatsFile())) {
            out.write(data);
        } catch (IOException e) {
            LogManager2.error(TAG, "Battery stats could not be stored.", e);
        }
        for (OnLoadListener listener : listeners) {
            listener.onLoadSuccess(stats);
        }
    }
}
