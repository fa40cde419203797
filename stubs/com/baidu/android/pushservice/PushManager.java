// Stand-in for the Baidu push SDK's PushManager: binds the device locally (ids made from the api
// key and the device, the same on every run) and delivers the result to the app as the SDK does,
// a broadcast "com.baidu.android.pushservice.action.RECEIVE" to the app's package with the extras
// method ("method_bind"/"method_unbind"), error_msg (int, 0) and content (bind: JSON
// {"response_params":{"appid":..,"user_id":..,"channel_id":..}}).
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	private static String id(String seed) {
		return String.valueOf(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
	}

	private static void deliver(Context context, String method, String content) {
		if (PushSettings.debugMode) {
			Log.d("PushManager", method + " " + content);
		}
		context.sendBroadcast(new Intent(ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra("method", method).putExtra("error_msg", 0).putExtra("content", content));
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		String device = context.getPackageName() + "/"
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			JSONObject params = new JSONObject().put("appid", id(apiKey))
					.put("user_id", id(apiKey + "/" + device)).put("channel_id", id(device));
			deliver(context, "method_bind", new JSONObject().put("response_params", params).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static void stopWork(Context context) {
		deliver(context, "method_unbind", "{}");
	}
}
