/*
 * Runs one HTTP request on an AsyncTask and delivers the outcome to a ResponseCallback on the UI
 * thread. doInBackground calls the static doGet, which builds a fresh client sharing one static
 * cookie store, sends GET or POST with gzip support, and returns the response. The body is read as
 * UTF-8 into raw_result. onPostExecute then picks the callback: a null raw_result means a network
 * error, fmt "json" means the body is parsed into a JSONObject, and any other fmt passes the raw
 * text through.
 */
package com.bravenix.applib.http;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.bravenix.applib.utils.OtzLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebTask extends AsyncTask<String, Void, Void> {
	/**
	 * raw_result stays null when the request throws an IOException, which onPostExecute reports as
	 * NET_ERROR.
	 */
	String url, raw_result;
	JSONObject param;
	ResponseCallback handler;
	String fmt;
	ProgressDialog progress;
	View relevantView;
	String method=HTTP_GET;
	private static final String ACCEPT_ENCODING = "Accept-Encoding";
	private static final String GZIP = "gzip";
	/**
	 * Static, so every request from every WebTask sends and keeps the same cookies, such as
	 * session cookies.
	 */
	public static BasicCookieStore cookiestore = new BasicCookieStore();
	public static String HTTP_GET="GET";
	public static String HTTP_POST="POST";
	/**
	 * This constructor leaves method at HTTP_GET.
	 */
	public WebTask(String url, JSONObject param, ResponseCallback handler,
			String fmt, View relevantView) {
		this.url = url;
		this.param = param;
		this.handler = handler;
		this.fmt = fmt;
		this.relevantView = relevantView;

	}
	
	public WebTask(String url, JSONObject param, ResponseCallback handler,
			String fmt,String method, View relevantView) {
		this.url = url;
		this.param = param;
		this.handler = handler;
		this.fmt = fmt;
		this.relevantView = relevantView;
		this.method=method;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(String... urls) {
		try
		{
			HttpResponse rsp = doGet(url,method,param);
			// The body is read whatever the status code, so an error page still reaches the
			// handler as content.
			raw_result = EntityUtils.toString(rsp.getEntity(),"UTF-8");
		} catch (IOException e)
		{
			
			OtzLog.d("Network", e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		OtzLog.d("Connector", "postexecute");
		if (progress != null) {
			progress.dismiss();
		}
		if (handler != null) {
			if (raw_result != null) {
				// Only the exact string "json" selects parsing; null or any other value passes the
				// raw text through.
				if (fmt != null && fmt.equals("json"))
					try {
						JSONTokener tokener = new JSONTokener(raw_result);
						JSONObject json = new JSONObject(tokener);
						handler.resultJsonHandler(json);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.d("result", raw_result);
						handler.faultHandler(ResponseCallback.SERVER_ERROR);
					}
				catch (Exception ex)
				{
					ex.printStackTrace();					
					handler.faultHandler(ResponseCallback.SERVER_ERROR);
				}
				else {
					handler.resultHandler(raw_result);
				}
			} else {
				handler.faultHandler(ResponseCallback.NET_ERROR);
			}
		}
	}

	/**
	 * Connect timeout is 5 s and read timeout 30 s. GET builds the query from every key of
	 * params; POST sends params as a UTF-8 JSON body. Any other method string is sent as POST.
	 */
	public static HttpResponse doGet(String url, String method, JSONObject params) throws ClientProtocolException, IOException {
		HttpParams httpParameters = new BasicHttpParams();  
        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);  
        // A new client per call; only the cookie store is shared between calls.
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);  
		httpclient.setCookieStore(cookiestore);
		HttpUriRequest request;
		// method must not be null, because equals is called on it.
		if (method.equals(HTTP_GET)) {
			String query=url + "?";
			
			Iterator<String> keys = params.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					query = query + key + "="
							+ URLEncoder.encode(params.getString(key), "UTF-8") + "&";
				} catch (JSONException e) {
					OtzLog.d("Connector", e.toString());
				}
			}
			// A random r value makes every GET URL different.
			query = query + "r=" + new Random().nextDouble();
			OtzLog.d("Connector", query);
			request = new HttpGet(query);
		}
		else {
			request = new HttpPost(url);
			HttpPost rp=(HttpPost)request;
			OtzLog.d("Connector", url);
			StringEntity as=new StringEntity(params.toString(),"UTF-8");
			rp.setEntity(as);
		}
		request.setHeader("User-Agent", "OTZhe v1.0");
		// Asks for gzip; the interceptor below unwraps a gzip-encoded body before EntityUtils
		// reads it.
		request.setHeader(ACCEPT_ENCODING, GZIP);
		httpclient.addResponseInterceptor(new HttpResponseInterceptor() {  
	        @Override  
	        public void process(HttpResponse response, HttpContext context)  
	                throws HttpException, IOException {  
	            HttpEntity entity = response.getEntity();  
	            Header contentEncodingHeader = entity.getContentEncoding();  
	            if (contentEncodingHeader != null) {  
	                HeaderElement[] codecs = contentEncodingHeader.getElements();  
	                // Wraps the entity at most once, on the first gzip codec in Content-Encoding.
	                for (int i = 0; i < codecs.length; i++) {  
	                    if (codecs[i].getName().equalsIgnoreCase(GZIP)) {  
	                        response.setEntity(new GzipDecompressingEntity(response  
	                                .getEntity()));   
	                        return;  
	                    }  
	                }  
	            }  
	        }  
	    });
		return httpclient.execute(request);
	}
	
	/**
	 * Presents a gzip-compressed entity as its decompressed stream; each getContent call opens a
	 * new GZIPInputStream over the wrapped content.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {  
	    public GzipDecompressingEntity(HttpEntity entity) {  
	        super(entity);  
	    }  
	    @Override  
	    public InputStream getContent() throws IOException,IllegalStateException {  
	  
	        // the wrapped entity's getContent() decides about repeatability  
	        InputStream wrappedin = wrappedEntity.getContent();  
	   
	        return new GZIPInputStream(wrappedin);  
	    }  
	    @Override  
	    public long getContentLength() {  
	        // length of ungzipped content is not known  
	        return -1;  
	    }  
	}  
}
