/*
 * Sends one request through LibConnector to the configured server and turns the reply into a
 * result callback. Depending on isJson, the caller gets the parsed JSONObject or a flat map of its
 * top-level keys to string values. Parse failures and network faults are reported through
 * Result.fault.
 */
package com.bravenix.applib.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 上传一个参数获取数据
public class ParameterGet {
	private Result result;	
	LibConnector conn;
	private Context mContext;
	private JSONObject params;
	private String uri;
	private boolean isJson=false;
	
	public ParameterGet(AbstractServerConfig config, Context context, String uri, JSONObject params, Result result, boolean isJson){
		this.uri = uri;
		this.params = params;
		this.result = result;
		mContext = context;
		this.isJson = isJson;
		// The connector is built once per ParameterGet, so repeated get calls reuse the same
		// config and UserManager.
		conn = new LibConnector(mContext, config);
	}
	
	public void get(){
	
		// fmt "content" is not "json", so WebTask always passes the raw text to resultHandler and
		// parsing happens here.
		conn.doGet(uri, params, 
			new ResponseCallback(){
	
				@Override
				public void resultHandler(String content) {
					
					try {
						Map<String,String> r=new HashMap<String,String>();
						JSONTokener tokener = new JSONTokener(content);
						JSONObject json = new JSONObject(tokener);
						if (isJson){
							result.result(json );
						}
						else {
						@SuppressWarnings("unchecked")						
						Iterator<String> iterator = json.keys();
						  while(iterator.hasNext()){
						   String key = iterator.next();
						   try{
							   String value=json.getString(key);
							   r.put(key, value);
						   }
						   catch (JSONException e)
						   {
							   
						   }
						  }
						  result.result(r);
						}
					} catch (JSONException e) {					
						// Content that is not a JSON object, such as an HTML error page, is
						// reported as SERVER_ERROR.
						result.fault(ResponseCallback.SERVER_ERROR);
					}				
				}
	
				@Override
				public void resultJsonHandler(JSONObject json) {
					// Not expected with fmt "content"; if it is called, it is treated as a server
					// error.
					result.fault(ResponseCallback.SERVER_ERROR);	
				}
	
				@Override
				public void faultHandler(int code) {
					result.fault(code);					
				}},"content");
	}
	
	/**
	 * Subclasses must implement both result overloads, although only one is called per request,
	 * chosen by isJson.
	 */
	public abstract static class Result {

		// 只是正常的结果
		public abstract void result(Map<String,String> r);
		
		public abstract void result(JSONObject json);

		// 得到错误内容 code为-1表示网络错误
		public abstract void fault(int code);
	}

}
