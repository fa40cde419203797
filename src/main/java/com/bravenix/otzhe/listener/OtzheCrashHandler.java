/*
 * Crash handler that prints the uncaught exception, reports it through MobclickAgent, then ends
 * the process from a newly started thread.
 */
package com.bravenix.otzhe.listener;

import android.content.Context;
import android.os.Looper;

import com.bravenix.applib.listener.CrashHandler;
import com.bravenix.applib.utils.OtzLog;
import com.umeng.analytics.MobclickAgent;

public class OtzheCrashHandler extends CrashHandler {

	public OtzheCrashHandler(Context context) {
		super(context);
		// Turns on the analytics agent's debug mode whenever a handler is created.
		MobclickAgent.setDebugMode(true);
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {

		ex.printStackTrace();
		OtzLog.d("report error to umeng!");
		MobclickAgent.reportError(mContext, ex);
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				System.exit(0);
				Looper.loop();
			}
		}.start();
	}
}
