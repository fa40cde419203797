// Stand-in for the Umeng analytics SDK's AnalyticsConfig: the channel named in the manifest.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

public class AnalyticsConfig {
	/** The <application> meta-data "UMENG_CHANNEL", or null when it cannot be read. */
	public static String getChannel(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
