package companion.misc;

import android.content.Context;
import android.util.SparseArray;

import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps one SportStatistic per day of the health store, kept current after every write and on
 * clock, time-zone and locale changes. It is also the receiver of the watch's "/health" messages
 * (registered by CompanionApplication), which it hands to HealthDataSync one after another on a
 * worker thread, since they lead to network and database work. It creates the app's SportHost
 * (HostRegistry.init registers the "/sports" route with it) and hands the watch's "/sports"
 * messages, on the same worker, to the route the host holds for "/sports".
 */
public class HealthDataManager extends TimeAwareStatsSource implements MessageTargetReceiver {
    /**
     * The watch's request for the phone's data (and its acks of what the phone sent on it).
     */
    public static final String ACTION_WEAR_PULL = "cmd_wear_pull_from_phone";
    /**
     * The watch's push of its records.
     */
    public static final String ACTION_WEAR_PUSH = "cmd_new_wear_push_to_phone";
    /**
     * A motion event the watch reports; it is only logged.
     */
    public static final String ACTION_MOTION_EVENT = "cmd_motion_event";

    /**
     * The sport module's route for the watch's sport sessions.
     */
    public static final String SPORTS_PATH = "/sports";

    private static HealthDataManager instance;

    private final CompanionSportHost sportHost = new CompanionSportHost();

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "health-messages");
            thread.setDaemon(true);
            return thread;
        }
    });

    private HealthDataManager() {
        super();
    }

    /**
     * Starts the statistics; the context is the one AppContext.init stored first. The health
     * sync is made ready here too, as the watch's messages need it.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new HealthDataManager();
            HostRegistry.getInstance().init(instance.sportHost);
        }
        HealthDataSync.getInstance().init(context);
    }

    public static synchronized void release() {
        if (instance != null) {
            HostRegistry.getInstance().release();
            instance.stopObserving();
            instance.worker.shutdown();
            instance = null;
        }
    }

    public static synchronized HealthDataManager getInstance() {
        return instance;
    }

    public DataObservable<SparseArray<SportStatistic>> getDataObservable() {
        return getStatsLiveData();
    }

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        MessageEvent event = messageContext.getMessageEvent();
        final String path = event.getPath();
        if (path.startsWith(SPORTS_PATH) || path.startsWith("/action" + SPORTS_PATH)) {
            final RouteListener route = sportHost.getRoute(SPORTS_PATH);
            final byte[] data = event.getData();
            if (route != null) {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        route.onRoute(path, data);
                    }
                });
            }
            return;
        }
        if (!path.startsWith("/health") && !path.startsWith("/action/health")) {
            return;
        }
        final String action = messageContext.getAction();
        final String json = event.getData() == null ? null : new String(event.getData(), StandardCharsets.UTF_8);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                HealthDataSync sync = HealthDataSync.getInstance();
                if (ACTION_WEAR_PULL.equals(action)) {
                    sync.onSyncRequest(json);
                } else if (ACTION_WEAR_PUSH.equals(action)) {
                    sync.onWearPushReceived(json);
                } else if (ACTION_MOTION_EVENT.equals(action)) {
                    sync.logMotionEvent(json);
                }
            }
        });
    }
}
