/*
 * Builds and starts WebTask requests for the app. For requests to its own server it adds the
 * device id and user name from UserManager to the parameters and prefixes the path with the
 * configured SERVER_DOMAIN. Requests marked otherRequest go to the given URL unchanged. The GET
 * and POST overloads all end in the six-argument doGet.
 */
package com.bravenix.applib.http;

import android.content.Context;

import com.bravenix.applib.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

// 对http访问的具体实现
public class LibConnector {
    private AbstractServerConfig config;
	protected UserManager um;
	
	public UserManager getUm() {
		return um;
	}
	
	/**
	 * um is set only for a non-null context; the own-server path of doGet reads um, so it needs a
	 * connector built with a context.
	 */
	public LibConnector (Context context, AbstractServerConfig config) {
	    this.config = config;
		if(context!=null)
			um = UserManager.getInstance(context);
	}
	
	public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt) {
		doGet(url, param, callback, fmt, WebTask.HTTP_GET, false);
	}    
	
	public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt, boolean otherRequest) {
		doGet(url, param, callback, fmt, WebTask.HTTP_GET, otherRequest);
	}    
	
	public void doPost(String url, JSONObject param, ResponseCallback callback, String fmt) {
		doGet(url, param, callback, fmt, WebTask.HTTP_POST, false);
	}
	
	/**
	 * The param object passed in is modified in place by the added "did" and "username" keys.
	 */
	public void doGet(String url, JSONObject param, ResponseCallback callback, String fmt, String method, boolean otherRequest) {
		if (!otherRequest) {
			try {
				param.put("did", um.getDeviceid());
				if (um.getUsername()!=null)
				{
					param.put("username", um.getUsername());
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The execute argument is not read by WebTask, which uses the URL given to its
			// constructor.
			new WebTask(config.getStringKey(AbstractServerConfig.SERVER_DOMAIN) + url, param, callback, fmt, method, null).execute(url);
		} else {
			new WebTask(url, param, callback, fmt, method, null).execute(url);
		}

	}
	
	/**
	 * Uses the five-argument WebTask, so the method stays GET. Because fmt is "xml" rather than
	 * "json", the raw body goes to resultHandler. No domain prefix or device parameters are added.
	 */
	public void doGetXml(String url, JSONObject param, ResponseCallback callback) {
		
		new WebTask(url, param, callback, "xml", null).execute(url);

	}
}
