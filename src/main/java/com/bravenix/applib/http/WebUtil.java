/*
 * Downloads images with caching through FileCache. downloadBitmapFile first looks in the cache and
 * then decides whether to use the cached bitmap, fetch it again with If-Modified-Since, or fetch
 * it for the first time. A fresh image is center-cropped to the requested size and handed to a
 * thread pool that encodes it, stores it and then sweeps expired entries. The overloads only fill
 * in defaults: no config and caching on.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class WebUtil {

	public WebUtil() {

	}

	/**
	 * Six worker threads run cache writes only; the download itself runs on the calling thread,
	 * which therefore must not be the UI thread.
	 */
	private static ExecutorService saveExecutor= Executors.newFixedThreadPool(6);

	/**
	 * Used when no config is given or its IMAGE_UA value is null or empty.
	 */
	private static String defaultUA="Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.3 Safari/537.36";
	/**
	 * Decodes the whole cached image and, as a side effect, restarts its expiry time.
	 */
	public static boolean isPictureInCache(Context act, String url, int width, int height) {
		FileCache.Value v = FileCache.getInstance(act).getFromCache(act, url, width, height);
		return v != null;
	}
	
	public static Bitmap downloadBitmapFile(Context act, String url,
			boolean force, int width, int height, boolean onlyInCache) {
	    return downloadBitmapFile(act, url, force, width, height, onlyInCache, null, true);
	}
	
	public static Bitmap downloadBitmapFile(Context act, String url,
	        boolean force, int width, int height, boolean onlyInCache, boolean cache) {
        return downloadBitmapFile(act, url, force, width, height, onlyInCache, null, cache);
    }
	
	public static Bitmap downloadBitmapFile(Context act, String url,
            boolean force, int width, int height, boolean onlyInCache, AbstractServerConfig config) {
        return downloadBitmapFile(act, url, force, width, height, onlyInCache, config, true);
    }

	public static Bitmap downloadBitmapFile(Context act, String url, boolean force, int width, int height, boolean onlyInCache, AbstractServerConfig config, boolean cache) {
		Bitmap img = null;
		try {
			// Stays empty when nothing is cached or the sidecar was empty, and then no
			// If-Modified-Since header is sent.
			String lastModified = "";

			FileCache.Value v = FileCache.getInstance(act).getFromCache(act, url, width, height);
			if (v != null)
				lastModified = v.getLastModified();

			// onlyInCache never touches the network and returns null on a cache miss.
			if (onlyInCache)
			{
				if (v != null)
					img=v.getBitmap();
			}
			else {
				// force fetches again even when cached; with a cached copy the request is
				// conditional, so an unchanged image costs only a 304.
				if (force || v == null) {

					HttpParams httpParameters = new BasicHttpParams();  
			        HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);  
			        HttpConnectionParams.setSoTimeout(httpParameters, 30000);  
			        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpGet request = new HttpGet(url);
					if (lastModified.length() > 0)
						request.addHeader("If-Modified-Since", lastModified);
					String ua=defaultUA;
					if (config!=null && config.getStringKey(AbstractServerConfig.IMAGE_UA)!=null && config.getStringKey(AbstractServerConfig.IMAGE_UA).length()!=0)
					{
						ua=config.getStringKey(AbstractServerConfig.IMAGE_UA);
					}
					request.setHeader("User-Agent", ua);
					HttpResponse response = httpClient.execute(request);
					StatusLine s = response.getStatusLine();
					// 304 reuses the cached bitmap with no new write.
					if (s.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
						img = v.getBitmap();
					} else if (s.getStatusCode() == HttpStatus.SC_OK) {
						Header[] headers = response.getHeaders("Last-Modified");
						if (headers.length > 0)
							lastModified = headers[0].getValue();
						byte[] raw = EntityUtils.toByteArray(response.getEntity());
						img = BitmapFactory.decodeByteArray(raw, 0, raw.length);
						if (img != null) {
							// The image is cropped only when both width and height are nonzero; 0
							// by 0 keeps the original size and is cached under a 0_0 name that
							// FileCache never expires.
							if (width!=0 && height!=0)
							{
								if (width>100 && height>100)
									img = BitmapUtils.createCenterDropBitmap(img, width, height);
								else
									img = BitmapUtils.createCenterDropBitmap(img, width, height);
							}
							
							// The bitmap is saved asynchronously, so it may not be in the cache
							// yet when this method returns.
							if (cache)
								saveExecutor.submit(new BitmapSave(img, act, url, lastModified, width, height));
						}

					} else {
						// Any other status is logged, and img stays null.
						OtzLog.e("downloadBitmapFile", url);
					}
					httpClient.getConnectionManager().shutdown();
				} else
					img = v.getBitmap();
			}
		} catch (Exception ex) {
			StackTraceElement[] callstack=ex.getStackTrace();
			for (int i=0;i<callstack.length;i++){
				 Log.e("downloadBitmapFile",callstack[i].toString());
			}
			Log.e("downloadBitmapFile",ex.toString());
			img = null;
		}
		return img;
	}
	
	/**
	 * Encodes the bitmap as PNG, stores it with its Last-Modified text, and then sweeps expired
	 * cache files, so every save also triggers an expiry check.
	 */
	public static class BitmapSave implements Runnable {
		private Bitmap img;
		private Context act;
		private String url, lastModified;
		private int width, height;
		
		public BitmapSave(Bitmap img, Context act, String url, String lastModified, int width, int height){
			this.img = img;
			this.act = act;
			this.url = url;
			this.lastModified = lastModified;
			this.width = width;
			this.height = height;
		}
		
		@Override
		public void run(){
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				FileCache.getInstance(act).addToCache(act, url, lastModified, width, height,
						byteArray);
				stream.close();
			} catch (IOException e) {
				}
			// The sweep runs even when encoding or saving failed.
			FileCache.getInstance(act).removeFromCache();

		}
	}
}
