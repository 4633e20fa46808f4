/*
 * Wraps Android system services in monitors that the location code reads. GPSMonitor keeps the
 * latest passive GPS and network fixes and the clock of the last GPS fix. NetConnMonitor tracks
 * the active network and reports Wi-Fi connect or disconnect to a listener. TeleMonitor keeps a
 * short newest-first history of serving cells. WifiMonitor runs Wi-Fi scans through shared
 * DeferredB results that resolve on a scan-results broadcast, a Wi-Fi state change or a scheduled
 * timeout. Each monitor's synchronized start and stop are guarded by a running flag, so repeated
 * calls do nothing, and they register only when the system service was obtained.
 */
package com.evrovan.map.loc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.evrovan.map.loc.pdefer.DeferListener;
import com.evrovan.map.loc.pdefer.DeferredB;
import com.evrovan.map.loc.pdomain.CdmaCellVO;
import com.evrovan.map.loc.pdomain.CellInfoGroupVO;
import com.evrovan.map.loc.pdomain.GsmCellVO;
import com.evrovan.map.loc.pdomain.ScanRecordVO;
import com.evrovan.map.loc.pdomain.WifiMInfo;
import com.evrovan.map.loc.putil.AbstractExecutor;
import com.evrovan.map.loc.putil.BaseUtil;
import com.evrovan.map.loc.putil.ExecutorContext;
import com.evrovan.map.loc.putil.LocateUtil;
import com.evrovan.map.loc.putil.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Only a holder for the package-private static monitor classes below; it has no state of its own.
 */
class pmonitor {

	/**
	 * Receives locations passively, so it only sees fixes that other location requests produce.
	 * Its callbacks store the newest fix per provider in fields that the getters return later.
	 */
	@SuppressWarnings("deprecation")
	static class GPSMonitor extends AbstractExecutor {
		/**
		 * These values are compared with Location.getProvider() to sort fixes into the GPS or
		 * network slot.
		 */
		public static final String gpsType = "gps", netWorkType = "network";
		private static final float passiveMinDistance = 5;
		private static final long passiveMinTime = 5000L;
		/**
		 * True when BaseUtil.saftyGetStaticField finds a non-null PASSIVE_PROVIDER on
		 * LocationManager; when false, start and stop skip both passive listeners and handle only
		 * the GPS status listener.
		 */
		static final boolean hasPassive = BaseUtil.saftyGetStaticField(LocationManager.class, "PASSIVE_PROVIDER") != null;
		
		static {
			LogUtil.log("pmonitor.GPSMonitor.static.hasPassive:" + hasPassive);
		}
		
		private boolean mRunning = false;

		/**
		 * Replaced, not mutated, by passiveListener on each fix from the matching provider; null
		 * until the first such fix.
		 */
		pdomain.LocInfo mLastGpsLocation, mLastNetworkLocation;
		/**
		 * Uses the BaseUtil.clock() timebase, not wall time; 0 until the first-fix event or a
		 * passive GPS fix sets it.
		 */
		long mLastGpsFixClock = 0;
		boolean mIsValid = false;

		private Handler mAsyncHandler = null;
		
		GPSMonitor(ExecutorContext context) {
			super(context);
		}
		
		/**
		 * add passive location listeners and the GPS status listener on an async thread.
		 */
		public synchronized GPSMonitor start() {
			if (mLocationManager != null && !mRunning) {
				mRunning = true;
				LogUtil.log("pmonitor.GPSMonitor.start():" + hasPassive);
				// passiveListener is registered without a Looper argument, so Android delivers its
				// callbacks on the looper of the registering thread; posting the registration to
				// this new looper thread gives those callbacks a live looper.
				mAsyncHandler = BaseUtil.newLoopHandler("AsyncApplyThread", 0);
				mAsyncHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							Handler handler = getTouchHandler();
							if (hasPassive && handler != null) {
								// A minimum time of 0 lets every passive fix reach passiveListener
								// without throttling.
								mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, -1, passiveListener);
								LogUtil.log("pmonitor.GPSMonitor.start().mAsyncHandler.run().requestLocationUpdates(passiveListener)");
								// The logging listener is throttled to 5000 ms and 5 m, the same
								// values as passiveMinTime and passiveMinDistance, and runs on the
								// touch handler's looper; it is skipped when getTouchHandler()
								// returns null.
								mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 5000, 5, passiveListener4Log, handler.getLooper());
								LogUtil.log("pmonitor.GPSMonitor.start().mAsyncHandler.run().requestLocationUpdates(passiveListener4Log)");
							}
						} catch (Exception e) {
							LogUtil.log("pmonitor.GPSMonitor.start().mAsyncHandler.run().passiveListener:" + e.getMessage());
						}
						
						// Kept in its own try so a failed passive registration still lets the GPS
						// status listener be added.
						try {
							mLocationManager.addGpsStatusListener(gpsStatusListener);
						} catch (Exception e) {
							LogUtil.log("pmonitor.GPSMonitor.start().mAsyncHandler.run().gpsStatusListener:" + e.getMessage());
						}
					}
					
				});
			}
			return this;
		}
		
		/**
		 * go unsubscribe. 
		 */
		public synchronized GPSMonitor stop() {
			if (mLocationManager != null && mRunning) {
				mRunning = false;
				LogUtil.log("pmonitor.GPSMonitor.stop()");
				// The handler is captured and the field cleared so that a later start builds a
				// fresh thread. Removal is posted to the same queue as the start runnable, so a
				// start quickly followed by stop still registers before it unregisters.
				final Handler asyncApplyThread = this.mAsyncHandler;
				this.mAsyncHandler = null;
				
				asyncApplyThread.post(new Runnable() {

					@Override
					public void run() {
						try {
							if (hasPassive) {
								mLocationManager.removeUpdates(passiveListener);
								LogUtil.log("pmonitor.GPSMonitor.stop().removeUpdates.removeUpdates(passiveListener)");
								mLocationManager.removeUpdates(passiveListener4Log);
								LogUtil.log("pmonitor.GPSMonitor.stop().removeUpdates.removeUpdates(passiveListener4Log)");
							}
						} catch (Exception e) {
							LogUtil.log("pmonitor.GPSMonitor.stop().removeUpdates.passiveListener:" + e.getMessage());
						} finally {
							try {
								mLocationManager.removeGpsStatusListener(gpsStatusListener);
							} catch (Exception e) {
								LogUtil.log("pmonitor.GPSMonitor.stop().removeUpdates.gpsStatusListener:" + e.getMessage());
							}
							// Runs in finally so the looper thread is closed even when a removal
							// throws.
							BaseUtil.closeLoopHandler(asyncApplyThread);
						}
					}
					
				});
			}
			return this;
		}
		
		/**
		 * get is GPS enable.
		 */
		public boolean isGpsEnabled() {
			// Returns false when no LocationManager was obtained or isProviderEnabled throws.
			boolean flag = false;
			if (mLocationManager != null) {
				try {
					flag = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {}
			}
			return flag;
		}
		
		/**
		 * get last GPS info
		 */
		public pdomain.LocInfo getLastGpsLocation() {
			return this.mLastGpsLocation;
		}

		public pdomain.LocInfo getLastNetworkLocation() {
			return this.mLastNetworkLocation;
		}
		
		public long getLastGpsFixClock() {
			return mLastGpsFixClock;
		}
		
		public void setLastGpsFixClock(long lastClock) {
			this.mLastGpsFixClock = lastClock;
		}
		
		public boolean isValid() {
			return mIsValid;
		}
		
		interface PassiveLocationListener {
			void onPassiveLocationChanged(pdomain.GpsInfo loc);
		}
		
		PassiveLocationListener mPassiveLocationListener;
		
		public void setPassiveLocationListener(PassiveLocationListener l) {
			this.mPassiveLocationListener = l;
		}
		
		/**
		 * Java runs field initializers after super(context), so getContext() is available here;
		 * the result may be null, and start and stop check for that.
		 */
		final LocationManager mLocationManager = BaseUtil.saftyGetLocationManager(getContext());
		
		final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				switch(event) {
				// Only the first-fix event is handled: it stamps mLastGpsFixClock, and every other
				// GPS status event is ignored.
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					LogUtil.log("pmonitor.GPSMonitor.gpsStatusListener.onGpsStatusChanged(" + event + ")");
					mLastGpsFixClock = BaseUtil.clock();
					LogUtil.log("pmonitor.GPSMonitor.gpsStatusListener.mLastGpsFixClock:" + mLastGpsFixClock);
					break;
				}
			}
		};

		/**
		 * Builds a GpsInfo that carries the fix time from the Location and the receipt time from
		 * BaseUtil.now(). Any provider other than "gps", for example "passive", is typed as
		 * network.
		 */
		final pdomain.GpsInfo makeLocationInfo(Location location) {
			if (location == null) {
				return null;
			}
			long now = BaseUtil.now();
			pdomain.GpsInfo loc = new pdomain.GpsInfo(
					location.getLongitude(), location.getLatitude(),
					location.getAltitude(), location.getAccuracy(),
					location.getTime(), location.getSpeed(),
					location.getBearing(), now);
			if (location.getProvider().equals(gpsType)) {
				loc.setType(gpsType);
			} else if (location.getProvider().equals(netWorkType)) {
				loc.setType(netWorkType);
			} else {
				loc.setType(netWorkType);
			}
			return loc;
		}
		
		/**
		 * Used only for debug output when Consts.DEBUG is set; its exceptions are swallowed so
		 * logging cannot disturb location delivery.
		 */
		LocationListener passiveListener4Log = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				try {
					if (location != null) {
						if (Consts.DEBUG) Log.d(BaseUtil.LogType.passive.getName(), "纬度: " + location.getLatitude() + "/\t经度: " + location.getLongitude() + "/\t精度:" + location.getAccuracy() + "/\t速度:" + location.getSpeed() + "/\t方向:" + location.getBearing() + "/\t高度:" + location.getAltitude());
					} else {
						if (Consts.DEBUG) Log.d(BaseUtil.LogType.passive.getName(), "onLocationChanged.location is null");
					}
				} catch (Exception e) {

				} 
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

		};
		
		final LocationListener passiveListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				try {
					if (location != null) {
						if (gpsType.equals(location.getProvider())) {
							// Accuracy is truncated to int (12.8 m is stored as 12), and the stamp
							// is the receipt wall time, not Location.getTime().
							mLastGpsLocation = new pdomain.LocInfo(location.getLongitude(), location.getLatitude(), (int)location.getAccuracy(), BaseUtil.now());
							mLastGpsFixClock = BaseUtil.clock();
							LogUtil.log("pmonitor.GPSMonitor.passiveListener.mLastGpsFixClock:" + mLastGpsFixClock);
						} else if (netWorkType.equals(location.getProvider())) {
							mLastNetworkLocation = new pdomain.LocInfo(location.getLongitude(), location.getLatitude(), (int)location.getAccuracy(), BaseUtil.now());
						}
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

		};
		
	}
	
	/**
	 * Keeps a snapshot of the active NetworkInfo, refreshed on each connectivity broadcast, and
	 * forwards the Wi-Fi result of each refresh to an optional listener.
	 */
	static class NetConnMonitor {
		private boolean mRunning = false;
		final ConnectivityManager mConnManager;
		NetworkInfo mNowNetwork;
		private final Context mContext;
		
		public NetConnMonitor(Context context) {
			this.mContext = context;
			mConnManager = BaseUtil.saftyGetConnectivityManager(context);
		}
		
		public synchronized NetConnMonitor start() {
			if (mConnManager != null && !mRunning) {
				mRunning = true;
				// The snapshot is taken before registering so that isWifiConnected has an answer
				// before the first broadcast arrives.
				mNowNetwork = mConnManager.getActiveNetworkInfo();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				filter.setPriority(1000);
				mContext.registerReceiver(mConnReceiver, filter);
			}
			return this;
		}
		
		public synchronized NetConnMonitor stop() {
			if (mConnManager != null && mRunning) {
				mRunning = false;
				// Guarded by mRunning because unregistering a receiver that is not registered
				// throws IllegalArgumentException.
				mContext.unregisterReceiver(mConnReceiver);
			}
			return this;
		}
		
		public boolean isNetEnabled() {
			return true;
		}
		
		/**
		 * False for a null snapshot, a non-Wi-Fi network, or a Wi-Fi network that is not yet
		 * connected.
		 */
		final boolean isWifiConnected() {
			return mNowNetwork != null
					&& mNowNetwork.getType() == ConnectivityManager.TYPE_WIFI
					&& mNowNetwork.isConnected();
		}
		
		private final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						// Every connectivity broadcast triggers one of the two callbacks. A change
						// from mobile data to no network, for example, calls onWifiDisconnected
						// even though Wi-Fi was never connected, so listeners can see repeated
						// disconnects.
						mNowNetwork = mConnManager == null? null:mConnManager.getActiveNetworkInfo();
						if (mWifiConnectListener != null) {
							if (isWifiConnected()) {
								LogUtil.log("trigger onWifiConnected");
								System.out.println("trigger onWifiConnected");
								mWifiConnectListener.onWifiConnected(mNowNetwork);
							} else {
								LogUtil.log("trigger onWifiDisconnected");
								System.out.println("trigger onWifiDisconnected");
								mWifiConnectListener.onWifiDisconnected();
							}
						}
					} 
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		};
		
		interface WifiConnectChangeListener {
			void onWifiConnected(NetworkInfo networkInfo);
			void onWifiDisconnected();
		}
		
		WifiConnectChangeListener mWifiConnectListener;
		
		public void setWifiConnectListener(WifiConnectChangeListener wifiConnectListener) {
			this.mWifiConnectListener = wifiConnectListener;
		}
		
	}
	
	/**
	 * Follows serving-cell changes from PhoneStateListener and from on-demand reads, and keeps up
	 * to 10 distinct consecutive cells per network type, newest first.
	 */
	static class TeleMonitor extends AbstractExecutor {
		private boolean mRunning = false;
		
		private final TelephonyManager mTeleManager;
		
		public TeleMonitor(ExecutorContext context) {
			super(context);
			mTeleManager = BaseUtil.saftyGetTelephonyManager(context.getContext());
		}

		public synchronized TeleMonitor start() {
			if (mTeleManager != null && !mRunning) {
				mRunning = true;
				// The cell-location subscription feeds updateCell; the signal-strength callback is
				// empty.
				try { mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS); } catch (Exception e) {}
			}
			return this;
		}
		
		public synchronized TeleMonitor stop() {
			if (mTeleManager != null && mRunning) {
				mRunning = false;
				// LISTEN_NONE removes both subscriptions for this listener.
				try { mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE); } catch (Exception e) {}
			}
			return this;
		}
		
		public TelephonyManager getTeleManager() {
			return mTeleManager;
		}
        
        private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
			@Override
			public void onSignalStrengthsChanged(SignalStrength sst) {
			}

			@Override
			public void onCellLocationChanged(CellLocation cl) {
				updateCell(cl);
			}
        };

        /**
         * Copy-on-write: updateCell builds a new list and swaps the field, so a view returned
         * earlier by copyGsmCell or copyCdmaCell never changes afterwards.
         */
        private LinkedList<GsmCellVO> mGsmLs = new LinkedList<GsmCellVO>();
        private LinkedList<CdmaCellVO> mCdmaLs = new LinkedList<CdmaCellVO>();
        private int mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
        private boolean mIsValid = false;

        public int getPhoneType() {
            return mPhoneType;
		}

		public boolean isValid() {
            return mIsValid;
		}
      
		/**
		 * Reads the current cell first, then returns a read-only view of the history as it stands
		 * after that read.
		 */
		public List<GsmCellVO> copyGsmCell() {
			updateCell(BaseUtil.saftyGetCellLocation(mTeleManager));
			return Collections.unmodifiableList(mGsmLs);
		}
		
		public List<CdmaCellVO> copyCdmaCell() {
			updateCell(BaseUtil.saftyGetCellLocation(mTeleManager));
			return Collections.unmodifiableList(mCdmaLs);
		}
		
        /**
         * @return has cell log added
         */
		final boolean updateCell(CellLocation location) {
			// A null location fails both instanceof tests and falls to the last branch, which sets
			// PHONE_TYPE_NONE and marks the monitor invalid.
			if (location instanceof GsmCellLocation) {
				mPhoneType = TelephonyManager.PHONE_TYPE_GSM;
				GsmCellVO lastGsm = (mGsmLs.size() > 0? mGsmLs.getFirst() : null);
        		GsmCellVO gsmCell = LocateUtil.adaptGsmCell((GsmCellLocation)location);
        		// Validity follows the latest reading even when that reading repeats the newest
        		// entry and adds nothing.
        		mIsValid = gsmCell != null && gsmCell.isValid();
        		// Only the head is compared, so returning to an earlier cell records it again:
        		// with history [B, A], reading A gives [A, B, A].
        		if (gsmCell != null && !gsmCell.equals(lastGsm)) {
            		@SuppressWarnings("unchecked")
					LinkedList<GsmCellVO> copy = (LinkedList<GsmCellVO>)mGsmLs.clone();
            		copy.addFirst(gsmCell);
            		// Caps the history at 10 entries, so an 11th distinct cell drops the oldest
            		// one.
            		while (copy.size() > 10) {
            			copy.removeLast();
            		}
            		mGsmLs = copy;
            		LogUtil.log("history gsm: " + mGsmLs);
            		System.out.println("history gsm: " + mGsmLs);
            		return true;
            	}
			} else if (location instanceof CdmaCellLocation) {
				mPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
				CdmaCellVO lastCdma = (mCdmaLs.size() > 0? mCdmaLs.getFirst() : null);
        		CdmaCellVO cdmaCell = LocateUtil.adaptCdmaCell((CdmaCellLocation)location);
        		mIsValid = cdmaCell != null && cdmaCell.isValid();
        		if (cdmaCell != null && !cdmaCell.equals(lastCdma)) {
            		@SuppressWarnings("unchecked")
					LinkedList<CdmaCellVO> copy = (LinkedList<CdmaCellVO>)mCdmaLs.clone();
            		copy.addFirst(cdmaCell);
            		while (copy.size() > 10) {
            			copy.removeLast();
            		}
            		mCdmaLs = copy;
            		LogUtil.log("history cdma: " + mCdmaLs);
            		System.out.println("history cdma: " + mCdmaLs);
            		return true;
            	}
			} else {
				mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
				mIsValid = false;
			}
			return false;
		}

		/**
		 * Refreshes the history, then returns a group stamped with gainTime and the operator code
		 * from getNetworkOperator(); it returns null when no cell location is available or any
		 * step throws.
		 */
		public CellInfoGroupVO gainCells(long gainTime) {
			CellLocation location = BaseUtil.saftyGetCellLocation(mTeleManager);
			if (location != null) {
				try {
					this.updateCell(location);
					CellInfoGroupVO cells = new CellInfoGroupVO();
					cells.setGainTime(gainTime);
					cells.setMccMnc(mTeleManager.getNetworkOperator());
					return cells;
				} catch (Exception e) {}
			}
			return null;
		}
	}
	
	/**
	 * Drives Wi-Fi scans on request. tryScan hands out a DeferredB that resolves with a
	 * ScanRecordVO, or with null on failure, and the broadcast receiver updates the state and
	 * results that the pending defers depend on.
	 */
	static class WifiMonitor extends AbstractExecutor {
		public final WifiManager mWifiManager;
		private boolean mRunning = false;
		boolean mIsValid = false;
		
		public WifiMonitor(ExecutorContext context) {
			super(context);
			mWifiManager = BaseUtil.saftyGetWifiManager(getContext());
		}
		
		public synchronized WifiMonitor start() {
			if (mWifiManager != null && !mRunning) {
				mRunning = true;
				// The initial state is read before registering so that tryScan and forceEnableWifi
				// can decide before the first state broadcast.
				mWifiState = mWifiManager.getWifiState();
				LogUtil.log("init wifistate: " + mWifiState);
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
				filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				getContext().registerReceiver(wifiReceiver, filter);
			}
			return this;
		}
		
		public synchronized WifiMonitor stop() {
			if (mWifiManager != null && mRunning) {
				mRunning = false;
				getContext().unregisterReceiver(wifiReceiver);
			}
			return this;
		}

		/**
		 * The Got clock uses BaseUtil.clock() for cache age and the Got time uses BaseUtil.now()
		 * for the record; -1 means no scan yet. The start clock holds Long.MAX_VALUE while a scan
		 * is pending and the real clock once startScan accepts.
		 */
		long mLastScanStartClock = -1, mLastScanGotClock = -1, mLastScanGotTime = -1;
		List<ScanResult> mLastScanResults = null;

		/**
		 * Pre-resolved shared defers are returned instead of building a new one for each fixed
		 * outcome.
		 */
		private final DeferredB<Boolean> forceWifiDone = new DeferredB<Boolean>().resolve(true);
		private final DeferredB<Boolean> forceWifiFail = new DeferredB<Boolean>().resolve(false);
		DeferredB<Boolean> forceDefer = null;
		/**
		 * Resolved with null, which callers take as a failed scan.
		 */
		private final DeferredB<ScanRecordVO> failScanDefer = new DeferredB<ScanRecordVO>().resolve(null);
		/**
		 * Guards scanDefer, the last-scan fields and forced-scan retries between tryScan, the
		 * timeout and the receiver.
		 */
		final Object scanLock = new Object();
		DeferredB<ScanRecordVO> scanDefer = null;
		
		/**
		 * try to make a fresh scan, if not possible, the returned defer resolves null<br/>
		 * NOTE. if you call this more than once in very short time, then only first one can make a real scan,<br/>
		 * the others will defer and return scan result which scanned for first caller.
		 * @param maxAgeMillis last scan must be newer than this
		 * @return a defer
		 */
		public DeferredB<ScanRecordVO> tryScan(long maxAgeMillis, boolean force) {
			LogUtil.log(Log.INFO, "locate", "tryScan(" + maxAgeMillis + ", " + force + ")");
			final DeferredB<ScanRecordVO> tryDefer;
			
			// The cache is used only when results exist and are fresh: with maxAgeMillis 10000 and
			// results received 4000 ms ago, the cached list is adapted and returned at once.
			if (BaseUtil.clock() - mLastScanGotClock < maxAgeMillis && mLastScanResults != null) {
				LogUtil.log("tryScan use cache");
				tryDefer = new DeferredB<ScanRecordVO>().resolve(LocateUtil.adaptScanRcd(mLastScanResults, mLastScanGotTime));
			} else if (isApEnable()) {
				LogUtil.log("tryScan fail: ap enabled");
				tryDefer = failScanDefer;
			} else if (mWifiState != WifiManager.WIFI_STATE_ENABLED && !force) {
				LogUtil.log("tryScan fail: force disable");
				tryDefer = failScanDefer;
			} else {
				synchronized(scanLock) {
					// Callers that arrive while a scan is pending share its defer and get the same
					// result.
					if (scanDefer != null) {
						LogUtil.log("tryScan use running def");
						tryDefer = scanDefer;
					} else {
						mLastScanStartClock = Long.MAX_VALUE;
						// scanAlways clears scanDefer once it resolves, so the next call that
						// misses the cache starts a new scan.
						tryDefer = scanDefer = new DeferredB<ScanRecordVO>().done(scanAlways);
						// The 8000 ms timeout covers the wait for Wi-Fi to enable; forceDone calls
						// touchUni again with 5000 ms once a scan is started.
						touchUni(scanTimeout, 8000L);
						LogUtil.log("set 8k");
						// forceDone runs when the force defer resolves, either at once from a
						// pre-resolved defer or later from the state receiver.
						forceEnableWifi(force).done(forceDone);
					}
				}
			}

			return tryDefer;
		}
		
		private DeferredB<Boolean> forceEnableWifi(boolean force) {
			final DeferredB<Boolean> ret;
			LogUtil.log("force: " + mWifiState + ", " + force);
			System.out.println("force: " + mWifiState + ", " + force);
			// ENABLING counts as ready, so startScan may run before Wi-Fi is up; a rejected
			// startScan then resolves the scan with null.
			if (mWifiState == WifiManager.WIFI_STATE_ENABLED || mWifiState == WifiManager.WIFI_STATE_ENABLING) {
				ret = forceWifiDone;
			} else if (mWifiState == WifiManager.WIFI_STATE_DISABLED && force) {
				// A pending force is shared rather than started a second time.
				if (forceDefer != null) {
					LogUtil.log("use running force def");
					ret = forceDefer;
				} else if (!forceWifi(true)) {
					ret = forceWifiFail;
				} else {
					// Forced mode makes the receiver disable configured networks on ENABLED, skip
					// validity updates and retry one empty scan; scanretry is reset for that
					// retry.
					forceon = true;
					scanretry = 0;
					System.out.println("forceEnableWifi:"+forceon);
					ret = forceDefer = new DeferredB<Boolean>().done(forceAlways);
				}
			} else {
				ret = forceWifiFail;
			}
			return ret;
		}
		
		int scanretry = 0;
		boolean forceon = false;		
		/**
		 * Holds the ids of the configured networks that disableNetwork turned off while in forced
		 * mode.
		 */
		Set<Integer> disabledNetIds = new HashSet<Integer>();
		
		/**
		 * Reads the hotspot state by reflection. When getWifiApState is missing, invoke on a null
		 * Method throws, which is caught here, so the result is false.
		 */
		private boolean isApEnable() {
			try {
				int state = (Integer) AP_StateGetter.invoke(mWifiManager);
				return AP_ENABLED == state || AP_ENABLING == state;
			} catch (Exception e) {}
			return false;
		}

		
		private static final Method AP_StateGetter = BaseUtil.saftyGetMethod(WifiManager.class, "getWifiApState");
		private static final int AP_ENABLED = BaseUtil.saftyGetIntStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLED");
		private static final int AP_ENABLING = BaseUtil.saftyGetIntStaticField(WifiManager.class, "WIFI_AP_STATE_ENABLING");
		
		/**
		 * Resolves a pending scan with whatever results are held, which may predate this scan or
		 * still be null.
		 */
		final Runnable scanTimeout = new Runnable() {
			public void run() {
				synchronized (scanLock) {
					if (scanDefer != null) {
						LogUtil.log("scan resolve");
						scanDefer.resolve(LocateUtil.adaptScanRcd(mLastScanResults, mLastScanGotTime));
					}
				}	
			};
		};

		final boolean forceWifi(boolean enabled) {
			boolean ret = false;
			try {
				LogUtil.log(Log.INFO, "locate", "force wifi: " + enabled);
			} catch (Exception e) {}
			return ret;
		}
		
		/**
		 * Clears the pending scan under the same lock that tryScan checks, so a new scan cannot
		 * start while the old defer is still set.
		 */
		private final DeferListener<ScanRecordVO> scanAlways = new DeferListener<ScanRecordVO>() {
			@Override
			public void onFinish(ScanRecordVO result) {
				synchronized (scanLock) {
					scanDefer = null;
				}
			}
		};
		
		private final DeferListener<Boolean> forceAlways = new DeferListener<Boolean>() {
			@Override
			public void onFinish(Boolean result) {
				forceDefer = null;
			}
		};

		/**
		 * Identity comparison works because resolve(true) autoboxes through Boolean.valueOf, which
		 * returns Boolean.TRUE. A rejected startScan resolves the pending scan with null; an
		 * accepted one records the start clock and sets a 5000 ms timeout.
		 */
		private final DeferListener<Boolean> forceDone = new DeferListener<Boolean>() {
			@Override
			public void onFinish(Boolean result) {
				if (Boolean.TRUE == result) {
					synchronized (scanLock) {
						boolean started = mWifiManager.startScan();
						LogUtil.log(Log.INFO, "locate", "startScan() " + started + (started || scanDefer == null? "" : ", scan reject"));
						if (!started) {
							if (scanDefer != null) {
								scanDefer.resolve(null);
							}
						} else {
							mLastScanStartClock = BaseUtil.clock();
							touchUni(scanTimeout, 5000L);
						}
					}
				} else if (scanDefer != null) {
					LogUtil.log("force fail, scan reject");
					scanDefer.resolve(null);
				}
			}
		};
		
		
		/**
		 * BSSIDs recorded at the last marking; the comparison removes entries from it and then
		 * replaces it.
		 */
		private List<String> markedScanResults;
		
		/**
		 * Compares BSSIDs across markings at least 15 s apart. Example: 10 old BSSIDs and a new
		 * scan where 3 of them reappear give remain 3 and max 10; 3 < 4 gives FAST, 6 remaining
		 * gives MED, and 7 or more gives NORMAL.
		 */
		final void calcuChangeRate() {
			//每15秒重新标记一次
			if (mLastScanResults == null || SystemClock.uptimeMillis() - markedScanClock < 15000) {
				return;
			}
			// A marking older than 45 s is treated as a first marking and only re-baselines.
			boolean markedTooOld = SystemClock.uptimeMillis() - markedScanClock > 45000;
			markedScanClock = SystemClock.uptimeMillis();
			List<String> newScanResults = new ArrayList<String>();
			if (markedScanResults == null || markedTooOld) {
				for (ScanResult sr : mLastScanResults) {
					newScanResults.add(sr.BSSID);
				}
				//第一次标记不计算，当成正常
				wifi_change_state = WIFI_NORMAL;
			} else {
				int oldCount = markedScanResults.size();
				for (ScanResult sr : mLastScanResults) {
					newScanResults.add(sr.BSSID);
					markedScanResults.remove(sr.BSSID);
				}
				// Counts old BSSIDs seen again; List.remove drops one occurrence per match, so a
				// repeated BSSID counts once for each time it appears in both lists.
				int remain = oldCount-markedScanResults.size();
				int max = Math.max(oldCount, newScanResults.size());
				if (remain < 0.4 * max) {
					wifi_change_state = WIFI_FAST;
				} else if (remain < 0.7 * max) {
					wifi_change_state = WIFI_MED;
				} else {
					wifi_change_state = WIFI_NORMAL;
				}
			}
			markedScanResults = newScanResults;
		}
		
		/**
		 * Change levels reported by getWifiChangeState, from slowest (1) to fastest (3).
		 */
		static final private int WIFI_FAST = 3;
		static final private int WIFI_MED = 2;
		static final private int WIFI_NORMAL = 1;
		
		private int wifi_change_state = WIFI_NORMAL;
		private long markedScanClock = -1;
		
		int getWifiChangeState() {
			return wifi_change_state;
		}
		
		/**
		 * Called under scanLock from the receiver after new results are stored.
		 */
		final void scanResolve() {
			if (scanDefer != null) {
				LogUtil.log("scan resolve");
				scanDefer.resolve(LocateUtil.adaptScanRcd(mLastScanResults, mLastScanGotTime));
			}
		}
		
		/**
		 * Updated only by the receiver after start; mWifiStateOld holds the previous state from
		 * the same broadcast.
		 */
		int mWifiState, mWifiStateOld;
		
		private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
						// A missing extra defaults to UNKNOWN, which falls into the default branch
						// and rejects pending defers.
						mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
						mWifiStateOld = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
						LogUtil.log("WIFI_STATE_CHANGED_ACTION: " + mWifiStateOld + " -> " + mWifiState+", "+forceon);
						
						synchronized (scanLock) {
							// Leaving ENABLED marks the data invalid, but not while in forced
							// mode.
							if (!forceon && mWifiState != WifiManager.WIFI_STATE_ENABLED && mWifiStateOld == WifiManager.WIFI_STATE_ENABLED) {
								mIsValid = false;
							}
							switch (mWifiState) {
							case WifiManager.WIFI_STATE_ENABLING:
								break;
								
							case WifiManager.WIFI_STATE_ENABLED:
								// In forced mode, each configured network that is not already
								// disabled is turned off, and its id is recorded when
								// disableNetwork succeeds.
								if (forceon) {
									List<WifiConfiguration> wcs;
									if ((wcs=mWifiManager.getConfiguredNetworks()) != null) {
										for (WifiConfiguration wc : wcs) {
											if (wc.status != WifiConfiguration.Status.DISABLED) {
												if (mWifiManager.disableNetwork(wc.networkId)) {
													disabledNetIds.add(wc.networkId);
												}
											}
										}
									}
								}
								// Resolving true runs forceDone, which starts the scan.
								if (forceDefer != null){
									forceDefer.resolve(true);
								}
								break;
					
							case WifiManager.WIFI_STATE_DISABLED:
							case WifiManager.WIFI_STATE_DISABLING:
							case WifiManager.WIFI_STATE_UNKNOWN:
							// Any disabled, disabling or unknown state fails both the pending scan
							// and the pending force.
							default:
								if (scanDefer != null) {
									LogUtil.log("scan reject by wifistate");
									scanDefer.resolve(null);
								}
								if (forceDefer != null){
									forceDefer.resolve(false);
								}
								break;
							}
						}
						
					} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
						// Results are stored from every scan-results broadcast, including scans
						// this class did not request, and they refresh the cache.
						List<ScanResult> results = mWifiManager.getScanResults();
						
						LogUtil.log("SCAN_RESULTS_AVAILABLE_ACTION, size: " + (results == null? "null": results.size()) +", " + mWifiState);
						System.out.println("SCAN_RESULTS_AVAILABLE_ACTION, size: " + (results == null? "null": results.size()) +", " + mWifiState);
						if (results != null) {
							synchronized (scanLock) {
								if (!forceon){
									mIsValid = true;
								}
								mLastScanResults = results;
								mLastScanGotTime = BaseUtil.now();
								mLastScanGotClock = BaseUtil.clock();
								
								if (forceon) {
									// In forced mode the first empty result triggers one more
									// startScan and returns without resolving; a second empty
									// result resolves with the empty list, and if no second
									// broadcast arrives the scheduled timeout resolves the scan
									// instead.
									if (results.size() == 0 && scanretry < 1){
										scanretry++;
										LogUtil.log(Log.INFO, "locate", "startScan again");
										System.out.println("startScan again");
										mWifiManager.startScan();
										return;
									}
								}
								
								scanResolve();
							}
							// Computed outside the lock, and only when Consts.monitorWifiChange is
							// set.
							if (Consts.monitorWifiChange)
								calcuChangeRate();
						}
					}
				} catch (Exception e) {}
			}
		};
		
		/**
		 * 获取连接上wifi的接口
		 * @param gainTime 获取时间
		 * @return WifiMInfo
		 */
		public WifiMInfo gainWifi(long gainTime){
			// Returns null without a WifiManager; otherwise it wraps the connected-network info
			// from LocateUtil.adaptLinkedWifi with gainTime.
			if(mWifiManager == null){
				return null;
			}
			WifiMInfo wifiM = new WifiMInfo();
			wifiM.setGainTime(gainTime);
			wifiM.setLinkedWifi(LocateUtil.adaptLinkedWifi(mWifiManager,gainTime));
			return wifiM;
		}
		
		/**
		 * Becomes true on a scan-results broadcast outside forced mode and false when Wi-Fi leaves
		 * ENABLED outside forced mode.
		 */
		public boolean isValid() {
			return mIsValid;
		}
	}

}
