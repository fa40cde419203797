/*
 * Runs a BackgroundTaskCallback's call with the execute() string arguments on the AsyncTask worker
 * thread, with no result or progress; a null callback makes the task do nothing.
 */
package com.bravenix.otzhe.utils;

import android.os.AsyncTask;

import com.bravenix.otzhe.listener.BackgroundTaskCallback;

public class BackgroundTask extends AsyncTask<String, Void, Void>{
	
	private BackgroundTaskCallback callback;

	public BackgroundTask(BackgroundTaskCallback call) {
		callback = call;
	}

	@Override
	protected Void doInBackground(String... params) {
		if(callback != null) {
			callback.call(params);
		}
		return null;
	}

}
