package com.bravenix.otzhe.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * Baidu push helpers.
 */
public class Baidu {
	/**
	 * The content of the last successful push bind, set by PushBindReceiver; null until bound and
	 * after unbinding.
	 */
	public static JSONObject bindResult = null;

	/**
	 * The application meta-data value named key from the manifest, or null when it cannot be read.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			// Only a missing own package is caught; any other failure of this chain reaches the
			// caller.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
