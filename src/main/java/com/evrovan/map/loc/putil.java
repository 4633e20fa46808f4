/*
 * Collects Android device, Wi-Fi and cell-tower readings into value objects for a location
 * component, and also runs background work, writes logs and files, converts map coordinates, sends
 * HTTP requests and Base64-encodes bytes. ExecutorContext owns a lazily built thread pool and a
 * looper thread, and AbstractExecutor subclasses reach both through it to run tasks or to post and
 * cancel delayed Runnables. LocateUtil reads telephony state, partly through reflection resolved
 * once at class load, and adapterAllCells passes each cell identifier through BaseUtil validators
 * before adding it. Logging goes through the static mLogger, which LogUtil installs when it loads
 * and which can copy lines to external storage through SDCardLog and FileOperate. HTTP calls go
 * through the replaceable mHttpProvider.
 */
package com.evrovan.map.loc;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static nested types and static fields; the shared static state is mHttpProvider and
 * mLogger, both assignable from anywhere in the package.
 */
class putil {

	/* * * * * * * * * * * * * * * *utilities * * * * * * * * * * * * * * * */
	
	/** 基础工具类 */
	static class BaseUtil {

		/** Log tags of the SDK's own logs. */
		enum LogType {
			/**
			 * The single constant; getName() returns the tag text given here, not the enum
			 * constant's name.
			 */
			passive("locate_passive");

			private final String name;

			LogType(String name) {
				this.name = name;
			}

			public String getName() {
				return name;
			}
		}

		/**
		 * Wall-clock time, used to stamp the cell value objects; it moves when the system clock is
		 * changed, unlike clock().
		 */
		public static long now() {
			return System.currentTimeMillis();
		}

		/**
		 * Milliseconds since boot, deep sleep included, and not affected by clock changes, so the
		 * difference between two calls gives real elapsed time.
		 */
		public static long clock() {
			return SystemClock.elapsedRealtime();
		}

		/**
		 * Treats null, the empty string and strings made only of whitespace as empty; "  \t"
		 * matches \s+ and returns true, while " a " returns false.
		 */
		public static boolean isEmpty(String s) {
			return null == s || "".equals(s) || s.matches("\\s+");
		}

		/**
		 * Skips null values, so a key is never written with null; the JSONException that
		 * JSONObject.put raises for NaN or infinite numbers is swallowed and the key is left out.
		 */
		public static void optPut(JSONObject json, String key, Object value) {
			if (null != value) {
				try {
					json.put(key, value);
				} catch (JSONException e) {
					// ignore
				}
			}
		}

		public static Handler newLoopHandler() {
			return newLoopHandler("Looper Thread", android.os.Process.THREAD_PRIORITY_DEFAULT);
		}

		/**
		 * Starts a new HandlerThread and binds a Handler to its looper; getLooper blocks until the
		 * thread has prepared that looper, so the returned Handler can be posted to at once. The
		 * thread keeps running until closeLoopHandler quits it.
		 */
		public static Handler newLoopHandler(String name, int priority) {
			HandlerThread thread = new HandlerThread(name, priority);
			thread.start();
			return new Handler(thread.getLooper());
		}

		/**
		 * Does nothing for a null handler; quitting drops the messages still queued on that
		 * looper.
		 */
		public static void closeLoopHandler(Handler handler) {
			if (null != handler && null != handler.getLooper()) {
				handler.getLooper().quit(); /* 会中断掉某些耗时的URLConnection.connect等操作 */
			}
		}

		/** 十六进制到10进制mac地址 */
		public static long mac2Long(String mac) {
			// Accepts only six colon-separated two-digit hex groups, in either case; the groups
			// are joined and read as one 48-bit hex number, so "00:1A:2B:3C:4D:5E" becomes
			// 0x001A2B3C4D5E. Null or any other format gives -1, which long2Mac maps back to null.
			if (null != mac) {
				Matcher m = ptnMac.matcher(mac);
				if (m.matches()) {
					return Long.parseLong(new StringBuilder(m.group(1)).append(m.group(2)).append(m.group(3)).append(m.group(4)).append(m.group(5)).append(m.group(6)).toString(), 16);
				}
			}
			return -1;
		}

		static private Pattern ptnMac = Pattern.compile("^([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2}):([0-9a-fA-F]{2})$");

		/** 10进制到十六进制mac地址 */
		public static String long2Mac(long n) {
			// -1 is the sentinel that mac2Long returns for bad input, and it yields null here. For
			// 0x1A2B3C4D5E the masked and or-ed value prints as "1001a2b3c4d5e"; dropping the
			// first digit gives "001a2b3c4d5e" with its leading zeros kept.
			if (n != -1) {
				String s = Long.toHexString((n & 0x0000FFFFFFFFFFFFL) | 0x0001000000000000L); /* 再或一位保证长度 */
				StringBuilder sb = new StringBuilder(s).deleteCharAt(0);
				// Colons are inserted from the right end first, so each insert leaves the earlier
				// indices unshifted and the result is "00:1a:2b:3c:4d:5e"; the hex digits come out
				// lower case, so upper-case input does not survive a round trip through mac2Long.
				return sb.insert(10, ':').insert(8, ':').insert(6, ':').insert(4, ':').insert(2, ':').toString();
			} else {
				return null;
			}
		}

		/** 将已知String的utf-8 byte[]化 */
		public static byte[] getUTF8Bytes(String s) {
			// Null in, null out; every Java platform supports UTF8, so the catch is not reached in
			// practice.
			if (null != s) {
				try {
					return s.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					/* this exception will never happen */
				}
			}
			return null;
		}
		
		/* 两个Int合成一个Long */
		public static long combine(int n1, int n2) {
			// n1 becomes the high 32 bits and n2 the low 32 bits; masking n2 with 0xFFFFFFFFL
			// stops a negative int from sign-extending over the high half. For example, combine(1,
			// -1) is 0x00000001FFFFFFFF.
			return (0xFFFFFFFFL & n1) << 32 | (0xFFFFFFFFL & n2);
		}
		/**
		 * Inverse of combine: split(0x00000001FFFFFFFFL) returns {1, -1}, and the unsigned shift
		 * keeps sign bits out of the high half.
		 */
		public static int[] split(long n) {
			return new int[] { (int) (n >>> 32 & 0xFFFFFFFFL), (int) (0xFFFFFFFFL & n) };
		}

		/***
		 * 避免部分手机不支持，没有的话用ANDROID_ID
		 */
		public static String saftyGetDeviceId(Context ctx) {
			// Prefers the telephony device id. If that is blank or the call throws, for example
			// without the phone-state permission, it falls back to ANDROID_ID with the prefix
			// "ad_", which marks the fallback source. Returns null when neither source gives a
			// non-blank value.
			String deviceid = null;

			try {
				deviceid = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (!BaseUtil.isEmpty(deviceid)) {
					return deviceid;
				}
			} catch (Exception ex) {
				/* ignore */
			}

			try {
				deviceid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (!BaseUtil.isEmpty(deviceid)) {
					return "ad_" + deviceid;
				}
			} catch (Exception e) {
				/* ignore */
			}
			return null;
		}

		/**
		 * Each saftyGet...Manager method returns null instead of throwing when getSystemService
		 * fails, so callers must check for null, as adaptLinkedWifi and adapterAllCells do.
		 */
		public static LocationManager saftyGetLocationManager(Context ctx) {
			LocationManager lm = null;
			try {
				lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			} catch (Exception e) {
				/* ignore */
			}
			return lm;
		}

		public static TelephonyManager saftyGetTelephonyManager(Context ctx) {
			TelephonyManager tm = null;
			try {
				tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				/* ignore */
			}
			return tm;
		}

		public static WifiManager saftyGetWifiManager(Context ctx) {
			WifiManager wm = null;
			try {
				wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			} catch (Exception e) {
				/* ignore */
			}
			return wm;
		}

		public static ConnectivityManager saftyGetConnectivityManager(Context ctx) {
			ConnectivityManager cm = null;
			try {
				cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			} catch (Exception e) {
				/* ignore */
			}
			return cm;
		}
		
		/**
		 * Any exception, including one from a null tm or a missing location permission, gives
		 * null.
		 */
		public static CellLocation saftyGetCellLocation(TelephonyManager tm) {
			CellLocation cl = null;
			
			try {
				cl = tm.getCellLocation();
			} catch (Exception e) {
			}
			
			return cl;
		}
		
		/**
		 * Returns null on any failure, which adapterAllCells treats the same as an empty list.
		 */
		public static List<NeighboringCellInfo> saftyGetNeighboringCellInfo(TelephonyManager tm) {
			List<NeighboringCellInfo> nbs = null;
			
			try {
				nbs = tm.getNeighboringCellInfo();
			} catch (Exception e) {
			}
			
			return nbs;
		}

		/**
		 * Finds public fields only (getField), inherited ones included. Passing cls to field.get
		 * works only for a static field, since the receiver is ignored there; for an instance
		 * field it throws, and the method returns null.
		 */
		public static Object saftyGetStaticField(Class<?> cls, String name) {
			try {
				Field field = cls.getField(name);
				field.setAccessible(true);
				if (null != field) {
					return field.get(cls); // just for static constant
				}
			} catch (Exception e) {
				// ignore
			}
			return null;
		}

		/**
		 * Returns -1 when the field is missing or is not an int, so a field whose real value is -1
		 * cannot be told apart from a missing one.
		 */
		public static int saftyGetIntStaticField(Class<?> cls, String name) {
			Object obj = saftyGetStaticField(cls, name);
			return obj instanceof Integer ? (Integer) obj : -1;
		}

		/**
		 * Finds only public methods that take no arguments, inherited ones included; null when
		 * there is none.
		 */
		public static Method saftyGetMethod(Class<?> cls, String name) {
			Method method = null;
			try {
				method = cls.getMethod(name);
			} catch (Exception e) {
				// ignore
			}
			return method;
		}

		/* for gsm */
		public static boolean isValidMccMnc(int mcc, int mnc) {
			// Range check only: mcc must have three digits (100..999), and mnc must lie in 0..999.
			return mcc >= 100 && mcc <= 999 && mnc >= 0 && mnc <= 999;
		}

		/* for gsm */
		public static boolean isValidLacCid(int lac, int cid) {
			// Rejects Integer.MAX_VALUE, which the platform cell APIs report for an unknown value,
			// any negative value, and the pair 0/0. For example, lac 100 with cid 0 passes, while
			// lac 0 with cid 0 fails.
			return lac != Integer.MAX_VALUE && cid != Integer.MAX_VALUE && lac >= 0 && cid >= 0 && !(lac == 0 && cid == 0) && !(lac == -1 && cid == -1);
		}

		/* for gsm */
		public static boolean isValidPsc(int psc) {
			// Applies the same MAX_VALUE and negative checks to a scrambling code or physical cell
			// id; 0 is accepted.
			return psc != Integer.MAX_VALUE && psc >= 0;
		}

		/* for cdma */
		public static boolean isValidCdma(int sid, int bsid, int nid) {
			// All three ids must be known and non-negative, and they may not all be zero at once;
			// sid 0, bsid 5, nid 0 passes.
			return sid != Integer.MAX_VALUE && bsid != Integer.MAX_VALUE && nid != Integer.MAX_VALUE && sid >= 0 && bsid >= 0 && nid >= 0 && !(sid == 0 && bsid == 0 && nid == 0);
		}

		/* 未登记的MCC视为有效 */
		public static boolean isGoodMccMnc(int mcc, int mnc) {
			// An mcc with no entry in mccMncMap is accepted for any mnc; a listed mcc passes only
			// if its mnc bit is set. For example, 460 with mnc 11 returns true and 460 with mnc 9
			// returns false. BitSet.get throws for a negative mnc, so callers must pass mnc >= 0.
			BitSet set = mccMncMap.get(mcc);
			if (null == set) {
				return true;
			} else {
				return set.get(mnc);
			}
		}

		/**
		 * Read-only after the static initializer below; each BitSet has bit n set for every
		 * accepted mnc n of its mcc key.
		 */
		private final static HashMap<Integer, BitSet> mccMncMap = new HashMap<Integer, BitSet>();
		static {
			BitSet cn = new BitSet();
			for (int bit : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20 }) {
				cn.set(bit, true);
			}
			mccMncMap.put(460, cn);

			BitSet hk = new BitSet();
			for (int bit : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 22, 29 }) {
				hk.set(bit, true);
			}
			mccMncMap.put(454, hk);

			BitSet mo = new BitSet();
			for (int bit : new int[] { 0, 1, 2, 3, 4, 5 }) {
				mo.set(bit, true);
			}
			mccMncMap.put(455, mo);
			
			BitSet tw = new BitSet();
			for (int bit : new int[] { 1, 5, 6, 11, 88, 89, 92, 93, 97, 99 }) {
				tw.set(bit, true);
			}
			mccMncMap.put(466, tw);
		}
	}

	/** 回调Handler */
	static abstract class AbstractExecutor {

		/**
		 * Supplies the pool, the touch handler and the Android Context; the constructor does not
		 * check it, so every method below needs a non-null ExecutorContext.
		 */
		protected ExecutorContext ctx;

		AbstractExecutor(ExecutorContext executorCtx) {
			this.ctx = executorCtx;
		}

		public Context getContext() {
			return ctx.getContext();
		}

		/**
		 * Runs r on a pool thread; the pool creates its executor and threads on first use.
		 */
		public void execute(Runnable r) {
			Executor executor = ctx.getExecutor();
			if (null != executor) {
				executor.execute(r);
			} else {
				LogUtil.log(Log.DEBUG, "locate", "executor is null, failed to execute task");
			}
		}

		public Handler getTouchHandler() {
			return ctx.getTouchHandler();
		}

		/**
		 * Posts r to the single touch thread, so tasks sent through touchNow and touchUni run one
		 * at a time, in posting order apart from delays.
		 */
		public void touchNow(Runnable r) {
			Handler handler = ctx.getTouchHandler();
			if (null != handler) {
				handler.post(r);
			} else {
				LogUtil.log(Log.DEBUG, "locate", "touch handler is null, failed to touch task");
			}
		}

		/**
		 * Keeps at most one pending copy of r. Any earlier posting of the same Runnable instance
		 * is removed before reposting, so repeated calls push the run time back to delay
		 * milliseconds after the latest call. Matching is by object identity, so a freshly created
		 * Runnable on each call is not deduplicated.
		 */
		public void touchUni(Runnable r, long delay) {
			Handler handler = ctx.getTouchHandler();
			if (null != handler) {
				handler.removeCallbacks(r); // idempotence
				handler.postDelayed(r, delay);
			} else {
				LogUtil.log(Log.DEBUG, "locate", "touch handler is null, failed to touch task");
			}
		}

		/**
		 * Removes only the pending posts of this Runnable instance; a run already in progress is
		 * not stopped.
		 */
		public void touchCancel(Runnable r) {
			Handler handler = ctx.getTouchHandler();
			if (null != handler) {
				handler.removeCallbacks(r);
			}
		}
	}

	/** 保存回调Handler、LooperHandler的装配类 */
	static class ExecutorContext {
		private final Context ctx;
		private final Handler mHandler;

		/**
		 * Builds the pool object, which creates no threads before its first task, and starts the
		 * touch looper thread right away.
		 */
		ExecutorContext(Context ctx) {
			this.ctx = ctx;
			this.pool = new SimpleThreadPool();
			this.mHandler = BaseUtil.newLoopHandler("Touch Thread", android.os.Process.THREAD_PRIORITY_DEFAULT);
		}

		public Executor getExecutor() {
			return pool;
		}

		private final SimpleThreadPool pool;

		public Handler getTouchHandler() {
			return mHandler;
		}

		/**
		 * Stops the pool from taking new work while its queued tasks still finish, then quits the
		 * touch looper, which drops its pending posts. After this, tasks given to an already built
		 * pool are discarded without error by DiscardOldestPolicy.
		 */
		public void shutdown() {
			this.pool.shutdown();
			BaseUtil.closeLoopHandler(mHandler);
		}

		public Context getContext() {
			return ctx;
		}
	}

	/** 基站、wifi信息的适配 */
	static class LocateUtil {

		/**
		 * Matches either the empty string, captured as group 1, or a bracketed list of two to five
		 * signed integers, each with an optional name and '=' in front, captured in groups 2 to 6.
		 * For example, "[100,200,7,300,400]" fills groups 2..6 with 100, 200, 7, 300 and 400.
		 */
		private static final Pattern gsmStrPtn = Pattern.compile("^()$|\\[(?:[^,]*=)?([+-]?\\d+)[ ]*,[ ]*(?:[^,]*=)?([+-]?\\d+)(?:[ ]*,[ ]*(?:[^,]*=)?([+-]?\\d+))?(?:[ ]*,[ ]*(?:[^,]*=)?([+-]?\\d+))?(?:[ ]*,[ ]*(?:[^,]*=)?([+-]?\\d+))?\\]");

		/**
		 * Resolved once when LocateUtil loads; on a platform that lacks a class the field is null,
		 * and so is every Method built from it.
		 */
		private static final Class<?> cls_CellInfo = getClass("android.telephony.CellInfo");
		private static final Class<?> cls_CellInfoGsm = getClass("android.telephony.CellInfoGsm");
		private static final Class<?> cls_CellInfoCdma = getClass("android.telephony.CellInfoCdma");
		private static final Class<?> cls_CellInfoWcdma = getClass("android.telephony.CellInfoWcdma");
		private static final Class<?> cls_CellInfoLte = getClass("android.telephony.CellInfoLte");
		private static final Class<?> cls_CellIdentityGsm = getClass("android.telephony.CellIdentityGsm");
		private static final Class<?> cls_CellIdentityCdma = getClass("android.telephony.CellIdentityCdma");
		private static final Class<?> cls_CellIdentityWcdma = getClass("android.telephony.CellIdentityWcdma");
		private static final Class<?> cls_CellIdentityLte = getClass("android.telephony.CellIdentityLte");

		/**
		 * Each entry is a public no-argument getter; a null one makes callMethod return null, and
		 * adapterAllCells then skips that cell.
		 */
		private static final Method mth_tm_getAllCellInfo = getMethod(TelephonyManager.class, "getAllCellInfo");
		private static final Method mth_gsm_getIdentity = getMethod(cls_CellInfoGsm, "getCellIdentity");
		private static final Method mth_cdma_getIdentity = getMethod(cls_CellInfoCdma, "getCellIdentity");
		private static final Method mth_wcdma_getIdentity = getMethod(cls_CellInfoWcdma, "getCellIdentity");
		private static final Method mth_lte_getIdentity = getMethod(cls_CellInfoLte, "getCellIdentity");
		private static final Method mth_gsm_getMcc = getMethod(cls_CellIdentityGsm, "getMcc");
		private static final Method mth_gsm_getMnc = getMethod(cls_CellIdentityGsm, "getMnc");
		private static final Method mth_gsm_getLac = getMethod(cls_CellIdentityGsm, "getLac");
		private static final Method mth_gsm_getCid = getMethod(cls_CellIdentityGsm, "getCid");
		private static final Method mth_gsm_getPsc = getMethod(cls_CellIdentityGsm, "getPsc");
		private static final Method mth_cdma_getSid = getMethod(cls_CellIdentityCdma, "getSystemId");
		private static final Method mth_cdma_getBsid = getMethod(cls_CellIdentityCdma, "getBasestationId");
		private static final Method mth_cdma_getNid = getMethod(cls_CellIdentityCdma, "getNetworkId");
		private static final Method mth_wcdma_getMcc = getMethod(cls_CellIdentityWcdma, "getMcc");
		private static final Method mth_wcdma_getMnc = getMethod(cls_CellIdentityWcdma, "getMnc");
		private static final Method mth_wcdma_getLac = getMethod(cls_CellIdentityWcdma, "getLac");
		private static final Method mth_wcdma_getCid = getMethod(cls_CellIdentityWcdma, "getCid");
		private static final Method mth_wcdma_getPsc = getMethod(cls_CellIdentityWcdma, "getPsc");
		private static final Method mth_lte_getMcc = getMethod(cls_CellIdentityLte, "getMcc");
		private static final Method mth_lte_getMnc = getMethod(cls_CellIdentityLte, "getMnc");
		private static final Method mth_lte_getTac = getMethod(cls_CellIdentityLte, "getTac");
		private static final Method mth_lte_getCi = getMethod(cls_CellIdentityLte, "getCi");
		private static final Method mth_lte_getPci = getMethod(cls_CellIdentityLte, "getPci");
		private static final Method mth_cell_isReistered = getMethod(cls_CellInfo, "isRegistered");

		/**
		 * Stamps the value with wall-clock now(); a null location gives null.
		 */
		public static pdomain.GsmCellVO adaptGsmCell(GsmCellLocation location) {
			return null == location ? null : new pdomain.GsmCellVO(location.getLac(), location.getCid(), BaseUtil.now());
		}

		/**
		 * Copies the ids and base-station coordinates without the validation that adapterAllCells
		 * applies.
		 */
		public static pdomain.CdmaCellVO adaptCdmaCell(CdmaCellLocation location) {
			return null == location ? null
					: new pdomain.CdmaCellVO(location.getNetworkId(), location.getSystemId(), location.getBaseStationId(), location.getBaseStationLongitude(),
							location.getBaseStationLatitude(), BaseUtil.now());
		}

		/**
		 * Copies raw readings with no range checks; null in gives null out.
		 */
		public static pdomain.SignalStrengthVO adaptSignalStrength(SignalStrength strength) {
			if (null == strength) {
				return null;
			}
			pdomain.SignalStrengthVO vo = new pdomain.SignalStrengthVO();
			vo.cdmaDbm = strength.getCdmaDbm();
			vo.cdmaEcio = strength.getCdmaEcio();
			vo.evdoDbm = strength.getEvdoDbm();
			vo.evdoEcio = strength.getEvdoEcio();
			vo.evdoSnr = strength.getEvdoSnr();
			vo.gsmBitErrorRate = strength.getGsmBitErrorRate();
			vo.gsmSignalStrength = strength.getGsmSignalStrength();
			return vo;
		}

		public static pdomain.WifiVO adaptScanWifi(ScanResult result) {
			if (null == result) {
				return null;
			}
			pdomain.WifiVO vo = new pdomain.WifiVO(result.BSSID, result.SSID, result.level);
			vo.frequency = result.frequency;
			vo.capabilities = result.capabilities;
			return vo;
		}

		/**
		 * A null list gives null, and null entries are dropped, so an empty or all-null list
		 * yields a record with an empty list stamped with the given time.
		 */
		public static pdomain.ScanRecordVO adaptScanRcd(List<ScanResult> results, long time) {
			if (null != results) {
				List<pdomain.WifiVO> wifis = new ArrayList<pdomain.WifiVO>();
				for (ScanResult result : results) {
					pdomain.WifiVO vo = adaptScanWifi(result);
					if (null != vo) {
						wifis.add(vo);
					}
				}
				return new pdomain.ScanRecordVO(wifis, time);
			}
			return null;
		}

		/**
		 * Reads the current connection only while Wi-Fi is enabled. Returns null when wm is null,
		 * Wi-Fi is off, there is no connection info, or any call throws. gainTime is stored as
		 * given, not read from the clock.
		 */
		public static pdomain.LinkedWifiVO adaptLinkedWifi(WifiManager wm, long gainTime) {
			try {
				if (null != wm && wm.isWifiEnabled()) {
					WifiInfo info = wm.getConnectionInfo();
					if (null != info) {
						pdomain.LinkedWifiVO vo = new pdomain.LinkedWifiVO(info.getBSSID(), info.getSSID(), info.getRssi());
						vo.ip_address = info.getIpAddress();
						vo.link_speed = info.getLinkSpeed();
						vo.network_id = info.getNetworkId();
						vo.phoneNetCardMacAddress = info.getMacAddress();
						vo.wifiState = wm.getWifiState();
						vo.gainTime = gainTime;
						return vo;
					}
				}
			} catch (Exception e) {
				/* ignore */
			}
			return null;
		}

		/*
		 * 每个基站为一个int数组：{类型, 标志, 0, mcc/sid, mnc/bsid, lac/nid/psc, cid}
		 * 标志：0x10 来自CellInfo(最低位为是否已注册)，33 来自CellLocation，48 来自邻区
		 */
		public static pdomain.AllCellListVO adapterAllCells(TelephonyManager tm) {
			// Reads three sources in a fixed order: the CellInfo list, then the serving
			// CellLocation, then the neighbors. Each source's entries carry their own flag value.
			if (null == tm) {
				return null;
			}
			pdomain.AllCellListVO vo = new pdomain.AllCellListVO();

			// cellInfos is null when getAllCellInfo is missing, throws or returns null, and the
			// whole loop is skipped then.
			List<?> cellInfos = (List<?>) callMethod(mth_tm_getAllCellInfo, tm);
			if (null != cellInfos) {
				for (Object cell : cellInfos) {
					if (null == cell) {
						continue;
					}
					// Compares classes exactly, so a subclass of a CellInfo type matches none of
					// the branches and is skipped.
					Class<?> cls = cell.getClass();
					if (cls == cls_CellInfoGsm) {
						Object identity = callMethod(mth_gsm_getIdentity, cell);
						Boolean registered = (Boolean) callMethod(mth_cell_isReistered, cell);
						Integer mcc = (Integer) callMethod(mth_gsm_getMcc, identity);
						Integer mnc = (Integer) callMethod(mth_gsm_getMnc, identity);
						Integer lac = (Integer) callMethod(mth_gsm_getLac, identity);
						Integer cid = (Integer) callMethod(mth_gsm_getCid, identity);
						Integer psc = (Integer) callMethod(mth_gsm_getPsc, identity);
						// Every getter must have succeeded. A cell with a valid lac/cid becomes a
						// 7-element type-1 entry; otherwise a valid psc gives a 6-element type-2
						// entry; otherwise the cell is dropped. For example, a registered cell
						// with lac 100 and cid 200 gives {1, 0x11, 0, mcc, mnc, 100, 200}, and lac
						// MAX_VALUE with psc 300 gives {2, 0x11, 0, mcc, mnc, 300}.
						if (null != registered && null != mcc && null != mnc && null != lac && null != cid && null != psc) {
							if (BaseUtil.isValidLacCid(lac, cid)) {
								vo.addCell(new int[] { 1, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, lac, cid });
							} else if (BaseUtil.isValidPsc(psc)) {
								vo.addCell(new int[] { 2, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, psc });
							}
						}
					} else if (cls == cls_CellInfoWcdma) {
						Object identity = callMethod(mth_wcdma_getIdentity, cell);
						Boolean registered = (Boolean) callMethod(mth_cell_isReistered, cell);
						Integer mcc = (Integer) callMethod(mth_wcdma_getMcc, identity);
						Integer mnc = (Integer) callMethod(mth_wcdma_getMnc, identity);
						Integer lac = (Integer) callMethod(mth_wcdma_getLac, identity);
						Integer cid = (Integer) callMethod(mth_wcdma_getCid, identity);
						Integer psc = (Integer) callMethod(mth_wcdma_getPsc, identity);
						// Same rules and type codes as the GSM branch.
						if (null != registered && null != mcc && null != mnc && null != lac && null != cid && null != psc) {
							if (BaseUtil.isValidLacCid(lac, cid)) {
								vo.addCell(new int[] { 1, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, lac, cid });
							} else if (BaseUtil.isValidPsc(psc)) {
								vo.addCell(new int[] { 2, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, psc });
							}
						}
					} else if (cls == cls_CellInfoCdma) {
						Object identity = callMethod(mth_cdma_getIdentity, cell);
						Boolean registered = (Boolean) callMethod(mth_cell_isReistered, cell);
						Integer sid = (Integer) callMethod(mth_cdma_getSid, identity);
						Integer bsid = (Integer) callMethod(mth_cdma_getBsid, identity);
						Integer nid = (Integer) callMethod(mth_cdma_getNid, identity);
						// CDMA entries have 6 elements {3, flag, 0, sid, bsid, nid}, and all three
						// ids must pass the check together.
						if (null != registered && null != sid && null != bsid && null != nid && BaseUtil.isValidCdma(sid, bsid, nid)) {
							vo.addCell(new int[] { 3, (registered ? 1 : 0) | 0x10, 0, sid, bsid, nid });
						}
					} else if (cls == cls_CellInfoLte) {
						Object identity = callMethod(mth_lte_getIdentity, cell);
						Boolean registered = (Boolean) callMethod(mth_cell_isReistered, cell);
						Integer mcc = (Integer) callMethod(mth_lte_getMcc, identity);
						Integer mnc = (Integer) callMethod(mth_lte_getMnc, identity);
						Integer tac = (Integer) callMethod(mth_lte_getTac, identity);
						Integer ci = (Integer) callMethod(mth_lte_getCi, identity);
						Integer pci = (Integer) callMethod(mth_lte_getPci, identity);
						// LTE reuses the lac/cid check for tac/ci, giving type 4, and the psc
						// check for pci, giving type 5.
						if (null != registered && null != mcc && null != mnc && null != tac && null != ci && null != pci) {
							if (BaseUtil.isValidLacCid(tac, ci)) {
								vo.addCell(new int[] { 4, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, tac, ci });
							} else if (BaseUtil.isValidPsc(pci)) {
								vo.addCell(new int[] { 5, (registered ? 1 : 0) | 0x10, 0, mcc, mnc, pci });
							}
						}
					}
				}
			}

			// The serving cell from CellLocation carries no mcc/mnc, so those slots are 0, and it
			// has no registration bit.
			CellLocation location = BaseUtil.saftyGetCellLocation(tm);
			if (null != location) {
				if (location instanceof GsmCellLocation) {
					GsmCellLocation gsmLocation = (GsmCellLocation) location;
					int lac = gsmLocation.getLac();
					int cid = gsmLocation.getCid();
					if (BaseUtil.isValidLacCid(lac, cid)) {
						vo.addCell(new int[] { 1, 33, 0, 0, 0, lac, cid });
					}
					// Parse failures, such as a number too large for Integer.parseInt, are caught,
					// so the entries already added are kept.
					try {
						/* 部分机型的toString中带有另一组lac、cid */
						Matcher m = gsmStrPtn.matcher(gsmLocation.toString());
						// Needs the bracket alternative (group 1 null), its first two numbers
						// equal to the lac and cid just read, and both the fourth and fifth
						// numbers present; those two are taken as the second pair. For example,
						// lac 100, cid 200 and toString "[100,200,7,300,400]" add lac 300, cid
						// 400.
						if (m.matches() && null == m.group(1) && ("" + lac).equals(m.group(2)) && ("" + cid).equals(m.group(3)) && null != m.group(5) && null != m.group(6)) {
							int otherLac = Integer.parseInt(m.group(5));
							int otherCid = Integer.parseInt(m.group(6));
							// The second pair must itself be valid and must differ from the first
							// pair.
							if (BaseUtil.isValidLacCid(otherLac, otherCid) && (otherLac != lac || otherCid != cid)) {
								int type = tm.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE ? 4 : 1;
								vo.addCell(new int[] { type, 33, 0, 0, 0, otherLac, otherCid });
							}
						}
					} catch (Exception e) {
						/* ignore */
					}
				} else if (location instanceof CdmaCellLocation) {
					CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
					int sid = cdmaLocation.getSystemId();
					int bsid = cdmaLocation.getBaseStationId();
					int nid = cdmaLocation.getNetworkId();
					if (BaseUtil.isValidCdma(sid, bsid, nid)) {
						vo.addCell(new int[] { 3, 33, 0, sid, bsid, nid });
					}
				}
			}

			// Neighbor entries have no mcc/mnc or registration bit, so slots 3 and 4 are 0, and a
			// valid lac/cid is used before psc, as above.
			List<NeighboringCellInfo> neighbors = BaseUtil.saftyGetNeighboringCellInfo(tm);
			if (null != neighbors && neighbors.size() != 0) {
				for (NeighboringCellInfo neighbor : neighbors) {
					if (null == neighbor) {
						continue;
					}
					int lac = neighbor.getLac();
					int cid = neighbor.getCid();
					int psc = neighbor.getPsc();
					if (BaseUtil.isValidLacCid(lac, cid)) {
						vo.addCell(new int[] { 1, 48, 0, 0, 0, lac, cid });
					} else if (BaseUtil.isValidPsc(psc)) {
						vo.addCell(new int[] { 2, 48, 0, 0, 0, psc });
					}
				}
			}
			return vo;
		}

		/**
		 * Null when the class is absent, so a missing class leaves a null field instead of failing
		 * LocateUtil's initialization.
		 */
		private static Class<?> getClass(String name) {
			if (null != name) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					/* ignore */
				}
			}
			return null;
		}

		/**
		 * Null for a null class, a null name, or when there is no public no-argument method of
		 * that name.
		 */
		private static Method getMethod(Class<?> cls, String name) {
			if (null != cls && null != name) {
				try {
					return cls.getMethod(name);
				} catch (Exception e) {
					/* ignore */
				}
			}
			return null;
		}

		/**
		 * Null for a null method or target and on any invocation failure, so a failed step in a
		 * getter chain passes null on to the next call.
		 */
		private static Object callMethod(Method method, Object target) {
			if (null != method && null != target) {
				try {
					return method.invoke(target);
				} catch (Exception e) {
					/* ignore */
				}
			}
			return null;
		}
	}

	/** 日志输出 */
	static class LogUtil {

		/**
		 * Indexed by Android log priority; only slots 2 (VERBOSE) to 6 (ERROR) are filled, and 0
		 * and 1 stay null.
		 */
		private static Method[] methodLs = new Method[7];

		static {
			try {
				methodLs[Log.VERBOSE] = android.util.Log.class.getMethod("v", String.class, String.class);
				methodLs[Log.DEBUG] = android.util.Log.class.getMethod("d", String.class, String.class);
				methodLs[Log.INFO] = android.util.Log.class.getMethod("i", String.class, String.class);
				methodLs[Log.WARN] = android.util.Log.class.getMethod("w", String.class, String.class);
				methodLs[Log.ERROR] = android.util.Log.class.getMethod("e", String.class, String.class);
			} catch (NoSuchMethodException e) {
				// ignore
			}

			// Installs the default logger into putil.mLogger when LogUtil is first used, so
			// LogUtil.log finds it set unless another class reassigns the field.
			putil.mLogger = new ILog() {
				@Override
				public void log(int level, String tag, String message) {
					// Messages below Consts.logLevel are dropped before any formatting; the rest
					// get now() and the current thread's toString in front.
					if (level >= Consts.logLevel) {
						String msg = new StringBuilder().append(BaseUtil.now()).append(" > [").append(Thread.currentThread()).append("] ").append(message).toString();
						// Levels outside VERBOSE..ERROR, such as ASSERT (7), skip logcat but can
						// still reach the SD card copy.
						if (level >= Log.VERBOSE && level <= Log.ERROR) { // 2 - 6
							try {
								// The reflective call passes LogUtil.class as the receiver, which
								// a static method ignores; any failure is swallowed, so a logcat
								// error does not reach the caller.
								LogUtil.methodLs[level].invoke(LogUtil.class, tag, msg);
							} catch (Exception e) {
							}
						}
						if (Consts.enableSdcardLog) {
							SDCardLog.getInstance().addLog(new StringBuilder(" | ").append(tag).append(" | ").append(msg).append(" | ").toString());
						}
					}
				}
			};
		}

		/**
		 * Shorthand for DEBUG level with the tag "locate".
		 */
		public static void log(String message) {
			log(Log.DEBUG, "locate", message);
		}

		/**
		 * Does nothing while mLogger is null.
		 */
		public static void log(int level, String tag, String message) {
			if (null != mLogger) {
				mLogger.log(level, tag, message);
			}
		}
	}

	/** 写到SDCard上的日志 */
	static class SDCardLog {
		/**
		 * Created when SDCardLog is first referenced, which also fixes the log file name from then
		 * on.
		 */
		private static SDCardLog instance = new SDCardLog();

		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		/**
		 * The file name holds the time at which SDCardLog was loaded; the fixed directory
		 * /sdcard/debug/ is created by appendLines if it is missing.
		 */
		private File logFile = new File("/sdcard/debug/", "log_" + df.format(new Date()) + ".txt");

		public static SDCardLog getInstance() {
			return instance;
		}

		private SDCardLog() {

		}

		/**
		 * Synchronized so concurrent lines are written whole and one after another; this lock also
		 * guards df, since SimpleDateFormat is not thread-safe.
		 */
		public synchronized void addLog(String log) {
			FileOperate.appendLines(logFile, new StringBuilder(df.format(new Date())).append(" -- ").append(log).toString());
		}
	}

	static class FileOperate {
		/**
		 * 向SDCard的指定路径文件中写日志。
		 * 
		 * @param strings
		 *            将每一个字符串写到一行中
		 * @return true，写成功；false写失败。
		 */
		public static synchronized boolean appendLines(File file, String... strings) {
			// A call with no strings succeeds without checking storage; otherwise false means
			// storage is not mounted or some write step failed.
			if (strings.length == 0)
				return true;

			if (!isMounted())
				return false;

			BufferedWriter writer = null;
			try {
				// Creates any missing parent directories and the file before opening it.
				if (!file.exists()) {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					file.createNewFile();
				}

				// Append mode keeps the earlier content; each string is followed by '\n', so a
				// string that contains line breaks spans several lines.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
				for (String s : strings) {
					writer.write(s);
					writer.write('\n');
				}
				writer.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return true;
		}

		/**
		 * 删除文件
		 */
		public static synchronized boolean deleteFile(File file) {
			// Deletes only regular files; a missing path, a directory or unmounted storage returns
			// false.
			if (!isMounted())
				return false;
			try {
				if (file.exists()) {
					if (file.isFile()) {
						return file.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		/**
		 * 从文件中按行读取内容
		 * 
		 * @param file
		 *            文件
		 * @return 返回的List，每一项是该文件的一行
		 */
		public static synchronized List<String> readFromFile(File file) {
			// Returns null when storage is not mounted, the path is missing or is a directory, or
			// reading fails; an existing empty file gives an empty list.
			if (!isMounted())
				return null;

			try {
				if (file.exists()) {
					if (file.isFile()) {
						List<String> list = new ArrayList<String>();
						BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

						try {
							String s = null;
							while ((s = reader.readLine()) != null) {
								list.add(s);
							}
						} finally {
							reader.close();
						}
						return list;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Returns the directory's entries in a fixed-size list (Arrays.asList), so callers cannot
		 * add or remove elements; null for unmounted storage, a missing path or a non-directory.
		 */
		public static synchronized List<File> listFiles(File file) {
			if (!isMounted())
				return null;

			try {
				if (file.exists()) {
					if (file.isDirectory()) {

						List<File> fl = Arrays.asList(file.listFiles());
						return fl;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * 返回SDCard是否存在
		 * 
		 * @return true，存在；false，不存在。
		 */
		private static boolean isMounted() {
			// True only for the MEDIA_MOUNTED state, so a read-only mount counts as not mounted.
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		}
	}

	/** map坐标 */
	static class Convertor_LL_Mer {
		static final int DIR_LL2MER = 0; // 经纬度转墨卡托
		static final int DIR_MER2LL = 1; // 墨卡托转经纬度
		/**
		 * Sphere radius in meters, used by DistanceLL.
		 */
		static final double EARTHRADIUS = 6370996.81; /* m */

		private static double pi = 3.14159265358979323846; /// < PI
		private static double semiMajorAxis = 6378245.0; // 椭球的长半轴
		private static double eccentricitySquared = 0.00669342162296594323; // 椭球的第一偏心率平方

		/**
		 * 得到两点经纬度之间的距离
		 * 
		 * @param oLongitude
		 *            起始经度
		 * @param oLatitude
		 *            起始纬度
		 * @param dLongitude
		 *            目的地经度
		 * @param dLatitude
		 *            目的地纬度
		 */
		public static double DistanceLL(double oLongitude, double oLatitude, double dLongitude, double dLatitude) {
			// Spherical law of cosines on a sphere of radius EARTHRADIUS: both points go to
			// radians, the cosine of the central angle is formed, and acos of it times the radius
			// gives meters. Two points on the equator one degree of longitude apart give an angle
			// of 0.0174533 rad, about 111195 m.
			double oLong = Math.toRadians(oLongitude);
			double oLati = Math.toRadians(oLatitude);
			double dLong = Math.toRadians(dLongitude);
			double dLati = Math.toRadians(dLatitude);
			double ret = Math.sin(oLati) * Math.sin(dLati) + Math.cos(oLati) * Math.cos(dLati) * Math.cos(dLong - oLong);
			ret = Math.acos(ret);
			ret = EARTHRADIUS * ret;
			return ret;
		}

		/**
		 * Returns {lon, lat}. Points outside the outOfChina rectangle come back unchanged. Inside
		 * it, offsets from transformLat/transformLon, taken relative to lon 105 and lat 35, are
		 * turned into degrees using the meridian radius for latitude and the prime-vertical radius
		 * times cos(lat) for longitude, then added.
		 */
		public static double[] LL2GCJ02(double lon, double lat) {
			double[] ll = new double[2];
			if (outOfChina(lat, lon)) {
				ll[0] = lon;
				ll[1] = lat;
			} else {
				double dLat = transformLat(lon - 105.0, lat - 35.0);
				double dLon = transformLon(lon - 105.0, lat - 35.0);
				double radLat = lat / 180.0 * pi;
				double magic = Math.sin(radLat);
				// magic becomes 1 - e² sin²(lat), and magic * sqrtMagic is its 1.5 power; dividing
				// a(1 - e²) by it gives the meridian radius of curvature at this latitude.
				magic = 1 - eccentricitySquared * magic * magic;
				double sqrtMagic = Math.sqrt(magic);
				dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
				dLon = (dLon * 180.0) / (semiMajorAxis / sqrtMagic * Math.cos(radLat) * pi);
				ll[0] = lon + dLon;
				ll[1] = lat + dLat;
			}
			return ll;
		}

		/**
		 * Plain rectangle test: a lon outside 72.004..137.8347 or a lat outside 0.8293..55.8271
		 * counts as outside, and nothing finer is checked; note that latitude comes first in the
		 * parameters.
		 */
		private static boolean outOfChina(double lat, double lon) {
			if (lon < 72.004 || lon > 137.8347)
				return true;
			if (lat < 0.8293 || lat > 55.8271)
				return true;
			return false;
		}

		/**
		 * Offset term for latitude; x and y are longitude and latitude already shifted by -105 and
		 * -35 degrees.
		 */
		private static double transformLat(double x, double y) {
			double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
			ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
			ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
			ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
			return ret;
		}

		/**
		 * Longitude counterpart of transformLat, with its own coefficients and x in place of y in
		 * the later sine terms.
		 */
		private static double transformLon(double x, double y) {
			double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
			ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
			ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
			ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
			return ret;
		}
		
		/**
		 * 经纬度转墨卡托
		 * 
		 * @param x
		 *            经度
		 * @param y
		 *            纬度
		 */
		public static double[] LL2Mer(double x, double y) {
			// Takes longitude x and latitude y in degrees and returns {x, y} in Mercator units.
			return ConvertCoord(x, y, DIR_LL2MER);
		}

		/**
		 * 墨卡托转经纬度
		 * 
		 * @param x
		 *            墨卡托X
		 * @param y
		 *            墨卡托Y
		 */
		public static double[] Mer2LL(double x, double y) {
			return ConvertCoord(x, y, DIR_MER2LL);
		}

		/**
		 * 经纬度坐标 墨卡托坐标 方向
		 * 
		 * @param x
		 *            经度/墨卡托X
		 * @param y
		 *            纬度/墨卡托Y
		 * @param dir
		 *            转换方向
		 */
		private static double[] ConvertCoord(double x, double y, int dir) {
			// Works on absolute values and restores the signs at the end, so the tables only need
			// to cover non-negative inputs and results are mirrored for negative ones.
			boolean bXPositive = true;
			boolean bYPositive = true;
			double[] result = new double[2];
			// 统一转换为正数进行计算
			if (x < 0) {
				x = -1 * x;
				bXPositive = false;
			}

			if (y < 0) {
				y = -1 * y;
				bYPositive = false;
			}

			double[] band;
			Factor4Band[] ll2mer;
			if (DIR_MER2LL == dir) {
				band = Factor4Band.MERBAND;
				ll2mer = Factor4Band.MER2LL;
			} else {
				band = Factor4Band.LATBAND;
				ll2mer = Factor4Band.LL2MER;
			}

			// The first threshold that |y| exceeds picks the table row. The -1 sentinel ends the
			// scan, and a y that is not above 0 keeps the default last row. For example, latitude
			// 40 is not above 75, 60 or 45 but is above 30, so index 3, LL2MER_30, is used.
			Factor4Band factor = ll2mer[ll2mer.length - 1];
			for (int i = 0; band[i] != -1; i++) {
				if (y > band[i]) {
					factor = ll2mer[i];
					break;
				}
			}

			// Within a band, x maps linearly: fx0 + fx1 * |x|.
			result[0] = factor.fx0 + factor.fx1 * x;

			// y is divided by the band's fmy and then fed into a degree-6 polynomial with
			// coefficients fy0..fy6.
			y = y / factor.fmy;
			result[1] = factor.fy0 +
					factor.fy1 * y +
					factor.fy2 * y * y +
					factor.fy3 * Math.pow(y, 3) +
					factor.fy4 * Math.pow(y, 4) +
					factor.fy5 * Math.pow(y, 5) +
					factor.fy6 * Math.pow(y, 6);
			if (!bXPositive) {
				result[0] = -1 * result[0];
			}

			if (!bYPositive) {
				result[1] = -1 * result[1];
			}

			return result;
		}

	}

	/** 分纬度带的坐标换算系数 */
	static class Factor4Band {
		private Factor4Band(double fx0, double fx1, double fy0, double fy1, double fy2, double fy3, double fy4, double fy5, double fy6, double fmy) {
			this.fx0 = fx0;
			this.fx1 = fx1;
			this.fy0 = fy0;
			this.fy1 = fy1;
			this.fy2 = fy2;
			this.fy3 = fy3;
			this.fy4 = fy4;
			this.fy5 = fy5;
			this.fy6 = fy6;
			this.fmy = fmy;
		}

		/**
		 * fx0 and fx1 map x linearly; fy0..fy6 are the polynomial coefficients applied to y after
		 * dividing it by fmy.
		 */
		double fx0, fx1, fy0, fy1, fy2, fy3, fy4, fy5, fy6, fmy;

		// LL2MER
		static final double LATBAND_75 = 75.0;
		static final double LATBAND_60 = 60.0;
		static final double LATBAND_45 = 45.0;
		static final double LATBAND_30 = 30.0;
		static final double LATBAND_15 = 15.0;
		static final double LATBAND_00 = 0.0;

		/**
		 * 纬度在75-90区间换算系数
		 */
		public static final Factor4Band LL2MER_75 = new Factor4Band(-0.0015702102444, 111320.7020616939, 1.704480524535203e15, -1.033898737604234e16, 2.611266785660388e16, -3.51496691766537e16,
				2.659570071840392e16, -1.072501245418824e16, 1.800819912950474e15, 82.5);
		/**
		 * 纬度在60-75区间换算系数
		 */
		public static final Factor4Band LL2MER_60 = new Factor4Band(0.0008277824516172526, 111320.7020463578, 647795574.6671607, -4082003173.641316, 10774905663.51142,
				-15171875531.51559, 12053065338.62167, -5124939663.577472, 913311935.9512032, 67.5);
		/**
		 * 纬度在45-60区间换算系数
		 */
		public static final Factor4Band LL2MER_45 = new Factor4Band(0.00337398766765, 111320.7020202162, 4481351.045890365, -23393751.19931662, 79682215.47186455,
				-115964993.2797253, 97236711.15602145, -43661946.33752821, 8477230.501135234, 52.5);
		/**
		 * 纬度在30-45区间换算系数
		 */
		public static final Factor4Band LL2MER_30 = new Factor4Band(0.00220636496208, 111320.7020209128, 51751.86112841131, 3796837.749470245, 992013.7397791013,
				-1221952.21711287, 1340652.697009075, -620943.6990984312, 144416.9293806241, 37.5);
		/**
		 * 纬度在15-30区间换算系数
		 */
		public static final Factor4Band LL2MER_15 = new Factor4Band(-0.0003441963504368392, 111320.7020576856, 278.2353980772752, 2485758.690035394, 6070.750963243378,
				54821.18345352118, 9540.606633304236, -2710.55326746645, 1405.483844121726, 22.5);
		/**
		 * 纬度在0-15区间换算系数
		 */
		public static final Factor4Band LL2MER_00 = new Factor4Band(-0.0003218135878613132, 111320.7020701615, 0.00369383431289, 823725.6402795718, 0.46104986909093,
				2351.343141331292, 1.58060784298199, 8.77738589078284, 0.37238884252424, 7.45);

		/**
		 * LATBAND and LL2MER are parallel arrays in descending band order; LATBAND has one extra
		 * -1 entry that stops ConvertCoord's scan.
		 */
		public static final double[] LATBAND = { LATBAND_75, LATBAND_60, LATBAND_45, LATBAND_30, LATBAND_15, LATBAND_00, -1.0 };
		public static final Factor4Band[] LL2MER = { LL2MER_75, LL2MER_60, LL2MER_45, LL2MER_30, LL2MER_15, LL2MER_00 };

		static final double MERBAND_75 = 12890594.86;
		static final double MERBAND_60 = 8362377.87;
		static final double MERBAND_45 = 5591021.00;
		static final double MERBAND_30 = 3481989.83;
		static final double MERBAND_15 = 1678043.12;
		static final double MERBAND_00 = 0.0;

		/**
		 * 纬度在75-90区间换算系数
		 */
		public static final Factor4Band MER2LL_75 = new Factor4Band(1.410526172116255e-8, 8.98305509648872e-6, -1.9939833816331, 200.9824383106796, -187.2403703815547, 91.6087516669843,
				-23.38765649603339, 2.57121317296198, -0.03801003308653, 1.733798120000000e7);
		/**
		 * 纬度在60-75区间换算系数
		 */
		public static final Factor4Band MER2LL_60 = new Factor4Band(-7.435856389565537e-9, 8.983055097726239e-6, -0.78625201886289, 96.32687599759846, -1.85204757529826,
				-59.36935905485877, 47.40033549296737, -16.50741931063887, 2.28786674699375, 1.026014486000000e7);
		/**
		 * 纬度在45-60区间换算系数
		 */
		public static final Factor4Band MER2LL_45 = new Factor4Band(-3.030883460898826e-8, 8.98305509983578e-6, 0.30071316287616, 59.74293618442277, 7.357984074871, -25.38371002664745,
				13.45380521110908, -3.29883767235584, 0.32710905363475, 6.856817370000000e6);
		/**
		 * 纬度在30-45区间换算系数
		 */
		public static final Factor4Band MER2LL_30 = new Factor4Band(-1.981981304930552e-8, 8.983055099779535e-6, 0.03278182852591, 40.31678527705744, 0.65659298677277,
				-4.44255534477492, 0.85341911805263, 0.12923347998204, -0.04625736007561, 4.482777060000000e6);
		/**
		 * 纬度在15-30区间换算系数
		 */
		public static final Factor4Band MER2LL_15 = new Factor4Band(3.09191371068437e-9, 8.983055096812155e-6, 6.995724062e-5, 23.10934304144901, -0.00023663490511, -0.6321817810242,
				-0.00663494467273, 0.03430082397953, -0.00466043876332, 2.555164400000000e6);
		/**
		 * 纬度在0-15区间换算系数
		 */
		public static final Factor4Band MER2LL_00 = new Factor4Band(2.890871144776878e-9, 8.983055095805407e-6, -3.068298e-8, 7.47137025468032, -3.53937994e-6, -0.02145144861037,
				-1.234426596e-5, 0.00010322952773, -3.23890364e-06, 8.260885000000000e5);
		/**
		 * Same layout for the reverse direction, with thresholds in Mercator y units.
		 */
		public static final double MERBAND[] = { MERBAND_75, MERBAND_60, MERBAND_45, MERBAND_30, MERBAND_15, MERBAND_00, -1.0 };
		public static final Factor4Band MER2LL[] = { MER2LL_75, MER2LL_60, MER2LL_45, MER2LL_30, MER2LL_15, MER2LL_00 };

	}

	/* * * * * * * * * * * * * * * * * * * thread pool * * * * * * * * * * * * * * * * */

	static class SimpleThreadPool implements Executor {

		/**
		 * Null until the first execute, which builds it through createExecutorService.
		 */
		protected ThreadPoolExecutor executorService;
		/**
		 * The sizes and keep-alive time are read once when the executor is built, so their setters
		 * only matter before the first execute; name, by contrast, is read each time a thread is
		 * created.
		 */
		int corePoolSize = 3;
		int maxPoolSize = 12;
		long keepAliveTime = 30000;
		String name = "SimpleThreadPool";

		public void setName(String name) {
			this.name = name;
		}

		public void setCorePoolSize(int corePoolSize) {
			this.corePoolSize = corePoolSize;
		}

		public void setMaxPoolSize(int maxPoolSize) {
			this.maxPoolSize = maxPoolSize;
		}

		public void setKeepAliveTime(long keepAliveTime) {
			this.keepAliveTime = keepAliveTime;
		}

		@Override
		public void execute(Runnable runnable) {
			// createExecutorService checks again under its lock, so a second caller arriving at
			// the same moment does not build another executor.
			if (executorService == null) {
				createExecutorService();
			}
			executorService.execute(runnable);
		}

		public void shutdown() {
			if (executorService != null) {
				executorService.shutdown();
			}
		}

		/**
		 * Holds at most 1024 waiting tasks; a subclass can override this to use another queue.
		 */
		protected BlockingQueue<Runnable> getBlockingQueue() {
			return new LinkedBlockingQueue<Runnable>(1024);
		}

		private synchronized void createExecutorService() {
			if (executorService == null) {
				// With the default settings and a bounded queue, the pool grows past 3 core
				// threads only once 1024 tasks are waiting, up to 12 threads. When both limits are
				// full, DiscardOldestPolicy drops the longest-waiting task to admit the new one.
				// Threads above the core count end after 30000 ms idle.
				executorService = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, getBlockingQueue(), new ThreadPoolExecutor.DiscardOldestPolicy());
				executorService.setThreadFactory(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						// Every thread gets the current name; daemon threads do not keep the JVM
						// alive.
						Thread t = new Thread(r, name);
						t.setDaemon(true);
						return t;
					}
				});
			}
		}
	}

	/* * * * * * * * * * * * * * * * * * * http * * * * * * * * * * * * * * * */

	static interface IHttpProvider {
		IHttpResponse doGet(String url);

		IHttpResponse doPost(String url, HttpEntity entity);
	}

	/**
	 * Default provider on Apache HttpClient; executeRequest builds a new client for every request,
	 * so no connection is reused between calls.
	 */
	static IHttpProvider mDefaultHttpProvider = new IHttpProvider() {

		@Override
		public IHttpResponse doPost(String url, HttpEntity entity) {
			LogUtil.log(Log.INFO, "http", "httpPost, url:" + url);
			HttpPost httpPost = new HttpPost(url);
			HttpParams params = httpPost.getParams();
			// Switches off the request's own expect-continue parameter for POST and declares the
			// body as form-encoded.
			params.setBooleanParameter("http.protocol.expect-continue", false);
			httpPost.addHeader("Accept-Encoding", "gzip");
			httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			if (null != entity) {
				httpPost.setEntity(entity);
			}
			HttpResponse response = executeRequest(httpPost);
			return getResponse(response);
		}

		@Override
		public IHttpResponse doGet(String url) {
			LogUtil.log(Log.INFO, "http", "httpGet, url:" + url);
			HttpGet httpGet = new HttpGet(url);
			httpGet.addHeader("Accept-Encoding", "gzip");
			HttpResponse response = executeRequest(httpGet);
			return getResponse(response);
		}

		private static final String sUserAgent = "";
		private static final int defaultConnectionTimeout = 30 * 1000;
		private static final int defaultSocketTimeout = 30 * 1000;

		// HTTP/1.1, UTF-8 content charset, an 8192-byte socket buffer, and 30-second connect and
		// read timeouts.
		private DefaultHttpClient getHttpClient() {
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "utf-8");
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpConnectionParams.setConnectionTimeout(httpParams, defaultConnectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, defaultSocketTimeout);
			HttpProtocolParams.setUserAgent(httpParams, sUserAgent);
			HttpProtocolParams.setUseExpectContinue(httpParams, true);
			return new DefaultHttpClient(null, httpParams);
		}

		private HttpResponse executeRequest(HttpUriRequest httpRequest) {
			HttpResponse httpResponse = null;
			// retryTimes-- >= 0 tests 1 and then 0, so the request is tried at most twice; the
			// first success breaks out, and if both attempts throw the result stays null.
			int retryTimes = 1;
			DefaultHttpClient client = getHttpClient();
			while (retryTimes-- >= 0) {
				try {
					httpResponse = client.execute(httpRequest);
					break;
				} catch (Exception e) {
					LogUtil.log("executeRequest():" + e.getMessage());
					LogUtil.log("executeRequest():" + e.getLocalizedMessage());
				}
			}
			return httpResponse;
		}

		/**
		 * 封装HttpResponse
		 */
		private IHttpResponse getResponse(final HttpResponse response) {
			// Reads from the response only when its methods are called, not when it is wrapped.
			return new IHttpResponse() {

				@Override
				public int getResponseCode() {
					return response.getStatusLine().getStatusCode();
				}

				@Override
				public String getResponseText() {
					// Decodes the body as UTF-8; any read failure gives the empty string, and NUL
					// characters are removed from the text.
					String result = "";
					try {
						result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					} catch (Exception e) {
						// ignore
					}

					return result.replaceAll("[\\x00]", "");
				}
			};
		}

	};

	/**
	 * Replaceable provider that HttpUtils calls; it starts as the default one.
	 */
	static IHttpProvider mHttpProvider = mDefaultHttpProvider;

	static class HttpUtils {
		/**
		 * Returns null only when no provider is set.
		 */
		public static IHttpResponse httpPost(String url, HttpEntity entity) {
			return null == mHttpProvider ? null : mHttpProvider.doPost(url, entity);
		}

		public static String httpPostForText(String url, HttpEntity entity) {
			return null == mHttpProvider ? null : mHttpProvider.doPost(url, entity).getResponseText();
		}
	}

	static interface IHttpResponse {
		public int getResponseCode();

		public String getResponseText();
	}

	static interface ILog {
		void log(int level, String tag, String message);
	}

	/**
	 * Null until LogUtil loads and installs its logger.
	 */
	static ILog mLogger = null;

	static class Base64Encoder {

		static class Encoder {

			/**
			 * URL-safe alphabet: index 62 is '-' and index 63 is '_'.
			 */
			private static final byte[] ENCODE_WEBSAFE = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
					'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
					'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', '_', };

			/**
			 * The caller sizes output; op holds the number of bytes that process wrote into it.
			 */
			public byte[] output;
			public int op;
			/**
			 * Holds up to two bytes left over from an earlier process call that did not complete a
			 * 3-byte group.
			 */
			private final byte[] tail;
			int tailLen;

			public Encoder(byte[] output) {
				this.output = output;
				tail = new byte[2]; // maximum of 2 leftover bytes
				tailLen = 0;
			}

			/**
			 * Encodes without '=' padding. It first completes a group from leftover tail bytes
			 * when enough input is present, then turns each full 3-byte group into 4 characters,
			 * and a final 1 or 2 bytes into 2 or 3 characters. Returns true in every case.
			 */
			public boolean process(byte[] input, int offsetInput, int sizeInput) {
				byte[] alphabet = ENCODE_WEBSAFE;
				byte[] output = this.output;
				int p = offsetInput;
				int end = p + sizeInput;
				int sum = -1;
				int tailUsed = 0; // 本次用掉的tail字节数

				switch (tailLen) {
				case 0: // nop
					break;
				case 1: { // one tail byte
					// tail[1] is uninitialized and should be ignored
					if (p + 2 <= end) {
						sum = ((tail[0] & (0xff)) << 16) | (((input[p++] & (0xff)) << 8)) | ((input[p++] & (0xff)));
						tailLen = 0;
					}
					break;
				}
				case 2: // two tail bytes
					if (p + 1 <= end) {
						sum = (((tail[0] & (0xff)) << 16)) | ((tail[1] & (0xff)) << 8) | ((input[p++] & (0xff)));
						tailLen = 0;
					}
					break;
				}

				int totalQuads = 0;

				if (sum != -1) {
					output[totalQuads++] = alphabet[(sum >> 18) & 0x3f];
					output[totalQuads++] = alphabet[(sum >> 12) & 0x3f];
					output[totalQuads++] = alphabet[(sum >> 6) & 0x3f];
					output[totalQuads++] = alphabet[sum & 0x3f];
				}
				while (p + 3 <= end) {
					sum = ((input[p++] & (0xff)) << 16) | ((input[p++] & (0xff)) << 8) | ((input[p++] & (0xff)));
					output[totalQuads++] = alphabet[(sum >> 18) & 0x3f];
					output[totalQuads++] = alphabet[(sum >> 12) & 0x3f];
					output[totalQuads++] = alphabet[(sum >> 6) & 0x3f];
					output[totalQuads++] = alphabet[sum & 0x3f];
				}

				// One remaining byte shifted left 4 gives 12 bits, two characters; two remaining
				// bytes give 18 bits, three characters. For example, 'M' (0x4D) gives sum 0x4D0,
				// alphabet indexes 19 and 16, and the output "TQ".
				if (p - tailLen == end - 1) {
					int a = (tailLen > 0 ? tail[tailUsed++] : input[p++]) & 0xff;
					sum = (a << 4);
					tailLen -= tailUsed;

					output[totalQuads++] = alphabet[(sum >> 6) & 0x3f];
					output[totalQuads++] = alphabet[sum & 0x3f];
				} else if (p - tailLen == end - 2) {
					int a = (tailLen > 1 ? tail[tailUsed++] : input[p++]) & 0xff;
					int b = (tailLen > 0 ? tail[tailUsed++] : input[p++]) & 0xff;
					sum = (a << 10) | (b << 2);
					tailLen -= tailUsed;

					output[totalQuads++] = alphabet[(sum >> 12) & 0x3f];
					output[totalQuads++] = alphabet[(sum >> 6) & 0x3f];
					output[totalQuads++] = alphabet[sum & 0x3f];
				}

				this.op = totalQuads;
				return true;
			}
		}

		private Base64Encoder() {

		}

		/**
		 * Encodes the whole array; a null array throws NullPointerException.
		 */
		public static String encodeToString(byte[] bs) {
			return encodeToString(bs, 0, bs.length);
		}

		/**
		 * US-ASCII exists on every Java platform, so the AssertionError path is not expected.
		 */
		public static String encodeToString(byte[] bs, int offset, int len) {
			try {
				return new String(encode(bs, offset, len), "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new AssertionError(e);
			}
		}

		/**
		 * Output length is 4 per full 3-byte group plus 2 or 3 for a remainder of 1 or 2, with no
		 * padding, so len 5 gives 4 + 3 = 7 bytes. A fresh Encoder has no tail bytes, so one
		 * process call fills exactly that array.
		 */
		public static byte[] encode(byte[] b4, int offset, int len) {
			Encoder encoder = new Encoder(null);
			int output_len = len / 3 * 4;
			switch (len % 3) {
			case 1:
				output_len += 2;
				break;
			case 2:
				output_len += 3;
				break;
			default:
				break;
			}
			encoder.output = new byte[output_len];
			encoder.process(b4, offset, len);
			return encoder.output;
		}

	}
}
