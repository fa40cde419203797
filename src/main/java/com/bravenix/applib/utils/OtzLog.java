package com.bravenix.applib.utils;

import android.util.Log;

/**
 * android.util.Log with the app's tag when none is given. A null message is logged as "null".
 */
public class OtzLog {
	public static final String TAG = "otzhe";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	/**
	 * CrashHandler logs every uncaught exception's stack trace through this, under TAG.
	 */
	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
