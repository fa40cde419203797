/*
 * Fetches paged item lists, search history and info objects from one server path through
 * Connector.doGet, and passes them to whichever of three callback types the constructor received.
 * getItems uses a LockItem so only one page request is in flight at a time. Every handler of that
 * request releases the lock in a finally block, whether it succeeds, fails or throws on bad JSON.
 * current_pageno remembers the last page that returned items, and nextItems requests the page
 * after it. The params object is shared with the caller and changed in place.
 */
package com.bravenix.otzhe.http;

import android.content.Context;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ItemLoader {
	private String uri;
	/**
	 * Starts at 1, so nextItems before any successful load asks for page 2.
	 */
	private int current_pageno = 1;

	public static abstract class ItemResult {
		public abstract void result(ArrayList<JSONObject> exploreResult,
				int pageno, Object ctx, boolean refreshBtn, Map<String,String> extra);

		public abstract void fault(int faultcode, Object ctx, boolean refreshBtn);
	}

	public static abstract class SearchResult {
		public abstract void result(ArrayList<JSONArray> result, Object ctx);

		public abstract void fault(int faultcode, Object ctx);
	}
	
	public static abstract class InfoResult {
		public abstract void result(JSONObject exploreResult);
		public abstract void fault(int faultcode);
	}

	/**
	 * Each constructor sets only one of callback, s_callback and i_callback; getItems needs
	 * callback, the history methods need s_callback and getInfo needs i_callback.
	 */
	private ItemResult callback;
	private SearchResult s_callback;
	private InfoResult i_callback;
	private JSONObject params;
	private LockItem loaderlock = new LockItem();
	private Context mContext;
	LibConnector conn;
	
	public ItemLoader(Context context,String uri, JSONObject params, InfoResult callback) {
		this.uri = uri;
		this.params = params;
		this.i_callback = callback;
		this.mContext = context;
		conn = new Connector(mContext);
	}

	public ItemLoader(Context context,String uri, JSONObject params, ItemResult callback) {
		this.uri = uri;
		this.params = params;
		this.callback = callback;
		this.mContext = context;
		conn = new Connector(mContext);
	}

	public ItemLoader(Context context,String uri, JSONObject params, SearchResult callback) {
		this.uri = uri;
		this.params = params;
		this.s_callback = callback;
		this.mContext = context;
		conn = new Connector(mContext);
	}
	
	public void setCallBack(ItemResult r) {
		this.callback = r;
	}

	public void setParams(JSONObject params) {
		this.params = params;
	}

	public JSONObject getParams() {
		return this.params;
	}

	public void getItems(int pageno) {
		getItems(pageno, null, false);
	}

	public void getItems(int pageno, Object ctx) {
		getItems(pageno, ctx, false);
	}

	public void getItems(final int pageno, final Object ctx, final boolean refresh) {
		// enableLock returns the previous state, so true here means another page request is still
		// running; the caller is told RUNNING and no request is sent.
		if (this.loaderlock.enableLock()) {
			this.callback.fault(ResponseCallback.RUNNING, ctx, refresh);
		} else {
			try {
				// Overwrites pageno in the shared params, so getParams afterwards shows the last
				// requested page.
				params.put("pageno", pageno);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			conn.doGet(uri, params, new ResponseCallback() {
				@Override
				public void resultHandler(String content) {
					try {
						JSONTokener tokener = new JSONTokener(content);
						// Handles a bare JSON array of items; extra is null on this path.
						JSONArray array = new JSONArray(tokener);
						ArrayList<JSONObject> items = new ArrayList<JSONObject>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject o = array.getJSONObject(i);
							items.add(o);
						}
						// The lock is still held while the callback runs, so a getItems or
						// nextItems call made from inside result gets a RUNNING fault.
						ItemLoader.this.callback.result(items, pageno, ctx,
								refresh,null);
						// An empty page does not advance current_pageno; e.g. with current_pageno
						// 3, an empty page 4 leaves it at 3, and the next nextItems asks for 4
						// again.
						if (items.size() > 0) {
							current_pageno = pageno;
						}
					} catch (JSONException e) {
						OtzLog.e("error", e.toString());
						ItemLoader.this.callback.fault(ResponseCallback.SERVER_ERROR, ctx,refresh);
					} finally {
						loaderlock.disableLock();
					}
				}

				@Override
				public void resultJsonHandler(JSONObject content) {
					try {
						// Handles the object form {"status":"ok","result":[...],...}; any other
						// status is reported as SERVER_ERROR.
						if (content.getString("status").equals("ok")) {
							ArrayList<JSONObject> items = new ArrayList<JSONObject>();
							for (int i = 0; i < content.getJSONArray("result")
									.length(); i++) {
								items.add(content.getJSONArray("result")
										.getJSONObject(i));
							}
							Map<String,String> extra = new HashMap<String, String>();
							@SuppressWarnings("rawtypes")
							Iterator it = content.keys();
							// Every other top-level key is passed on as a string in extra; keys
							// whose value cannot be read as a string are skipped.
							while(it.hasNext()) {
								String key = it.next().toString();
								if(key.equals("status") || key.equals("result")) {
									continue;
								} 
								try {
									String value = content.getString(key);
									extra.put(key,value);
								} catch (JSONException e) {
								}
							}
							ItemLoader.this.callback.result(items, pageno, ctx,
									refresh, extra);
							if (items.size() > 0) {
								current_pageno = pageno;
							}
						} else {
							ItemLoader.this.callback.fault(ResponseCallback.SERVER_ERROR, ctx,refresh);
						}
					} catch (JSONException e) {
						ItemLoader.this.callback.fault(ResponseCallback.SERVER_ERROR, ctx,refresh);
					} finally {
						loaderlock.disableLock();
					}
				}

				@Override
				public void faultHandler(int code) {
					try {
						ItemLoader.this.callback.fault(code, ctx,refresh);
					} finally {
						loaderlock.disableLock();
					}
				}
			}, "json");

		}
	}
	
	public void clearHistory() {
		// Uses neither the lock nor the page number; any text response counts as success and
		// yields an empty list.
		conn.doGet(uri, params, new ResponseCallback() {

			@Override
			public void resultJsonHandler(JSONObject content) {
			}

			@Override
			public void resultHandler(String content) {
				OtzLog.d(content);
				ArrayList<JSONArray> items = new ArrayList<JSONArray>();
				s_callback.result(items, mContext);
			}

			@Override
			public void faultHandler(int code) {
				s_callback.fault(code, mContext);
			}
		}, "");
	}
	
	public void gethistory() {
		conn.doGet(uri, params, new ResponseCallback() {

			@Override
			public void resultJsonHandler(JSONObject content) {
			}

			@Override
			public void resultHandler(String content) {
				try {
					JSONTokener tokener = new JSONTokener(content);
					JSONArray array = new JSONArray(tokener);
					ArrayList<JSONArray> items = new ArrayList<JSONArray>();
					for (int i = 0; i < array.length(); i++) {
						JSONArray o = array.getJSONArray(i);
						items.add(o);
					}
					s_callback.result(items, mContext);
				} catch (JSONException e) {
					OtzLog.e("error", e.toString());
					s_callback.fault(ResponseCallback.SERVER_ERROR, mContext);
				} finally {
					loaderlock.disableLock();
				}
			}

			@Override
			public void faultHandler(int code) {
				try {
					s_callback.fault(code, mContext);
				} finally {
					loaderlock.disableLock();
				}
			}
		}, "");
	}
	
	public void getInfo() {
		conn.doGet(uri, params, new ResponseCallback() {

			@Override
			public void resultJsonHandler(JSONObject content) {
			}

			@Override
			public void resultHandler(String content) {
				JSONTokener tokener = new JSONTokener(content);
				try {
					// If the body is not a JSON object, the exception is swallowed and neither
					// result nor fault is called.
					i_callback.result(new JSONObject(tokener));
				} catch (JSONException e) {
					
				}
			}

			@Override
			public void faultHandler(int code) {
				i_callback.fault(code);
			}
		}, "");
	}

	public void nextItems() {
		int pageno = this.current_pageno + 1;
		this.getItems(pageno);
	}

	public void nextItems(Object ctx) {
		int pageno = this.current_pageno + 1;
		this.getItems(pageno, ctx);
	}
}
