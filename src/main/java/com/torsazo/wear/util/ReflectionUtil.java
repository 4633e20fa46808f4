/*
 * Reads and writes Android system properties by loading SystemProperties through the context's
 * class loader and calling its static get and set by reflection.
 */
package com.torsazo.wear.util;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class ReflectionUtil {
	private static final String TAG = "ReflectionUtil";

	public static String getSysProp(Context context, String name, String def) {
		String value = "";
		try {
			ClassLoader loader = context.getClassLoader();
			Class<?> sysProperClass =
					loader.loadClass("android.os.SystemProperties");
			Method getMet =
					sysProperClass.getMethod("get", String.class, String.class);
			// The receiver argument is ignored because get is static.
			value =
					(String) getMet.invoke(sysProperClass, name, def);
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()), e);
		}
		// If any step fails, the method returns the empty string, not def.
		return value;
	}

	public static void setSysProp(Context context, String name, String value) {
		try {
			ClassLoader loader = context.getClassLoader();
			Class<?> aClass = loader.loadClass("android.os.SystemProperties");
			Method setMet =
					aClass.getMethod("set", String.class, String.class);
			setMet.invoke(aClass, name, value);

		} catch (Exception e) {
			// Failures are only logged, so callers cannot tell whether the set happened.
			Log.e(TAG, String.valueOf(e.getMessage()), e);
		}
	}
}
