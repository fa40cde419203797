package com.bravenix.applib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {

	/**
	 * Scales src to cover width x height and cuts off what overhangs, evenly on both sides.
	 */
	public static Bitmap createCenterDropBitmap(Bitmap src, int width, int height) {
		// The larger factor makes both sides at least the target. 200x100 into 100x100 scales by
		// 1.0, and the shift of (100 - 200) / 2 = -50 cuts 50 px off each side.
		float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.translate((width - src.getWidth() * scale) / 2, (height - src.getHeight() * scale) / 2);
		canvas.scale(scale, scale);
		canvas.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/**
	 * Bytes held by the bitmap's pixels.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		// e.g. 100x100 in ARGB_8888: 400 bytes a row times 100 rows = 40000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * An eighth of the app's memory class, in bytes.
	 */
	public static int getBitmapCacheSize(Context context) {
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// e.g. memory class 64 gives 8388608 (8 MB).
		return memClass * 1024 * 1024 / 8;
	}
}
