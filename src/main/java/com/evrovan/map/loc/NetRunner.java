/*
 * Scans Wi-Fi, gathers cell, phone, GPS and app details into a LocateBasis2, encrypts it and posts
 * it as a form to Consts.serverUrl, then turns the JSON reply into an SGLocation. Each result
 * passes through a shared LocCache, which may replace an implausible jump with the previous fix,
 * before the caller's Deferred is resolved or rejected. The four monitors are started and stopped
 * together through start and stop, and prepareBasis reads them while a request is built. A static
 * lastState string carries the server's state token from one reply into the next request, across
 * all instances.
 */
package com.evrovan.map.loc;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class NetRunner {
	private static final String VERSION = "1.3";
	final pmonitor.TeleMonitor mTeleMonitor;
	final pmonitor.WifiMonitor mWifiMonitor;
	final pmonitor.GPSMonitor mGpsLocMonitor;
	final pmonitor.NetConnMonitor mNetConMonitor;
	private final putil.ExecutorContext context;
	/**
	 * Shared by every instance. It starts empty, is sent as the state form field, and is
	 * overwritten only by a non-blank s value in a successful reply.
	 */
	private static String lastState = "";
	/**
	 * Bytes decoded from the stored UUID text by getUUID, or empty if that failed.
	 */
	private final byte[] uuid;
	private String versionName;
	private String packageName;

	/**
	 * One slot in the LocCache. loc is null for a failed result, and adjusted marks an entry whose
	 * returned location was replaced by the previous fix.
	 */
	static class CacheInfo {
		private SGLocation loc = null;
		private boolean adjusted = false;

		private CacheInfo() {
		}

		private CacheInfo(SGLocation loc) {
			this.loc = loc;
		}
	}

	/**
	 * Holds recent results newest first, capped at six by addInfo.
	 */
	static class LocCache {
		private LinkedList<CacheInfo> cacheLs = new LinkedList<CacheInfo>();

		private LocCache() {
		}

		// A new location farther from the last one than a plausible speed allows is replaced by the last one
		public synchronized SGLocation offer(LocateBasis2 basis, SGLocation newloc) {
			if (Consts.adjustFlag) {
				if (newloc.hasError()) {
					CacheInfo info = new CacheInfo();
					addInfo(info);
				}else {
					CacheInfo info = new CacheInfo(newloc);
					final CacheInfo firstInfo = cacheLs.isEmpty() ? null : cacheLs.getFirst();
					// No adjustment happens with an empty cache or right after an error entry or
					// an adjusted entry, so a replaced fix is never used to replace the next one.
					boolean mayAdjust = !(firstInfo == null || firstInfo.loc == null || firstInfo.adjusted);
					if(mayAdjust){
						double speed = Double.MAX_VALUE;
						final long newCreateClock = newloc.getCreateClock();
						// The speed estimate is the lowest speed implied against the five newest
						// entries, and the loop stops at the first entry more than five minutes
						// older. For example, 600 m from an entry 30000 ms older gives
						// 600*1000/30000 = 20, which the floor below lifts to 40.
						final int count = Math.min(5, cacheLs.size());
						for (int i = 0; i < count; i++) {
							final SGLocation iterLoc = cacheLs.get(i).loc;
							if (iterLoc == null)
								continue;
							if (newCreateClock - iterLoc.getCreateClock() > 5 * 60 * 1000)
								break;
							speed = Math.min(speed,
									SGLocation.distance(newloc, iterLoc) * 1000 / (newCreateClock - iterLoc.getCreateClock()));
						}
						// If no entry was usable, the default of 40 is kept; otherwise any speed
						// below 40 is raised to 40.
						speed = speed == Double.MAX_VALUE ? 40 : Math.max(40, speed);
						// Speed is metres per second, while create clocks are in milliseconds.
						// The allowed distance uses at least 5 ms of elapsed time. For example,
						// speed 40 over 1000 ms gives 40, which is then raised to the two
						// accuracies summed if that is larger.
						double maxDis = speed * Math.max(5, newCreateClock - firstInfo.loc.getCreateClock()) / 1000;
						maxDis = Math.max(maxDis, newloc.accuracy + firstInfo.loc.accuracy);
						if (SGLocation.distance(newloc, firstInfo.loc) > maxDis) {
							// The cache keeps the original new location, while the caller gets
							// SGLocation.copyFrom built with the previous fix.
							addInfo(info);
							info.adjusted = true;
							newloc = SGLocation.copyFrom(newloc, firstInfo.loc);
						} else {
							addInfo(info);
						}
					} else {
						addInfo(info);
					}
				}
			}			
			// With Consts.adjustFlag off, nothing is cached and the location is returned
			// unchanged.
			return newloc;
		}

		private void addInfo(CacheInfo info) {
			cacheLs.addFirst(info);
			while (cacheLs.size() > 6) {
				cacheLs.removeLast();
			}
		}
	}

	private final LocCache cache = new LocCache();
	private Coord coordinate = Coord.SG;
	private byte flag = 0;
	private boolean mRunning = false;
	private String userkey;

	NetRunner(putil.ExecutorContext context) {
		// context must be set before getUUID, which reads shared preferences through it.
		this.context = context;
		mWifiMonitor = new pmonitor.WifiMonitor(context);
		mTeleMonitor = new pmonitor.TeleMonitor(context);
		mGpsLocMonitor = new pmonitor.GPSMonitor(context);
		mNetConMonitor = new pmonitor.NetConnMonitor(context.getContext());
		uuid = getUUID();
		try {
			PackageInfo packageInfo = context.getContext().getPackageManager()
					.getPackageInfo(context.getContext().getPackageName(), 0);
			// If the package lookup fails, versionName and packageName stay null, and prepareBasis
			// leaves the product fields unset.
			versionName = packageInfo.versionName;
			packageName = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void setKey(String key) {
		userkey = key;
	}

	public void setCoordinate(Coord coord) {
		coordinate = coord;
	}

	public void setFlag(byte mFlag) {
		flag = mFlag;
	}

	/**
	 * Guarded by mRunning, so repeated calls start the monitors only once; stop mirrors this.
	 */
	public synchronized void start() {
		if (!mRunning) {
			mRunning = true;
			Log.d("Google2", "NetRunner.start()");
			mWifiMonitor.start();
			mTeleMonitor.start();
			mGpsLocMonitor.start();
			mNetConMonitor.start();
		}
	}

	public synchronized void stop() {
		if (mRunning) {
			mRunning = false;
			Log.d("Google2", "NetRunner.stop()");
			mWifiMonitor.stop();
			mTeleMonitor.stop();
			mGpsLocMonitor.stop();
			mNetConMonitor.stop();
		}
	}

	public boolean isGpsEnabled() {
		return mGpsLocMonitor.isGpsEnabled();
	}

	public long getLastGpsFixClock() {
		return mGpsLocMonitor.getLastGpsFixClock();
	}
	
	public void setLastGpsFixClock(long clock) {
		mGpsLocMonitor.setLastGpsFixClock(clock);
	}

	public boolean isNetEnabled() {
		return mNetConMonitor.isNetEnabled();
	}

	/**
	 * Drives one request. run starts a 500 ms Wi-Fi scan, and the scan listener builds a
	 * LocateBasis2 and hands a NetTask to the executor. The outcome reaches defer through
	 * submitResult.
	 */
	class NetLocateTask implements Runnable {
		private volatile boolean aborted = false;
		private final pdefer.Deferred<SGLocation, SGLocation> defer;
		private volatile NetTask netTask = null;
		private long startClock;

		public NetLocateTask(pdefer.Deferred<SGLocation, SGLocation> defer) {
			this.defer = defer;
			startClock = SystemClock.elapsedRealtime();
		}

		/**
		 * Every result, error or not, goes through the shared cache first, so an error also enters
		 * its history and blocks the next adjustment.
		 */
		private void submitResult(LocateBasis2 basis, SGLocation loc) {
			putil.LogUtil.log(4, "upload", "&mid=8&cost=" + (SystemClock.elapsedRealtime() - startClock));
			loc = NetRunner.this.cache.offer(basis, loc);
			if (!loc.hasError()){
				defer.resolve(loc);
			}
			else {
				defer.reject(loc);
			}
		}

		/**
		 * Sets the flag that is checked at each stage of run and NetTask.run, and cancels the
		 * NetTask once one exists.
		 */
		public void abort() {
			aborted = true;
			if (netTask != null)
				netTask.abort();
		}

		private boolean isAborted() {
			return aborted;
		}

		@Override
		public void run() {
			if (isAborted()) {
				putil.LogUtil.log("aborted: A");
				return;
			}
			putil.LogUtil.log("NetLocateTask.run(), Start scanning Wi-Fi");
			mWifiMonitor.tryScan(500L, false).done(scanAlways);
		}

		private final pdefer.DeferListener<pdomain.ScanRecordVO> scanAlways = new pdefer.DeferListener<pdomain.ScanRecordVO>() {
			@Override
			public void onFinish(pdomain.ScanRecordVO rst) {
				NetLocateTask.this.callNetTask(rst);
			}
		};

		private void callNetTask(pdomain.ScanRecordVO scanRecord) {
			// scanRecord is null when no scan result arrived; the request still goes ahead without
			// Wi-Fi data.
			putil.LogUtil.log("callNetTask" + ((scanRecord == null) ? " with no scan result" : ""));
			LocateBasis2 basis = new LocateBasis2();
			basis.setScanRcd(scanRecord);
			netTask = new NetTask(this, basis);
			context.getExecutor().execute(netTask);
		}
	}

	class NetTask implements Runnable {
		private final NetLocateTask task;
		private final LocateBasis2 basis;
		private volatile HttpPost httpPost = null;

		private NetTask(NetLocateTask task, LocateBasis2 basis) {
			this.task = task;
			this.basis = basis;
		}

		public void abort() {
			if (httpPost != null) {
				httpPost.abort();
			}
		}

		/**
		 * Fills the basis from the telephony, Wi-Fi and GPS monitors and from the values given to
		 * setKey, setCoordinate and setFlag. Empty key, version or package values are left unset.
		 */
		private void prepareBasis() {
			basis.setHistoryGsmCellLs(mTeleMonitor.copyGsmCell());
			basis.setHistoryCdmaCellls(mTeleMonitor.copyCdmaCell());
			basis.setPhoneType(mTeleMonitor.getPhoneType());
			final TelephonyManager teleManager = mTeleMonitor.getTeleManager();
			basis.setDeviceId(teleManager.getDeviceId());
			basis.setSubscriberId(teleManager.getSubscriberId());
			basis.setModel(Build.MODEL);
			basis.setUuid(uuid);
			basis.setNetworkOperator(teleManager.getNetworkOperator());
			basis.setNetworkType(teleManager.getNetworkType());
			basis.setSimOperator(teleManager.getSimOperator());
			basis.setIsNetworkRoaming(teleManager.isNetworkRoaming());
			if (!putil.BaseUtil.isEmpty(userkey))
				basis.setUserSmKey(userkey);
			if (!putil.BaseUtil.isEmpty(versionName))
				basis.setProductVersion(versionName);
			if (!putil.BaseUtil.isEmpty(packageName))
				basis.setProductName(packageName);
			final WifiManager mWifiManager = mWifiMonitor.mWifiManager;
			basis.setAllCellGroup(putil.LocateUtil.adapterAllCells(teleManager));
			basis.setHostWifi(putil.LocateUtil.adaptLinkedWifi(mWifiManager, putil.BaseUtil.now()));
			basis.lastGpsLocation = mGpsLocMonitor.getLastGpsLocation();
			basis.lastNetworkLocation = mGpsLocMonitor.getLastNetworkLocation();
			basis.coord = coordinate;
			basis.showflag = flag;
		}

		@Override
		public void run() {
			putil.LogUtil.log("NetTask.run()");
			if (task.isAborted()) {
				putil.LogUtil.log("aborted: B");
				return;
			}
			prepareBasis();
			if (task.isAborted()) {
				putil.LogUtil.log("aborted: C");
				return;
			}
			// Consts.extra is appended as a query string only when it is non-empty.
			String url = Consts.serverUrl + (putil.BaseUtil.isEmpty(Consts.extra) ? "" : ("?" + Consts.extra));
			List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
			// A null from the encrypter ends the request with an error of code 2 and no network
			// call.
			String data = new LocateEncrypter(basis).build();
			if (data == null) {
				putil.LogUtil.log("build data error");
				SGLocation retError = new SGLocation(2, "ERROR_BUILD_DATA");
				task.submitResult(basis, retError);
				return;
			}
			try {
				params.add(new BasicNameValuePair("ver", VERSION));
				params.add(new BasicNameValuePair("data", data));
				params.add(new BasicNameValuePair("state", lastState));
				putil.LogUtil.log("url=" + url);
				putil.LogUtil.log("data=" + data + "&ver=" + VERSION + "&state=" + lastState);
			} catch (Exception e) {
				putil.LogUtil.log("error: " + e.getMessage());
			}
			UrlEncodedFormEntity entity = null;
			try {
				// Parameters are form-encoded in the GBK charset.
				entity = new UrlEncodedFormEntity(params, "GBK");
				entity.setContentType("application/x-www-form-urlencoded");
			} catch (UnsupportedEncodingException e) {
			}
			// This is the last abort check before the blocking post. An abort after this point
			// only stops the finally block from submitting the result.
			if (task.isAborted()) {
				putil.LogUtil.log("aborted: D");
				return;
			}
			final putil.IHttpResponse resp = putil.HttpUtils.httpPost(url, entity);
			SGLocation retLoc = null;
			try {
				int rtnCode = resp.getResponseCode();
				if (rtnCode == 200) {
					String rawXML = resp.getResponseText();
					JSONObject rtn = null;
					try {
						rtn = new JSONObject(rawXML);
					} catch (Exception e) {
					}
					if (rtn != null) {
						// The e field picks the outcome. A value of 0 builds a location, 2 gives a
						// deny error with code 1, and any other value gives a server failure with
						// code 2. A missing e counts as 0.
						int e_code = rtn.optInt("e", 0);
						switch (e_code) {
						case 0:
							retLoc = new SGLocation((byte) 5);
							retLoc.resp = rtn;
							retLoc.setLonLat(rtn.optDouble("x", 0), rtn.optDouble("y", 0), coordinate);
							retLoc.accuracy = (float) rtn.optDouble("r", 0);
							retLoc.province = rtn.optString("r1", "");
							retLoc.city = rtn.optString("r2", "");
							retLoc.county = rtn.optString("r3", "");
							retLoc.address = rtn.optString("a", "");
							int confidence = rtn.optInt("l", 1);
							// Only 2 or 3 are kept; any other value, such as 0 or 5, becomes 1.
							retLoc.confidence = (byte) ((confidence == 2 || confidence == 3) ? confidence : 1);
							String lastStat = rtn.optString("s", "");
							if (!lastStat.trim().equals(""))
								lastState = lastStat;
							retLoc.wifiChangeState = mWifiMonitor.getWifiChangeState();
							break;
						case 2:
							retLoc = new SGLocation(1, "ERROR_SERVER_DENY");
							break;
						default:
							retLoc = new SGLocation(2, "ERROR_SERVER_FAIL");
						}
					} else {
						retLoc = new SGLocation(2, "ERROR_SERVER_RETURN");
					}
				} else {
					putil.LogUtil.log("rtn code: " + rtnCode);
					retLoc = new SGLocation(2, "ERROR_SERVER_CODE");
				}

			} catch (Exception e) {
				// Any exception while reading or parsing the reply becomes ERROR_NET_CONNECT.
				putil.LogUtil.log(e.getMessage());
				putil.LogUtil.log(e.getLocalizedMessage());
				e.printStackTrace();
				retLoc = new SGLocation(2, "ERROR_NET_CONNECT");
			}
			finally {
				// An aborted request never reaches the cache or the Deferred.
				if (!task.isAborted())
					task.submitResult(basis, retLoc);
				else
					putil.LogUtil.log("aborted: E");
			}
			return;
		}
	}

	/**
	 * Reads SDKUUID from the SGLocSDK preferences, creating and committing a random UUID if it is
	 * absent. It then removes the hyphens and hex-decodes two characters per byte, so a
	 * 36-character UUID gives 32 digits and 16 bytes. Any exception yields an empty array.
	 */
	private byte[] getUUID() {
		byte[] tuuid = new byte[] {};
		try {
			SharedPreferences pref = context.getContext().getSharedPreferences("SGLocSDK", 0);
			String uuidStr = pref.getString("SDKUUID", "");
			if(uuidStr == null || "".equals(uuidStr)) {
				uuidStr = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("SDKUUID", uuidStr);
				editor.commit();
			}
			putil.LogUtil.log("getUUID: " + uuidStr);
			uuidStr = uuidStr.replaceAll("[-]", "");
			tuuid = new byte[uuidStr.length() / 2];
			for (int i = 0; i < tuuid.length; i++) {
				tuuid[i] = (byte) Integer.parseInt(uuidStr.substring(i * 2, i * 2 + 2), 16);
			}
		} catch (Exception e) {
			tuuid = new byte[] {};
		}
		return tuuid;
	}
}
