/*
 * Holds one product for the list, favorite and share code and converts it to and from item JSON
 * whose keys come from Item's constants. toString writes every field except index and the listener
 * into a JSON string, and fromJsonString and fromJson read the same keys back, so those two fields
 * never pass through JSON. Only the two setters notify the listener; writing the public fields
 * directly changes state without telling it.
 */
package com.bravenix.otzhe.utils;

import com.bravenix.otzhe.adapter.ItemsArray;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SingleItem {
	public String item_id;
	public String taoke_link;
	public String title;
	public String price;
	public String orig_price;
	public String discount;
	public String pic_url;
	public boolean is_favorite;
	public int fav_count;
	public int sales_count;
	public String platform;
	public boolean is_left_align;
	public boolean is_remind;
	public boolean is_remind_running;
	/**
	 * Position handed to the change listener with this item; not part of the JSON.
	 */
	public int index;
	/**
	 * Stored under the expire-time key, not a key of its own.
	 */
	public int remain_time;
	public int limit_time;
	public String pic_type;
	public long browse_time;
	public long end_time;
	public long online_time;

	// notified when the item changes
	public ItemsArray.ItemChangeListener changelistener;

	/**
	 * Favorite's response handler calls this and, when showing counts, setFavCount, so a
	 * successful toggle notifies the listener once or twice.
	 */
	public void setIsFavorite(boolean val) {
		is_favorite = val;
		if (changelistener != null) {
			changelistener.itemchange(index, this);
		}
	}

	public void setFavCount(int val) {
		fav_count = val;
		if (changelistener != null) {
			changelistener.itemchange(index, this);
		}
	}

	@Override
	public String toString() {
		JSONObject item = new JSONObject();
		// Null string fields given to org.json put remove the key, so they are absent from the
		// output rather than written as null.
		try {
			item.put(Item.ITEM_FIELD_ID, item_id);
			item.put(Item.ITEM_FIELD_TAOKE, taoke_link);
			item.put(Item.ITEM_FIELD_TITLE, title);
			item.put(Item.ITEM_FIELD_PRICE, price);
			item.put(Item.ITEM_FIELD_ORIG_PRICE, orig_price);
			item.put(Item.ITEM_FIELD_DISCOUNT, discount);
			item.put(Item.ITEM_FIELD_PIC, pic_url);
			item.put(Item.ITEM_FIELD_IS_FAVORITE, is_favorite);
			item.put(Item.ITEM_FIELD_FAVORITE_COUNT, fav_count);
			item.put(Item.ITEM_FIELD_SALES_COUNT, sales_count);
			item.put(Item.ITEM_FIELD_FROM, platform);
			item.put(Item.ITEM_FIELD_IS_REMIND, is_remind);
			item.put(Item.ITEM_TAG_LEFT_ALIGN, is_left_align);
			item.put(Item.ITEM_FIELD_REMIND_RUNNING, is_remind_running);
			item.put(Item.ITEM_FIELD_EXPIRE_TIME, remain_time);
			item.put(Item.ITEM_FIELD_LIMIT_TIME, limit_time);
			item.put(Item.ITEM_FIELD_PIC_TYPE, pic_type);
			item.put(Item.ITEM_FIELD_BROWSE_TIME, browse_time);
			item.put(Item.ITEM_FIELD_END_TIME, end_time);
			item.put(Item.ITEM_FIELD_ONLINE_TIME, online_time);
		} catch (JSONException e) {
		}
		return item.toString();
	}

	/**
	 * Any parse failure returns null instead of throwing, so callers must check the result.
	 */
	public static SingleItem fromJsonString(String s) {
		SingleItem item = null;
		try {
			JSONTokener tokener = new JSONTokener(s);
			JSONObject json = new JSONObject(tokener);
			item = fromJson(json);
		} catch (Exception e) {
		}
		return item;
	}

	/**
	 * Missing keys take whatever Item's getters return for them; no field is validated here.
	 */
	public static SingleItem fromJson(JSONObject item) {
		SingleItem result = new SingleItem();
		result.item_id = Item.getItemString(item, Item.ITEM_FIELD_ID);
		result.taoke_link = Item.getItemString(item, Item.ITEM_FIELD_TAOKE);
		result.title = Item.getItemString(item, Item.ITEM_FIELD_TITLE);
		result.price = Item.getItemString(item, Item.ITEM_FIELD_PRICE);
		result.orig_price = Item.getItemString(item, Item.ITEM_FIELD_ORIG_PRICE);
		result.discount = Item.getItemString(item, Item.ITEM_FIELD_DISCOUNT);
		result.pic_url = Item.getItemString(item, Item.ITEM_FIELD_PIC);
		result.is_favorite = Item.getItemBoolean(item, Item.ITEM_FIELD_IS_FAVORITE);
		result.fav_count = Item.getItemInt(item, Item.ITEM_FIELD_FAVORITE_COUNT);
		result.sales_count = Item.getItemInt(item, Item.ITEM_FIELD_SALES_COUNT);
		result.platform = Item.getItemString(item, Item.ITEM_FIELD_FROM);
		result.is_remind = Item.getItemBoolean(item, Item.ITEM_FIELD_IS_REMIND);
		result.is_left_align = Item.getItemBoolean(item, Item.ITEM_TAG_LEFT_ALIGN);
		result.is_remind_running = Item.getItemBoolean(item,
				Item.ITEM_FIELD_REMIND_RUNNING);
		result.remain_time = Item.getItemInt(item, Item.ITEM_FIELD_EXPIRE_TIME);
		result.limit_time = Item.getItemInt(item, Item.ITEM_FIELD_LIMIT_TIME);
		result.pic_type = Item.getItemString(item, Item.ITEM_FIELD_PIC_TYPE);
		result.browse_time = Item.getItemLong(item, Item.ITEM_FIELD_BROWSE_TIME);
		result.end_time = Item.getItemLong(item, Item.ITEM_FIELD_END_TIME);
		result.online_time = Item.getItemLong(item, Item.ITEM_FIELD_ONLINE_TIME);
		return result;
	}

	/**
	 * Keeps the input's order and size; an empty list gives an empty list.
	 */
	public static ArrayList<SingleItem> fromJson(ArrayList<JSONObject> items) {
		ArrayList<SingleItem> result = new ArrayList<SingleItem>();
		for (JSONObject o : items) {
			result.add(fromJson(o));
		}
		return result;
	}
}
