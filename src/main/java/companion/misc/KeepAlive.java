package companion.misc;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Keeps a service in the started state once it started itself, so its work goes on when its
 * clients unbind: alive while the system lists it as started, until release stops it (a bound
 * service stays bound).
 */
public class KeepAlive {
    private final Service service;
    private String tag = "KeepAlive";
    private boolean destroyed = false;

    public KeepAlive(Service service) {
        this.service = service;
    }

    public KeepAlive setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isAlive() {
        if (destroyed) {
            return false;
        }
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
        if (running == null) {
            return false;
        }
        ComponentName self = new ComponentName(service, service.getClass());
        for (ActivityManager.RunningServiceInfo info : running) {
            if (self.equals(info.service) && info.started) {
                return true;
            }
        }
        return false;
    }

    public void release() {
        if (destroyed) {
            return;
        }
        Logger.withTag(tag).v("Release keep-alive");
        service.stopSelf();
    }

    public void destroy() {
        destroyed = true;
    }
}
