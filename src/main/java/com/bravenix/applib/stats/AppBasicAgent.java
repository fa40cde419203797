/*
 * Builds the single agent on the first getInstance call, keeping the application context, the
 * channel and one LibConnector made from the given config. Each send() then gathers app and device
 * details into a JSON object and issues the request through that connector.
 */
package com.bravenix.applib.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bravenix.applib.http.AbstractServerConfig;
import com.bravenix.applib.http.LibConnector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per process. send() reports channel, app version name, OS version and model with GET
 * /app_basic; the answer is ignored.
 */
public class AppBasicAgent {
	private static AppBasicAgent instance;
	private Context context;
	private LibConnector connector;
	private String channel;

	private AppBasicAgent(Context context, AbstractServerConfig config, String channel) {
		this.context = context;
		this.channel = channel;
		connector = new LibConnector(context, config);
	}

	public static synchronized AppBasicAgent getInstance(Context context, AbstractServerConfig config, String channel) {
		// Only the first call's config and channel take effect; later calls get the existing agent
		// and ignore their arguments.
		if (instance == null)
			instance = new AppBasicAgent(context.getApplicationContext(), config, channel);
		return instance;
	}

	public void send() {
		JSONObject param = new JSONObject();
		try {
			param.put("channel", channel);
			param.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			param.put("os_version", Build.VERSION.RELEASE);
			param.put("model", Build.MODEL);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Sent even when a put or the package lookup failed; the keys after the failing step are
		// then absent from the request.
		connector.doGet("/app_basic", param, AppClickAgent.IGNORE, "json");
	}
}
