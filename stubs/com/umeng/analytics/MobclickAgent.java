// Stand-in for the Umeng analytics SDK's MobclickAgent (not served by any reachable registry):
// keeps the pages, events and errors it is given in memory instead of sending them to Umeng.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {
	/** Page records, "start <name>" or "end <name>", oldest first. */
	public static final List<String> pages = new ArrayList<String>();
	public static final List<String> events = new ArrayList<String>();
	public static final List<Throwable> errors = new ArrayList<Throwable>();
	private static boolean activityDurationTrack = true;
	private static boolean debugMode = false;

	private static synchronized <T> void keep(List<T> list, T entry) {
		list.add(entry);
		if (debugMode) {
			Log.d("MobclickAgent", String.valueOf(entry));
		}
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** When off, onResume/onPause no longer record the activity as a page. */
	public static void openActivityDurationTrack(boolean track) {
		activityDurationTrack = track;
	}

	public static void onPageStart(String page) {
		keep(pages, "start " + page);
	}

	public static void onPageEnd(String page) {
		keep(pages, "end " + page);
	}

	public static void onResume(Context context) {
		if (activityDurationTrack) {
			onPageStart(context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		if (activityDurationTrack) {
			onPageEnd(context.getClass().getName());
		}
	}

	public static void onEvent(Context context, String event) {
		keep(events, event);
	}

	public static void reportError(Context context, Throwable error) {
		keep(errors, error);
	}
}
