// Stand-in for the Umeng update SDK's UmengUpdateAgent: knows of no newer version, so update
// answers the listener with the "No" status (1; callers treat >= 1 as "already the latest").
package com.umeng.update;

import android.content.Context;
import android.os.Handler;

public class UmengUpdateAgent {
	private static final int STATUS_NO = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	/** Answers later on the main thread, as the real check returns after the caller goes on. */
	public static void update(Context context) {
		final UmengUpdateListener l = listener;
		if (l != null) {
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					l.onUpdateReturned(STATUS_NO, null);
				}
			});
		}
	}
}
