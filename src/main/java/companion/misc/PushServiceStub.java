/*
 * Per-package implementation of the push service binder. It keeps the caller's listener binders
 * and sends each delivered message to them, keeps the package's registration state through
 * PushUserManager, and applies device configuration. Each binder entry point clears the calling
 * identity before working and restores it in finally, and reports its outcome through the callback
 * instead of throwing. Listener entries are keyed by binder and linked to death notifications, so
 * a listener whose process dies removes its own entry.
 */
package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.push.PushUserManager;
import com.torsazo.android.push.PushUserManager.State;
import com.torsazo.android.push.internal.PushConfig;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.mqtt.messagehub.IMessageHub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServiceStub extends PushServiceAidl.PushServiceAidlStub {
    private final Context context;
    private final String packageName;
    /**
     * A concurrent map lets deliver iterate while binder threads add or remove listeners; its
     * iterators never throw ConcurrentModificationException.
     */
    private final Map<IBinder, ListenerDeathRecipient> listeners =
            new ConcurrentHashMap<>();
    public PushServiceStub(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }


    /**
     * Reads the type that saveDeviceType stored and falls back to UNKNOWN when none is stored;
     * valueOf throws IllegalArgumentException for a stored string that names no constant.
     */
    public static PushApi.DeviceType getDeviceType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("push_config",
                Context.MODE_PRIVATE);
        return PushApi.DeviceType
                .valueOf(sharedPreferences
                        .getString("device_type", PushApi.DeviceType.UNKNOWN.name()));
    }

    /**
     * Sends the message to every registered listener in turn. A RemoteException from one is logged
     * and the loop goes on, and with no listeners nothing happens. Each call is synchronous, so a
     * slow listener delays the ones after it.
     */
    public void deliver(String message) {
        PushListener listener;
        for (IBinder binder : listeners.keySet()) {
            try {
                // For a binder from another process this returns a proxy, and onPushMessage then
                // becomes a blocking transaction.
                listener = PushListener.PushListenerStub.asInterface(binder);
                listener.onPushMessage(message);
                Logger2.log("PushServiceStub", "Push:Pushing to listener pakcageName:"
                        + packageName + " listener:" + listener);

            } catch (RemoteException e) {
                Logger2.logError("PushServiceStub", "Push: push failed, packageName:"
                        + packageName, e);
            }
        }
    }

    @Override
    public void addListener(PushCallback result, PushListener listener)
            throws RemoteException {
        Logger2.log("PushServiceStub", "addListener called");
        // Calls made until the restore in finally run with this process's identity, not the
        // caller's.
        final long callingId = Binder.clearCallingIdentity();
        ListenerDeathRecipient recipient;
        try {
            IBinder binder = listener.asBinder();
            recipient = new ListenerDeathRecipient(binder);
            // putIfAbsent is atomic: adding a binder that is already present reports Status 4001
            // and keeps the first recipient.
            if (listeners.putIfAbsent(binder, recipient) != null) {
                result.onResult(new Status(4001));
            } else {
                try {
                    Logger2.log("PushServiceStub", "addListener success");
                    // Linking after the insert means a binder that is already dead throws here,
                    // and the catch then drops the entry and reports an internal error.
                    binder.linkToDeath(recipient, 0);
                    result.onResult(Status.ST_SUCCESS);
                } catch (RemoteException e) {
                    Logger2.logError("PushServiceStub", "addListener error for " + listener, e);
                    listeners.remove(binder);
                    result.onResult(Status.ST_INTERNAL_ERROR);
                }
            }
        } catch (Exception e) {
            Logger2.log("PushServiceStub", "addListener error", e);
            result.onResult(Status.ST_INTERNAL_ERROR);
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    @Override
    public void removeListener(PushCallback result, PushListener listener)
            throws RemoteException {
        Logger2.log("PushServiceStub", "removeListener called");
        final long callingId = Binder.clearCallingIdentity();
        try {
            IBinder binder = listener.asBinder();
            // remove returns a recipient only for a registered binder; an unknown listener still
            // gets success.
            ListenerDeathRecipient deathRecipient = listeners.remove(binder);
            if (deathRecipient != null) {
                // Unlinking keeps binderDied from running for a listener that was removed on
                // purpose.
                binder.unlinkToDeath(deathRecipient, 0);
            }
            result.onResult(Status.ST_SUCCESS);
        } catch (Exception e) {
            Logger2.log("PushServiceStub", "removeListener error", e);
            result.onResult(Status.ST_INTERNAL_ERROR);
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    @Override
    public void registerUser(PushCallback result, String userName) throws RemoteException {
        final long callingId = Binder.clearCallingIdentity();
        try {
            // An empty name returns quietly inside ensureUserRegistered, so it is still reported
            // as success.
            ensureUserRegistered(userName);
            result.onResult(Status.ST_SUCCESS);
        } catch (Exception e) {
            Logger2.log("PushServiceStub", "register user failed,package:" + packageName
                    + " name:" + userName, e);
            result.onResult(Status.ST_INTERNAL_ERROR);
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    @Override
    public void setConfig(PushCallback callback, PushConfig config) throws RemoteException {
        final long callingId = Binder.clearCallingIdentity();
        try {
            // The device type is saved first so getDeviceType reflects it. Tracker setup, message
            // hub setup with WATCH or PHONE, the topic switch and the uploader start follow in
            // that order. If one step fails, the earlier steps stay applied and the callback gets
            // an internal error.
            saveDeviceType(config.getDeviceType());
            //init track
            MmsTracker.getInstance().init(context);
            //init message hub
            MessageHubHolder.getMessageHub().init(context, config
                    .getDeviceType().isWatchDevice() ? IMessageHub.DeviceType.WATCH : IMessageHub.DeviceType.PHONE);
            MessageHubHolder.getMessageHub().setTopicEnabled("PushFeature", false);
            DeviceInfoUploader.getInstance().start(context, config.getDeviceType());
            callback.onResult(Status.ST_SUCCESS);
        } catch (Exception e) {
            Logger2.log("PushServiceStub", "setConfig failed", e);
            callback.onResult(Status.ST_INTERNAL_ERROR);
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    private void saveDeviceType(PushApi.DeviceType deviceType) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences("push_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("device_type", deviceType.name());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getDeviceType in this process sees the new value immediately.
        editor.apply();
    }

    /**
     * Sets the package's record to a registered state. With no record, it inserts one as
     * REGISTER_OFFLINE. A different name is stored and the state reset to REGISTER_OFFLINE. With
     * the same name, a registered state is left as it is and an unregistered one becomes
     * REGISTER_OFFLINE. Example: a record with the same name in UNREGISTER_ONLINE is updated to
     * REGISTER_OFFLINE.
     */
    private void ensureUserRegistered(String userName) {
        if (TextUtils.isEmpty(userName)) {
            Logger3.log("PushServiceStub","register, empty name");
            return;
        }
        PushUserManager userManager = PushUserManager.getInstance(context);
        PushUserRecord userRecord = userManager.findByPackageName(packageName);
        if (null == userRecord) {
            userRecord = new PushUserRecord();
            userRecord.setPackageName(packageName);
            userRecord.setUserName(userName);
            userRecord.setState(State.REGISTER_OFFLINE);
            userManager.insertUser(userRecord);
            Logger3.log("PushServiceStub","register, new user:" + userRecord);
        } else if (!userName.equals(userRecord.getUserName())){
            userRecord.setUserName(userName);
            userRecord.setState(State.REGISTER_OFFLINE);
            userManager.updateUser(userRecord);
            Logger3.log("PushServiceStub","register, username changes:" + userRecord);
        } else {
            State state = userRecord.getState();
            switch (state) {
                case REGISTER_OFFLINE:
                case REGISTER_ONLINE:
                    Logger3.log("PushServiceStub","register, do nothing, user:" + userRecord);
                    break;
                case UNREGISTER_OFFLINE:
                case UNREGISTER_ONLINE:
                    Logger3.log("PushServiceStub", "register, change user state:" + userRecord);
                    userRecord.setState(State.REGISTER_OFFLINE);
                    userManager.updateUser(userRecord);
                    break;
            }
        }
    }

    @Override
    public void unregisterUser(PushCallback result) throws RemoteException {
        final long callingId = Binder.clearCallingIdentity();
        try {
            markUserUnregistered();
            result.onResult(Status.ST_SUCCESS);
        } catch (Exception e) {
            Logger2.log("PushServiceStub", "unregister user failed,package:" + packageName, e);
            result.onResult(Status.ST_INTERNAL_ERROR);
        } finally {
            Binder.restoreCallingIdentity(callingId);
        }
    }

    /**
     * With no record nothing happens, and a record already in either unregistered state is not
     * written again. Otherwise it is kept and set to UNREGISTER_OFFLINE rather than deleted.
     */
    private void markUserUnregistered() {
        PushUserManager userManager = PushUserManager.getInstance(context);
        PushUserRecord userRecord = userManager.findByPackageName(packageName);
        if (null != userRecord) {
            State state = userRecord.getState();
            if (State.UNREGISTER_OFFLINE == state || State.UNREGISTER_ONLINE == state) {
                return;
            }
            userRecord.setState(State.UNREGISTER_OFFLINE);
            userManager.updateUser(userRecord);
        }
    }

    /**
     * One recipient per listener binder, holding that binder so binderDied can remove its entry.
     */
    class ListenerDeathRecipient implements IBinder.DeathRecipient {

        private final IBinder binder;

        public ListenerDeathRecipient(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public void binderDied() {
            // Unlinks, then drops the entry so deliver no longer tries the dead listener.
            binder.unlinkToDeath(this, 0);
            listeners.remove(binder);
        }
    }
}
