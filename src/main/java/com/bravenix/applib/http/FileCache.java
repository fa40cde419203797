/*
 * Keeps downloaded images as files in the app's private files directory, named after their URL and
 * target size, each with a "lastModified" sidecar file holding the server's Last-Modified text. A
 * shared instance from getInstance tracks file times in lastUsage. addToCache and getFromCache
 * refresh those times, and removeFromCache deletes entries older than expireTime together with
 * their sidecars. Files whose name ends in 0_0 are never tracked, so they are never expired. The
 * static helpers copy a cached image or an app resource into the external cache directory so that
 * other code can reach it by path.
 */
package com.bravenix.applib.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.bravenix.applib.utils.OtzLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//图片文件缓存功能
public class FileCache {
	
	/**
	 * Maps each tracked image file to its last-use time in ms. The constructor seeds it from disk,
	 * the read and write paths refresh it, and removeFromCache drains expired entries. Sidecar
	 * files and 0_0 files are never keys.
	 */
	private Map<File, Long> lastUsage=Collections.synchronizedMap(new HashMap<File,Long>());//记录文件的最新更新时间

	/**
	 * Expiry window in ms, set to 86,400,000 (one day) by the constructor.
	 */
	private int expireTime;//文件的有效时间
	
	private static FileCache _cache;
		
	//保存一个值的相关信息
	public static class Value {
		private String _lastModified;	
		private Bitmap _bitmap;
		private boolean _fromCache;

		public String getLastModified() {
			return _lastModified;
		}
		public void setLastModified(String val) {
			_lastModified = val;
		}
		public Bitmap getBitmap() {
			return _bitmap;
		}
		public void setBitmap(Bitmap val) {
			_bitmap = val;
		}
		public boolean isFromCache() {
			return _fromCache;
		}
		public void setFromCache(boolean _fromCache) {
			this._fromCache = _fromCache;
		}
	}
	
	/**
	 * The first call builds the cache by scanning the given context's files directory; later calls
	 * return that same instance and ignore their context argument.
	 */
	public static FileCache getInstance(Context context)
	{
		if (_cache==null) {
			_cache=new FileCache(context);
		}
		return _cache;
	}
	
	public static String getFileNameByUrl(String url, int width, int height)
	{
		String filename=url.replace(":", "").replace("/","").replace("?","");
		return String.format("%s_%d_%d", filename,width,height);		
	}
	
	public FileCache(Context act)
	{
		File dir=act.getFilesDir();
		File[] files=dir.listFiles();
		expireTime=24*60*60*1000;//1天有效
		for (int i=0;i<files.length;i++) {
			File f=files[i];
			// The full path is tested with endsWith, so only the name's suffix decides whether the
			// file is tracked.
			String filename=Uri.fromFile(f).getPath();
			// 0_0结尾为静态图片，不会被删除
			// 以lastModified结尾的文件随对应图片一起删除
			if (!filename.endsWith("0_0") && !filename.endsWith("lastModified"))
				lastUsage.put(f, f.lastModified());
		}
	}
	
	/**
	 * Overwrites the image file first and then its sidecar. lastModified is turned into bytes, so
	 * it must not be null; an empty string writes an empty sidecar. Any exception is logged and
	 * ends the call, so later steps are skipped.
	 */
	public void addToCache(Context act, String url, String lastModified, int width, int height, byte[] bm)
	{
		String filename=getFileNameByUrl(url, width, height);
		String fileModified=filename + "lastModified";
		try {
			
			try (FileOutputStream foc = act.openFileOutput(filename, Context.MODE_PRIVATE)) {
				foc.write(bm);
			}
			try (FileOutputStream foc = act.openFileOutput(fileModified,Context.MODE_PRIVATE)) {
				foc.write(lastModified.getBytes());
			}
			
			// Images with the 0_0 suffix are written but never tracked, so expiry never removes
			// them.
			if (!filename.endsWith("0_0")){
				File ff=new File(act.getFilesDir(),filename);
				synchronized (lastUsage) {
					lastUsage.put(ff, ff.lastModified());
				}
			}
		}
		catch (Exception e) {
			OtzLog.e("addToCache", e.toString());
		}
	}
	
	/*
	 * 得到一个bitmap的缓存，并带上最后修改时间
	 */
	public Value getFromCache(Context act, String url, int width, int height)
	{
		// Returns null when the file is missing, cannot be decoded, or any step throws. A readable
		// file has its time refreshed even if decoding yields null.
		String filename=getFileNameByUrl(url, width, height);
		String fileModified=filename + "lastModified";
		try {
			FileInputStream f = act.openFileInput(filename);
			Bitmap bm=BitmapFactory.decodeStream(f);
			f.close();
			// 更新文件时间为当前
			File ff=new File(act.getFilesDir(), filename);
			// Touching the file restarts its one-day expiry window on every read.
			ff.setLastModified(System.currentTimeMillis());
			synchronized (lastUsage) {
				lastUsage.put(ff, ff.lastModified());
			}
			if (bm != null) {
				f = act.openFileInput(fileModified);
				// A single read of at most 128 bytes, so a longer sidecar value is cut off at 128
				// bytes.
				byte[] by = new byte [128];
				int len = f.read(by);
				// 空文件表示没有最后修改时间
				String modified = len > 0 ? new String(by, 0, len) : "";
				f.close();

				Value value = new Value();
				value.setBitmap(bm);
				value.setLastModified(modified);
				value.setFromCache(true);
				return value;
			}
			

		} catch (Exception e) {
		}
		return null;
	}
	
	/*
	 * 删除过期的文件缓存
	 */
	public void removeFromCache()
	{
		// 对于键值对正在操作时只能采用遍历的方式，在遍历过程中删除会出现问题
		List<File> beremoved=new ArrayList<File>();//存储被删除的文件列表
		// Expired files are collected while holding the map lock and deleted afterwards, so the
		// map is never changed while it is being iterated.
		synchronized (lastUsage) {
			for (Map.Entry<File, Long> entry : lastUsage.entrySet()) {
				// For example, a file last used 25 h ago gives 90,000,000 > 86,400,000 and is
				// removed.
				if (System.currentTimeMillis() - entry.getValue()>expireTime)
					beremoved.add(entry.getKey());
			}
		}
		for (File f:beremoved)
		{
			f.delete();
			// The sidecar path is the image path with "lastModified" appended, matching the name
			// addToCache uses.
			File fm = new File(Uri.fromFile(f).getPath() + "lastModified");
			if (fm.exists())
				fm.delete();
			lastUsage.remove(f);
		}
	}
	
	//拷贝cache里的图片到公共存储区域
	static public File copy_to_external(Context act, String url, int width, int height)
	{
		// Copies only when the external file is absent, so a stale external copy is kept. The File
		// is returned even when the copy failed and the partial file was deleted.
		String filename=getFileNameByUrl(url, width, height);
		File extdir=act.getExternalCacheDir();
		File ff=new File(extdir, filename);
		boolean exists=ff.exists();
		try {
			if (!exists)
			{
				try (FileInputStream in = act.openFileInput(filename);
						FileOutputStream out = new FileOutputStream(ff)) {
					byte[] buf = new byte [1024];
					int len = 0;
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// just writes nothing.
					while ((len = in.read(buf)) >= 0)
						out.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			// A partial copy is removed, so the next call copies again.
			ff.delete();
		}
		return ff;
	}
	
	/**
	 * Decodes the resource and writes it as PNG at quality 100 into the external cache directory,
	 * only if no file of that name exists yet; returns the file's path either way.
	 */
	static public String outFileByResource(Context act, int resourceId, String filename)
	{
		File file=new File(act.getExternalCacheDir(), filename);
		if(!file.exists()){
			Bitmap icon = BitmapFactory.decodeResource(act.getResources(), resourceId);
			
			try {
				FileOutputStream out = new FileOutputStream(file);
				icon.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Uri.fromFile(file).getPath();
	}
	
}
