package com.bravenix.applib.listener;

import android.content.Context;
import android.util.Log;

import com.bravenix.applib.utils.OtzLog;

/**
 * Becomes the default handler for uncaught exceptions when created. This base logs the exception
 * and passes it on to the handler it replaced; subclasses override uncaughtException.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	protected Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public CrashHandler(Context context) {
		mContext = context;
		// Read before the swap. Read after it, this would be this handler, and uncaughtException
		// would call itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		OtzLog.e(Log.getStackTraceString(ex));
		// Null when no handler was set before; then the exception is only logged.
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
