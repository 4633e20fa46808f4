package com.evrovan.map.loc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.LinkedList;
import java.util.List;

/**
 * The SDK's client. It binds SGLocService in this process and runs locate requests on it; each
 * result reaches the caller's listener on the main thread.
 */
public class SGLocClient {
	/** 1 GPS only, 8 net only, 4 net first and GPS after 5 s, 0 (any other) both together. */
	public static final byte STRATEGY_GPS = 1;
	public static final byte STRATEGY_NET_FIRST = 4;
	public static final byte STRATEGY_NET = 8;
	public static final byte STRATEGY_BOTH = 0;

	private static final long GPS_KEEP_INTERVAL = 1000L;

	public interface LocListener {
		void onLocation(SGLocation location);

		/** The request failed: error.hasError() is true. */
		void onError(SGLocation error);
	}

	Coord coordinate = Coord.SG;
	String key = "";
	int flag = 0;
	private byte strategy = STRATEGY_BOTH;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Requests made before the service is connected, with their listeners. */
	private final List<Object[]> pending = new LinkedList<Object[]>();
	private SGLocService service;
	private boolean bound = false;
	private boolean gpsKept = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			List<Object[]> queued;
			synchronized (SGLocClient.this) {
				service = ((SGLocService.LocalBinder) binder).getSGService();
				queued = new LinkedList<Object[]>(pending);
				pending.clear();
			}
			for (Object[] req : queued)
				run((Boolean) req[0], (LocListener) req[1]);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (SGLocClient.this) {
				service = null;
				bound = false;
			}
		}
	};

	/** Keeps the GPS receiver on between the fixes of a repeating request. */
	private final LocationListener gpsKeeper = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			putil.LogUtil.log("gps keeper: " + location.getAccuracy());
		}
	};

	public SGLocClient(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public void setCoordinate(Coord coordinate) {
		this.coordinate = coordinate;
	}

	public void setStrategy(byte strategy) {
		this.strategy = strategy;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public byte getStrategry() {
		return strategy;
	}

	/**
	 * Locates once. repeat marks one of a series of requests (a periodic refresh): the GPS
	 * strategies then keep GPS on until stopRepeat().
	 */
	public void requestLocation(boolean repeat, LocListener listener) {
		SGLocService svc;
		synchronized (this) {
			svc = service;
			if (svc == null) {
				pending.add(new Object[] { repeat, listener });
				if (!bound) {
					bound = context.bindService(new Intent(context, SGLocService.class), connection, Context.BIND_AUTO_CREATE);
					if (!bound) {
						pending.clear();
						postError(listener, new SGLocation(SGLocation.ERROR_FAIL, "SERVICE_UNBOUND"));
					}
				}
				return;
			}
		}
		run(repeat, listener);
	}

	/** Ends a series of repeating requests. */
	public void stopRepeat() {
		tryRmvGpsKeeper();
	}

	/** Unbinds the service. */
	public synchronized void release() {
		tryRmvGpsKeeper();
		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
		service = null;
		pending.clear();
	}

	private void run(boolean repeat, final LocListener listener) {
		SGLocService svc;
		synchronized (this) {
			svc = service;
		}
		if (svc == null) {
			requestLocation(repeat, listener);
			return;
		}
		svc.doRunTask(this, repeat).then(new pdefer.DeferListener<SGLocation>() {
			@Override
			public void onFinish(final SGLocation loc) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLocation(loc);
					}
				});
			}
		}, new pdefer.DeferListener<SGLocation>() {
			@Override
			public void onFinish(SGLocation error) {
				postError(listener, error);
			}
		});
	}

	private void postError(final LocListener listener, final SGLocation error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(error);
			}
		});
	}

	synchronized void tryAddGpsKeeper() {
		if (gpsKept)
			return;
		LocationManager lm = putil.BaseUtil.saftyGetLocationManager(context);
		if (lm == null)
			return;
		try {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_KEEP_INTERVAL, 0, gpsKeeper, Looper.getMainLooper());
			gpsKept = true;
		} catch (Exception e) {
			putil.LogUtil.log("tryAddGpsKeeper: " + e.getMessage());
		}
	}

	synchronized void tryRmvGpsKeeper() {
		if (!gpsKept)
			return;
		gpsKept = false;
		LocationManager lm = putil.BaseUtil.saftyGetLocationManager(context);
		if (lm != null)
			lm.removeUpdates(gpsKeeper);
	}
}
