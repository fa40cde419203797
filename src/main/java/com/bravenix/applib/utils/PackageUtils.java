package com.bravenix.applib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bravenix.applib.http.AbstractServerConfig;

public class PackageUtils {

	/**
	 * The UMENG_CHANNEL meta-data of the manifest's application, or null when it has none.
	 */
	public static String getChannelId(Context context) {
		try {
			android.os.Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none. getString answers null when the
			// key is missing or its value is not a string.
			return meta == null ? null : meta.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isTaobaoAppInstalled(Context context, AbstractServerConfig config) {
		// Any installed version counts, since only -1 means absent.
		return getTaobaoVersion(context, config) != -1;
	}

	/**
	 * The version code of the configured Taobao package, -1 when it is not installed.
	 */
	public static int getTaobaoVersion(Context context, AbstractServerConfig config) {
		String pkg = config.getStringKey(AbstractServerConfig.TAOBAO_PACKAGE, AbstractServerConfig.DEFAULT_TAOBAO_PACKAGE);
		try {
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
}
