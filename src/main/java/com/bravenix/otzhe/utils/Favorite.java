/*
 * Toggles an item's favorite state on the server and updates the tapped view when the reply
 * arrives. favorite() disables the view, reads the SingleItem from its tag and hands off to
 * send(), which picks the add or delete endpoint from the item's current state. The JSON callback
 * flips the state on the item, refreshes either a count label or the view's own text, sets the
 * icon, and re-enables the view, as the fault handler also does. is_favorite and fav_count read
 * the same fields from raw item JSON, with defaults.
 */
package com.bravenix.otzhe.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Connector;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class Favorite {
	// send favor request to server, show count result when displayCount is true
	public static void send(final SingleItem tag, final View v, final boolean displayCount) {
		// Captured before the request so the callback knows which action was sent, even after
		// setIsFavorite has changed tag.is_favorite.
		final boolean is_favorite = tag.is_favorite;
		JSONObject param = new JSONObject();
		try {
			param.put("item_id", tag.item_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String path = null;
		if(is_favorite) {
			path = "/del_fav_item";
		}
		else {
			path = "/add_fav_item";
		}

		LibConnector conn = new Connector(v.getContext());
		conn.doGet(path, param, new ResponseCallback() {

			@Override
			public void resultHandler(String content) {
			}

			@Override
			public void resultJsonHandler(JSONObject json) {
				try {
					if(json.getString("status").equals("ok")) {
						final TextView favLabel;
						tag.setIsFavorite(!is_favorite);
						if(displayCount) {
							if(tag.is_left_align) {
								favLabel = (TextView) v.findViewById(R.id.listgrid_item_left_fav);
							}
							else {
								favLabel = (TextView) v.findViewById(R.id.listgrid_item_right_fav);	
							}
							// The server's count wins when the reply has one; otherwise the old
							// count moves by one, so 5 becomes 4 after a delete and 6 after an
							// add.
							int f_count = tag.fav_count;
							try {
								f_count = json.getInt(Item.ITEM_FIELD_FAVORITE_COUNT);
							} catch (JSONException e1) {
								if(is_favorite) {
									--f_count;
								}
								else {
									++f_count;
								}
							}
							tag.setFavCount(f_count);
							favLabel.setText(fav_count_str(tag, v.getContext()));
						}
						else {
							// Without count display, the tapped view itself is the label, and its
							// text follows the pre-request state: removing a favorite shows the
							// revert string and adding one shows the cancel string.
							favLabel = (TextView)v;
							favLabel.setText(v.getContext().getString(is_favorite ? R.string.listitem_item_revert_fav : R.string.listitem_item_cancel_fav));
						}
						Drawable d = Util.getFavIcon(v.getContext(), tag);
						favLabel.setCompoundDrawables(d, null, null, null);
					}
					else {
						Util.toastMsg(v.getContext().getString(R.string.fav_fail_msg), v.getContext());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				v.setClickable(true);
			}

			@Override
			public void faultHandler(int code) {
				Util.toastMsg(code, v.getContext());
				v.setClickable(true);
			}
			
		}, "json");

		
	}
	
	/**
	 * The view's tag must hold a SingleItem; a failed cast is caught by the outer catch and leaves
	 * the view unclickable.
	 */
	public static void favorite(View v, boolean displayCount) {// disable button and send favorite request
		try {
			v.setClickable(false);
			SingleItem tag = (SingleItem)v.getTag();
	
			send(tag, v, displayCount);
			
			/* send stats event */
			try {
				MobclickAgent.onEvent(v.getContext(), Event.EVENT_FAVORITE);
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				AppClickAgent cl = AppClickAgent.getInstance(v.getContext(), ServerConfigPrefrence.getInstance(v.getContext()));
				cl.onClickEvent(Event.EVENT_FAVORITE);
			}catch(Exception e) {
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	// item in list is already favorited
	public static boolean is_favorite(JSONObject item) {
		boolean is_favorite = false;
		try {
			// A missing key makes get() throw, which gives false.
			if(item.get(Item.ITEM_FIELD_IS_FAVORITE) != null && item.getBoolean(Item.ITEM_FIELD_IS_FAVORITE)){
				is_favorite = true;
			}
		} catch (JSONException e) {
		}
		return is_favorite;
	}

	public static int fav_count(JSONObject item) {
		int r = 0;
		try {
			// A missing or non-numeric count yields 0.
			r = item.getInt(Item.ITEM_FIELD_FAVORITE_COUNT);
		} catch (JSONException e) {
			r = 0;
		}
		return r;
	}
	
	/**
	 * Puts the count into the display format string taken from resources.
	 */
	public static String fav_count_str(SingleItem item, Context ctx) {
		return String.format(
			ctx.getString(R.string.item_display_favorite),
			item.fav_count);
	}
}
