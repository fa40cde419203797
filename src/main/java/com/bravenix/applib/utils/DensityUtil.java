package com.bravenix.applib.utils;

import android.content.Context;

/**
 * Unit conversions by the display's density, rounded to the nearest pixel or unit.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dip) {
		// Adding 0.5 before truncating rounds half up for non-negative values: 3 dip at density
		// 1.5 gives 5.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2sp(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
