/*
 * Binds to TransferService and hands each newly connected binder to subclasses through
 * onServiceConnected. The binder comes with a subscription group that is cleared whenever the
 * binder changes. attach must run first: it creates that group inside the caller's group and
 * subscribes to binding events. A disconnect, or a binder of another type, resolves to null, which
 * clears the group and resets the stored binder.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.companion.music.service.TransferService;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

public abstract class TransferServiceConnector extends ServiceConnectorBase {
    private final Context context;
    /**
     * The current binder; reset to null by the cleanup registered in onServiceChanged.
     */
    private TransferService.TransferBinder service;
    /**
     * Holds per-connection subscriptions; it is created in attach, so it is null before attach
     * runs.
     */
    private CompositeSubscription subs;

    public TransferServiceConnector(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }

    @Override
    @CallSuper
    public void attach(CompositeSubscription subs) {
        super.attach(subs);
        this.subs = new CompositeSubscription();
        // Nesting means unsubscribing the caller's group also releases the per-connection work.
        subs.add(this.subs);
        subs.add(observeService().subscribe(new Action1<TransferService.TransferBinder>() {
            @Override
            public void call(TransferService.TransferBinder newService) {
                onServiceChanged(newService);
            }
        }));
    }

    protected Observable<TransferService.TransferBinder> observeService() {
        Intent intent = new Intent(context, TransferService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        return ServiceBinding.bind(context, intent, Context.BIND_AUTO_CREATE)
                .map(new Func1<ServiceBinding.Event, TransferService.TransferBinder>() {
                    @Override
                    public TransferService.TransferBinder call(ServiceBinding.Event event) {
                        return resolveBinder(event);
                    }
                });
    }

    @Nullable
    private TransferService.TransferBinder resolveBinder(ServiceBinding.Event event) {
        if (event instanceof ServiceBinding.Disconnected) {
            return null;
        }

        IBinder binder = ((ServiceBinding.Connected) event).binder;
        // A binder of any other type yields null and is handled like a disconnect.
        if (binder instanceof TransferService.TransferBinder) {
            return (TransferService.TransferBinder) binder;
        }
        return null;
    }

    private void onServiceChanged(TransferService.TransferBinder newService) {
        // A repeated binder, including null twice, is ignored, so subclasses are not notified
        // again.
        if (newService == service) {
            return;
        }

        // Clearing runs the cleanup registered below, which sets service to null before any new
        // binder is stored.
        subs.clear();
        if (newService != null) {
            service = newService;
            onServiceConnected(newService, subs);
            // Registered after onServiceConnected, so the next clear resets service along with the
            // subclass's subscriptions.
            subs.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    service = null;
                }
            }));
        }
    }

    public abstract void onServiceConnected(@NonNull TransferService.TransferBinder newService, CompositeSubscription subs);
}
