/*
 * Base service that receives push message strings and runs the subclass's onPushMessage on its own
 * worker thread. Messages arrive by two routes: a "message" extra on the bind intent, and remote
 * calls on the ListenerBinder that onBind returns. The binder route first checks the calling uid
 * against the installed packages for that uid. Both routes post to the handler under lock and only
 * while destroyed is false, so work queued on the thread made in onCreate stops once onDestroy
 * sets the flag.
 */
package companion.misc;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

public abstract class PushListenerService extends Service {

    private final String logTag = "PushServiceListener";

    /**
     * -1 means no caller has passed yet; uids are never negative, so it cannot match a real
     * caller.
     */
    private volatile int callerUid = -1;

    /**
     * Both post paths hold this lock while reading destroyed and posting to the handler.
     */
    private Object lock = new Object();
    private boolean destroyed = false;

    private HandlerThread workerThread;
    private Handler handler;

    private IBinder binder;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.log(logTag, "on create start, package name = " + getPackageName() + ".");
        // A dedicated looper thread, so subclass work runs off the main thread and in arrival
        // order.
        workerThread = new HandlerThread("PushServiceListener");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        binder = new ListenerBinder();
        Logger2.log(logTag, "on create success, package name = " + getPackageName() + ".");
    }

    @Override
    public void onDestroy() {
        // Set before quit so the post paths skip new work; quit ends the looper without running
        // messages still queued.
        destroyed = true;
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Looks up every package that shares the uid and returns true on the first one that equals the
     * fixed package name or that AppWhitelist.isSystemPackage accepts; a uid with no packages
     * returns false.
     */
    private boolean isTrustedUid(int uid) {
        PackageManager pm = getPackageManager();
        String[] pkgNames = pm.getPackagesForUid(uid);
        if (null == pkgNames) {
            return false;
        }

        for (String pkgName : pkgNames) {
            if ("com.torsazo.android".equals(pkgName)
                    || AppWhitelist.isSystemPackage(pkgName)) {
                return true;
            }
        }

        return false;
    }

    // Caches the last verified caller so the package lookup only runs for new uids.
    private void verifyCaller() {
        // During a binder call this is the uid of the remote process making the call.
        final int uid = Binder.getCallingUid();
        if (uid == callerUid) {
            return;
        }
        if (!isTrustedUid(uid)) {
            // The SecurityException travels back to the remote caller, and the message is never
            // posted.
            throw new SecurityException("Caller is not TorsazoServices");
        }
        // Only a uid that passed is cached; a different caller later is checked and, if it passes,
        // replaces it.
        callerUid = uid;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger2.log(logTag, "on bind, package name = " + getPackageName());
        // Any other action makes onBind return null, so the bind gets no binder.
        String action = intent.getAction();
        if (!"com.torsazo.android.push.BIND_LISTENER".equals(action)) {
            return null;
        }
        Logger2.log(logTag, "on bind success, package name = " + getPackageName() + ", intent = " + action);
        // An optional extra is delivered once for this bind before the binder is returned.
        final String message = intent.getStringExtra("message");
        if (null != message) {
            synchronized (lock) {
                if (!destroyed) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPushMessage(message);
                        }
                    });
                }
            }

        }
        return binder;
    }

    class ListenerBinder extends PushListener.PushListenerStub {
        private ListenerBinder() {}

        @Override
        public void onPushMessage(final String message) throws RemoteException {
            Logger2.log(logTag, "Push:on push message, package name = " + getPackageName());

            // Runs before posting, so a rejected caller's message never reaches the subclass.
            verifyCaller();

            synchronized (lock) {
                if (!destroyed) {
                    // Posted rather than called, so the binder call returns without waiting for
                    // the subclass.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PushListenerService.this.onPushMessage(message);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called on the worker thread, one message at a time.
     */
    public abstract void onPushMessage(String message);
}
