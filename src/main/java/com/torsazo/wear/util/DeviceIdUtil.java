package com.torsazo.wear.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Generates and caches device ids and the Bluetooth address.
 */
public class DeviceIdUtil {
	// devices id settings key
	private static final String DEVICES_ID = "com_torsazo_log_devices_id";
	// unknown devices id
	public static final String ILLEGAL_DEVICE_ID = "illegal_device_id";
	// unknown bt address
	private static final String ILLEGAL_BLUETOOTH_ADDRESS = "00:00:00:00:00:00";
	// android M fake address
	private static final String ANDROID_M_FAKE_ADDRESS =
			"02:00:00:00:00:00";
	// backup the bt address
	private static String bt_address;
	/**
	 * Shared by the phone and watch getters: whichever runs first fills it, and the other then
	 * returns that same value.
	 */
	private static String devices_id;

	/**
	 * Phone deviceId, read from the system settings or generated and stored there.
	 */
	public static String getPhoneDeviceId(Context context) {
		// An empty string counts as unset, so the lookup repeats.
		if (!TextUtils.isEmpty(devices_id)) {
			return devices_id;
		}
		devices_id =
				Settings.System.getString(context.getContentResolver(),
						DEVICES_ID);
		if (TextUtils.isEmpty(devices_id)) {
			devices_id = generatePhoneDeviceId(context);
			// Stored in system settings so later runs read the same id instead of generating a new
			// one; without WRITE_SETTINGS (API 23+) it is kept for this run only.
			putDeviceId(context, devices_id);
		}
		return devices_id;
	}

	/**
	 * Watch deviceId, read from the system settings or generated and stored there.
	 * ILLEGAL_DEVICE_ID is returned but never stored.
	 */
	public static String getWatchDeviceId(Context context) {
		if (!TextUtils.isEmpty(devices_id)) {
			return devices_id;
		}
		devices_id =
				Settings.System.getString(context.getContentResolver(),
						DEVICES_ID);
		if (TextUtils.isEmpty(devices_id)) {
			// The placeholder is returned without caching or storing, so a later call retries once
			// Bluetooth reports an address.
			if (ILLEGAL_DEVICE_ID.equals(generateWatchDeviceId(context))) {
				return ILLEGAL_DEVICE_ID;
			}
			devices_id = generateWatchDeviceId(context);
			putDeviceId(context, devices_id);
		}
		return devices_id;
	}

	private static void putDeviceId(Context context, String deviceId) {
		try {
			Settings.System.putString(context.getContentResolver(), DEVICES_ID, deviceId);
		} catch (SecurityException | IllegalArgumentException e) {
			Log.d("DeviceIdUtil", "device id not stored in system settings", e);
		}
	}

	/**
	 * BT Address from the BluetoothAdapter.
	 */
	public static String getBtAddress() {
		// Only a real address is cached. Empty or the placeholder address is returned as the
		// placeholder and looked up again next call.
		if (!TextUtils.isEmpty(bt_address)) {
			return bt_address;
		}
		BluetoothAdapter bluetoothAdapter =
				BluetoothAdapter.getDefaultAdapter();
		String bt_temp_address = bluetoothAdapter.getAddress();
		if (!TextUtils.isEmpty(bt_temp_address)
				&& !ILLEGAL_BLUETOOTH_ADDRESS.equals(bt_temp_address)) {
			bt_address = bt_temp_address;
			return bt_address;
		}
		return ILLEGAL_BLUETOOTH_ADDRESS;
	}

	@SuppressLint("NewApi")
	private static String generatePhoneDeviceId(Context context) {
		String deviceId = "";
		try {
			WifiManager wm =
					(WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
			TelephonyManager tm =
					(TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
			StringBuffer sb = new StringBuffer();
			// Android M reports this fixed value instead of the real MAC, so model plus serial
			// stands in for it.
			if (ANDROID_M_FAKE_ADDRESS.equals(wm.getConnectionInfo().getMacAddress())) {
				sb.append(android.os.Build.MODEL + android.os.Build.SERIAL);
			} else {
				sb.append(wm.getConnectionInfo().getMacAddress());
			}
			// A null device id is appended as the text "null".
			sb.append(tm.getDeviceId());
			// SHA-1 hex is 40 characters, and the first 32 are kept.
			deviceId = SHA1Util.SHA1(sb.toString()).substring(0, 32);
		} catch (Exception ex) {
			Log.d("DeviceIdUtil", "generateDeviceId exception", ex);
			// Any failure falls back to the unhashed serial, so ids can differ in length and
			// format.
			deviceId = android.os.Build.SERIAL;
		}
		return deviceId;
	}

	@SuppressLint("NewApi")
	private static String generateWatchDeviceId(Context context) {
		String deviceId = "";
		try {
			BluetoothAdapter bluetoothAdapter =
					BluetoothAdapter.getDefaultAdapter();
			String btAddress = bluetoothAdapter.getAddress();
			if (!TextUtils.isEmpty(btAddress)
					&& !ILLEGAL_BLUETOOTH_ADDRESS.equals(btAddress)) {
				StringBuffer sb = new StringBuffer();
				// Watch ids use the Bluetooth address and model, not telephony.
				sb.append(btAddress).append(android.os.Build.MODEL);
				deviceId = SHA1Util.SHA1(sb.toString()).substring(0, 32);
			} else {
				return ILLEGAL_DEVICE_ID;
			}

		} catch (Exception ex) {
			Log.d("DeviceIdUtil", "generateDeviceId exception", ex);
			deviceId = android.os.Build.SERIAL;
		}
		return deviceId;
	}

	/**
	 * Yields BRAND-PRODUCT-version, where version is ticwear.version.name or else Build.DISPLAY.
	 * It is "" if reflection fails.
	 */
	public static String generateBuildFingerprint(Context context) {
		return Build.BRAND + "-"
				+ Build.PRODUCT + "-"
				+ ReflectionUtil.getSysProp(context, "ticwear.version.name",
						Build.DISPLAY);
	}
}
