/*
 * Callbacks that WebTask invokes on the UI thread: raw text, parsed JSON, or a negative fault
 * code.
 */
package com.bravenix.applib.http;

import org.json.JSONObject;

abstract public class ResponseCallback {
	public static final int NET_ERROR = -1;
	public static final int SERVER_ERROR = -2;
	public static final int RUNNING=-3;
	
	public abstract void resultHandler(String content);
	
	public abstract void resultJsonHandler(JSONObject json);

	public abstract void faultHandler(int code);
	
}
