/*
 * Loads one bitmap for an ImageView on a background task. It checks a process-wide LruCache, keyed
 * by URL and target size, before calling WebUtil.downloadBitmapFile, and then writes the result
 * back on the UI thread. If loading is not forced and the load yields nothing, the view shows a
 * click_plus placeholder and the request is kept in an ImageTag, so that ItemPictureClick can
 * replay it with loading forced. Views tagged with ItemsAdapter.ItemImageTag are checked by row
 * position, so a late result does not land on a recycled row.
 */
package com.bravenix.otzhe.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.applib.utils.BitmapUtils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.ItemsAdapter;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageDownload extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Shared pool of six threads, created on the first request and kept for the life of the
	 * process.
	 */
	private static ExecutorService g_threadPool = null;

	public static ExecutorService getThreadPool() {
		if (g_threadPool == null) {
			g_threadPool = Executors.newFixedThreadPool(6);
		}
		return g_threadPool;
	}

	private static LruCache<String, Bitmap> mLruCache = null;
	/**
	 * Set on the first getLruCache call so the size check runs only once; if that first check
	 * refuses a cache, mLruCache stays null and every later load skips memory caching.
	 */
	private static boolean isLruAllocated = false;

	private String url;
	private ImageView iv;
	private boolean force;
	private boolean memCache = false;
	private int width = 0, height = 0;
	private String _lruKey;
	private int position;
	private Context act;
	private boolean isForceLoadPicture = true;

	public AsyncImageDownload(Context ctx, String url, ImageView iv,
			boolean force, boolean memcache, int position, boolean picsetting) {
		this.act = ctx;
		this.url = url;
		this.iv = iv;
		this.force = force;
		this.memCache = memcache;
		this.position = position;
		this.isForceLoadPicture = picsetting;
	}

	public static synchronized LruCache<String, Bitmap> getLruCache(Context context) {
		if (mLruCache == null && isLruAllocated == false) {
			isLruAllocated = true;
			int max_memory = BitmapUtils.getBitmapCacheSize(context);
			OtzLog.i("max_memory", String.valueOf(max_memory));
			// only use a memory cache when at least 16 MB are available for it
			if (max_memory >= 16777216) {
				mLruCache = new LruCache<String, Bitmap>(max_memory) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// Entries are weighed in bytes rather than counted, so the cache holds up
						// to max_memory bytes of bitmap data.
						return BitmapUtils.getBitmapSize(bitmap);
					}
				};
			}
		}
		return AsyncImageDownload.mLruCache;
	}

	public void setXY(int x, int y) {
		this.width = x;
		this.height = y;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm = null;
		boolean onlyincache = false;
		// onlyincache stays false when loading is forced; otherwise it becomes true only in
		// no-picture mode without Wi-Fi, and it is passed on to downloadBitmapFile.
		if (!this.isForceLoadPicture) {
			//如果没有要求要加载图片，就看看网络连接，如果是wifi的话，也可以下载


			if (Util.getNoPictureMode(act) && !Utils.isWifiConnected(act)) {
				onlyincache = true;
			} else {
				onlyincache = false;
			}
		}
		if (this.memCache == true) {
			// The key includes the requested width and height, so the same URL decoded at two
			// sizes takes two entries.
			this._lruKey = FileCache.getFileNameByUrl(this.url, this.width,
					this.height);
			LruCache<String, Bitmap> cache = AsyncImageDownload
					.getLruCache(this.act);
			if (cache == null) {
				bm = null;
			} else {
				bm = cache.get(this._lruKey);
			}
			if (bm == null) {
				bm = WebUtil.downloadBitmapFile(this.act, this.url, this.force,
						this.width, this.height, onlyincache, ServerConfigPrefrence.getInstance(act));
				// LruCache.put throws on a null key or value, so a failed download or a null key
				// leaves the cache unchanged.
				if (_lruKey != null && bm != null && cache != null) {
					cache.put(this._lruKey, bm);
				}
			} else {
				if (cache != null) {
					cache.put(this._lruKey, bm);
				}
			}
		} else {
			bm = WebUtil.downloadBitmapFile(this.act, this.url, this.force,
					this.width, this.height, onlyincache, ServerConfigPrefrence.getInstance(act));
		}
		return bm;
	}

	@Override
	protected void onPostExecute(Bitmap bm) {

		Object t = iv.getTag();
		ItemsAdapter.ItemImageTag tag = null;
		if (bm == null) {
			if (this.isForceLoadPicture == false) {
				// Exact class match: a view with any other tag, or none, keeps its current image
				// and gets no placeholder.
				if (t != null && t.getClass() == ItemsAdapter.ItemImageTag.class) {
					tag = (ItemsAdapter.ItemImageTag) t;
					ImageTag ivtag = new ImageTag();
					ivtag.url = this.url;
					ivtag.force = this.force;
					ivtag.height = this.height;
					ivtag.memCache = this.memCache;
					ivtag.tag = this.position;
					ivtag.width = this.width;
					tag.tag = ivtag;
					iv.setImageResource(R.drawable.click_plus);
					iv.setOnClickListener(new ItemPictureClick());
					iv.setClickable(true);
					iv.setFocusable(true);
				}
			}
		} else {
			if (t != null && t.getClass() == ItemsAdapter.ItemImageTag.class) {
				tag = (ItemsAdapter.ItemImageTag) t;
				// The view was rebound to another row during the download; for example, a task for
				// position 3 that finishes after the view has moved to position 7 drops its
				// bitmap.
				if (tag.position != this.position) {
					return;
				}
			}
			iv.setImageBitmap(bm);
			if (tag != null) {
				tag.lastupdatePosition = this.position;
			}
		}
	}

	/**
	 * Arguments of a load that produced nothing, kept on the row tag so a tap can repeat it; tag
	 * holds the row position.
	 */
	public static class ImageTag {
		public String url;
		public boolean force;
		public boolean memCache;
		public int width, height;
		public int tag;
	}

	public static class ItemPictureClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object t = v.getTag();
			ImageView iv = (ImageView) v;
			if (t == null || t.getClass() != ItemsAdapter.ItemImageTag.class) {
				return;
			} else {
				// Disabled before the reload starts, so further taps cannot queue duplicate
				// downloads for the same view.
				iv.setClickable(false);
				iv.setFocusable(false);
				ImageTag ivtag = (ImageTag) ((ItemsAdapter.ItemImageTag) t).tag;
				if (ivtag != null) {
					Util.downloadImgBackground(v.getContext(), iv, ivtag.url,
							ivtag.force, ivtag.width, ivtag.height, ivtag.memCache,
							ivtag.tag, true);
				}

			}
		}

	}

}
