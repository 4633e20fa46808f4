package com.evrovan.map.loc;

/**
 * The SDK's settings, read by SGLocService, NetRunner, pmonitor and putil. Set them before the
 * service is created: the result cache reads cacheExpire when the service starts.
 */
public class Consts {
	/** Replace a net fix that lies farther from the last one than a plausible speed allows. */
	public static boolean adjustFlag = false;
	/**
	 * The vendor location server. Its real address is not in the code: this placeholder host
	 * answers nowhere, so a caller points the SDK at a server before locating.
	 */
	public static String serverUrl = "http://loc.map-vendor.example/loc";
	/** Query string appended to serverUrl when not blank. */
	public static String extra = "";
	public static boolean enableSdcardLog = false;
	public static boolean enableUpDebug = false;
	/** Lowest android.util.Log level that putil.LogUtil prints (4 = INFO). */
	public static int logLevel = 4;
	/** How long (ms) a finished locate result is handed to new requests instead of locating again. */
	public static long cacheExpire = 3000L;
	/** Logs every passive fix. */
	public static boolean DEBUG = false;
	/** Rates how fast the Wi-Fi surroundings change (SGLocation.wifiChangeState). */
	public static boolean monitorWifiChange = true;
}
