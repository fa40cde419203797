package com.bravenix.applib.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utils {

	public static boolean isConnect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// info is null when no network is active. A network being known is not the same as being
		// connected.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Null on a device without Wi-Fi.
		return info != null && info.isConnected();
	}

	/**
	 * The SIM's line number, or null when there is none or it may not be read.
	 */
	public static String get_phone_number(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getLine1Number();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static Date timestampToDate(long milli) {
		return new Date(milli);
	}

	/**
	 * Unix seconds as "yyyy-MM-dd HH:mm" in the device time zone, or "--" when not a number.
	 */
	public static String timestampToDate(String seconds) {
		try {
			// Seconds times 1000 gives milliseconds, e.g. "90" is 90000 ms past the epoch. Null or
			// non-numeric text throws NumberFormatException and gives "--".
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(timestampToDate(Long.parseLong(seconds) * 1000));
		} catch (NumberFormatException e) {
			return "--";
		}
	}

	/**
	 * The given hour at :00:00 (milliseconds kept from now) today, or tomorrow when today is
	 * false; tomorrow is now plus 86400000 ms. The same as BestItemsAdapter's private copy.
	 */
	public static long gettimestamp(int hour, boolean today) {
		long milli = Calendar.getInstance().getTimeInMillis();
		if (!today) {
			milli += 86400000;
		}
		Calendar cld = Calendar.getInstance();
		cld.setTime(timestampToDate(milli));
		// Milliseconds are not cleared: hour 9 asked at 14:35:12.345 gives 09:00:00.345.
		cld.set(Calendar.HOUR_OF_DAY, hour);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		return cld.getTime().getTime();
	}

	public static void toastMsgLong(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
