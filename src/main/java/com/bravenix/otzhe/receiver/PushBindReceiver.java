package com.bravenix.otzhe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravenix.otzhe.http.PushMsg;
import com.bravenix.otzhe.utils.Baidu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push service's bind results: a successful bind is kept in Baidu.bindResult and
 * reported (PushMsg.send does nothing before binding), an unbind forgets it.
 */
public class PushBindReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String method = intent.getStringExtra("method");
		// error_msg 0 marks success. A missing extra reads as -1 and counts as failure.
		if ("method_bind".equals(method) && intent.getIntExtra("error_msg", -1) == 0) {
			try {
				Baidu.bindResult = new JSONObject(intent.getStringExtra("content"));
			} catch (JSONException e) {
				e.printStackTrace();
				// Unreadable content keeps any earlier bind result and reports nothing.
				return;
			}
			// Must follow the assignment above; before it, PushMsg.send would find no bind.
			PushMsg.getInstance(context.getApplicationContext()).send();
		} else if ("method_unbind".equals(method)) {
			Baidu.bindResult = null;
		}
	}

}
