/*
 * Holds process-wide state. A handoff map lets one component park a Bitmap under a fresh UUID
 * string and another take it out once. A per-type list of item picture sizes is read from the
 * server config. That size map is parsed from JSON on first use, cached in a static field, and
 * always ends up with a "default" entry.
 */
package com.bravenix.otzhe.http;

import android.content.Context;
import android.graphics.Bitmap;

import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Global {
	public static Tencent g_tencent = null;

	public static HashMap<String, Bitmap> maps = new HashMap<String, Bitmap>();

	public static synchronized String putBitmap(Bitmap bm) {
		String uuid = UUID.randomUUID().toString();
		// Draws again if the random key is already taken, so an existing bitmap is never
		// overwritten.
		while (maps.containsKey(uuid)) {
			uuid = UUID.randomUUID().toString();
		}
		maps.put(uuid, bm);
		return uuid;
	}

	public static synchronized Bitmap popBitmap(String uuid) {
		// An unknown or already popped key returns null; the entry is removed either way, so each
		// key yields its bitmap only once.
		Bitmap bm = maps.get(uuid);
		maps.remove(uuid);
		return bm;
	}

	private static Map<String, List<ItemPicParam>> g_itempicparams = null;

	public static class ItemPicParam {
		public int width;
		public int height;
		public String endswith;

		public ItemPicParam(int width, int height, String end) {
			this.width = width;
			this.height = height;
			this.endswith = end;
		}
	}

	public static Map<String, List<ItemPicParam>> getDefaultParams() {
		Map<String, List<ItemPicParam>> params = new HashMap<String, List<ItemPicParam>>();

		List<ItemPicParam> p = new ArrayList<ItemPicParam>();

		p.add(new ItemPicParam(160, 160, "_160x160q50.jpg"));

		p.add(new ItemPicParam(320, 320, "_320x320q50.jpg"));

		p.add(new ItemPicParam(430, 430, "_430x430q50.jpg"));

		params.put("default", p);
		return params;

	}

	public static String getItemPictureParam(Context context) {
		return ServerConfigPrefrence.getInstance(context).getStringKey(
				"otzhe_item_picture_param", "");
	}

	public static List<ItemPicParam> getItemPicType(Context context,
			String type_id) {
		Map<String, List<ItemPicParam>> typs = getItemPicParams(context);
		// Unknown type ids fall back to the "default" list, which getItemPicParams guarantees.
		if (typs.containsKey(type_id) == true) {
			return typs.get(type_id);
		} else {
			return typs.get("default");
		}
	}

	public static Map<String, List<ItemPicParam>> getItemPicParams(
			Context context) {
		// Parsed once per process; later config changes are not picked up because the cached map
		// is never reset.
		if (g_itempicparams != null) {
			return g_itempicparams;
		}
		String params = getItemPictureParam(context);
		if (params != "") {
			try {
				JSONTokener tokener = new JSONTokener(params);
				JSONObject json = new JSONObject(tokener);
				@SuppressWarnings("rawtypes")
				Iterator it = json.keys();
				g_itempicparams = new HashMap<String, List<ItemPicParam>>();
				while (it.hasNext()) {
					String key = it.next().toString();
					try {
						List<ItemPicParam> items = new ArrayList<Global.ItemPicParam>();
						// Expected shape is {"<type>":[{"w":160,"h":160,"e":"_160x160q50.jpg"},
						// ...]}; one malformed element drops that whole type, while the other
						// types still load.
						JSONArray array = json.getJSONArray(key);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							ItemPicParam item = new ItemPicParam(
									obj.getInt("w"), obj.getInt("h"),
									obj.getString("e"));
							items.add(item);
						}
						if (items.size() > 0) {
							g_itempicparams.put(key, items);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// A config that is not a JSON object discards everything parsed so far, and the
				// defaults below take over.
				g_itempicparams = null;
			}

		}
		if (g_itempicparams == null || g_itempicparams.size() == 0) {
			g_itempicparams = getDefaultParams();
		}
		if (g_itempicparams.containsKey("default") == false) {
			g_itempicparams.put("default", getDefaultParams().get("default"));
		}
		return g_itempicparams;
	}

}
