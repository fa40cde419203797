package com.bravenix.applib.stats;

import android.content.Context;

import com.bravenix.applib.http.AbstractServerConfig;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per process. Each call sends GET /app_click with type, name, page and, for page_end, the
 * duration in ms since that page's onPageStart. Answers are ignored.
 */
public class AppClickAgent {
	public static final String CLOSE_EVENT = "Close";

	/**
	 * Package-visible so AppBasicAgent can share it. Every answer and fault is dropped.
	 */
	static final ResponseCallback IGNORE = new ResponseCallback() {
		@Override
		public void resultHandler(String content) {
		}

		@Override
		public void resultJsonHandler(JSONObject json) {
		}

		@Override
		public void faultHandler(int code) {
		}
	};

	private static AppClickAgent instance;
	private LibConnector connector;
	/**
	 * Keyed by page. A second onPageStart of a page before its end replaces the start time.
	 */
	private HashMap<String, Long> pageStarts = new HashMap<String, Long>();

	private AppClickAgent(Context context, AbstractServerConfig config) {
		connector = new LibConnector(context, config);
	}

	public static synchronized AppClickAgent getInstance(Context context, AbstractServerConfig config) {
		if (instance == null)
			instance = new AppClickAgent(context.getApplicationContext(), config);
		return instance;
	}

	public void onPageStart(String page) {
		pageStarts.put(page, System.currentTimeMillis());
		send("page_start", null, page, null);
	}

	/**
	 * Without an earlier onPageStart of the page no duration is sent.
	 */
	public void onPageEnd(String page) {
		// remove, not get, so a second onPageEnd of the same page sends no duration. e.g. a start
		// at 1000 and an end at 4500 send 3500.
		Long start = pageStarts.remove(page);
		send("page_end", null, page, start == null ? null : System.currentTimeMillis() - start);
	}

	public void onPause(String page) {
		send("pause", null, page, null);
	}

	public void onEvent(String event, String page) {
		send("event", event, page, null);
	}

	public void onClickEvent(String name) {
		send("click", name, null, null);
	}

	// A null value leaves its key out of the request.
	private void send(String type, String name, String page, Long duration) {
		JSONObject param = new JSONObject();
		try {
			param.put("type", type);
			param.put("name", name);
			param.put("page", page);
			param.put("duration", duration);
		} catch (JSONException e) {
			// The request still goes with the keys already put.
			e.printStackTrace();
		}
		connector.doGet("/app_click", param, IGNORE, "json");
	}
}
