/*
 * Requests search suggestions for a word through Connector.doGetSug and hands the result array to
 * a SuggestResult callback; setWord lets one loader be reused for later words.
 */
package com.bravenix.otzhe.http;

import android.content.Context;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.OtzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SuggestLoader {
	protected static String TAG = "OTZ-sug";

	public static abstract class SuggestResult {
		public abstract void result(JSONArray result, Object ctx);

		public abstract void fault(int code, Object ctx);
	}

	private String uri;
	private String word;
	private SuggestResult callback;
	private Context mContext;
	Connector conn;

	public SuggestLoader(Context context, String word, SuggestResult callback) {
		this.word = word;
		this.callback = callback;
		this.mContext = context;
		this.conn = new Connector(mContext);
	}

	public void setWord(String word) {
		this.word = word;
	}

	public void getSuggest() {
		conn.doGetSug(this.word, new ResponseCallback() {
			@Override
			public void resultHandler(String content) {
				OtzLog.d(SuggestLoader.TAG, content);
				try {
					JSONTokener tokener = new JSONTokener(content);
					// Expects a JSON object with a "result" array; a missing key or a body that
					// cannot be parsed is reported as SERVER_ERROR.
					JSONArray words = new JSONObject(tokener)
							.getJSONArray("result");
					callback.result(words, mContext);
				} catch (JSONException e) {
					OtzLog.e("error", e.toString());
					callback.fault(ResponseCallback.SERVER_ERROR, mContext);
				}

			}

			@Override
			public void faultHandler(int code) {
				callback.fault(code, mContext);
			}

			// A response delivered to this handler produces neither result nor fault.
			@Override
			public void resultJsonHandler(JSONObject content) {

			}
		}, "");

	}
}
