package com.bravenix.otzhe.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.adapter.ItemListAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.adapter.ItemsAdapter;
import com.bravenix.otzhe.http.Connector;
import com.bravenix.otzhe.http.Global;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.FavClickListener;
import com.bravenix.otzhe.listener.RemindAnimationListener;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item helpers: the JSON keys the server sends, typed getters, the cell and row holders and their
 * binding, picture sizes, opening an item and setting a reminder on it.
 */
public class Item {
	/**
	 * Keys of the item JSON the server sends.
	 */
	public static final String ITEM_FIELD_ID = "item_id";
	public static final String ITEM_FIELD_TAOKE = "taoke_link";
	public static final String ITEM_FIELD_TITLE = "title";
	public static final String ITEM_FIELD_PRICE = "price";
	public static final String ITEM_FIELD_ORIG_PRICE = "orig_price";
	public static final String ITEM_FIELD_DISCOUNT = "discount";
	public static final String ITEM_FIELD_PIC = "pic_url";
	public static final String ITEM_FIELD_IS_FAVORITE = "is_favorite";
	public static final String ITEM_FIELD_FAVORITE_COUNT = "fav_count";
	public static final String ITEM_FIELD_SALES_COUNT = "sales_count";
	public static final String ITEM_FIELD_FROM = "platform";
	public static final String ITEM_FIELD_IS_REMIND = "is_remind";
	public static final String ITEM_FIELD_REMIND_RUNNING = "is_remind_running";
	public static final String ITEM_FIELD_EXPIRE_TIME = "remain_time";
	public static final String ITEM_FIELD_LIMIT_TIME = "limit_time";
	public static final String ITEM_FIELD_PIC_TYPE = "pic_type";
	public static final String ITEM_FIELD_BROWSE_TIME = "browse_time";
	public static final String ITEM_FIELD_END_TIME = "end_time";
	public static final String ITEM_FIELD_ONLINE_TIME = "online_time";
	// Only in SingleItem's own JSON (toString / fromJsonString); the server never sends it.
	public static final String ITEM_TAG_LEFT_ALIGN = "is_left_align";

	// ...item.htm?id=123 on a taobao/tmall host, or a.m.taobao.com/i123.htm
	private static final Pattern ITEM_URL = Pattern.compile(
			"^\\w+://[\\w.-]*\\b(?:taobao|tmall)\\.com/(?:.*[?&]id=|i)(\\d+)");

	// Rows of the favourite list relabel their own text (cancel/revert) instead of a count.
	private static final FavClickListener listFavListener = new FavClickListener(null, false);

	/**
	 * Null when the key is missing or JSON null.
	 */
	public static String getItemString(JSONObject item, String key) {
		// isNull comes first, since optString would give "" for a missing key and the text "null"
		// for JSON null. Other values come back as text, e.g. 12 gives "12".
		return item.isNull(key) ? null : item.optString(key);
	}

	/**
	 * 0 when missing or not a number.
	 */
	public static int getItemInt(JSONObject item, String key) {
		// Numeric strings are parsed and fractions cut: "12.7" gives 12.
		return item.optInt(key, 0);
	}

	/**
	 * -1 when missing or not a number.
	 */
	public static long getItemLong(JSONObject item, String key) {
		return item.optLong(key, -1);
	}

	/**
	 * Takes true/false or "true"/"false"; false when missing.
	 */
	public static boolean getItemBoolean(JSONObject item, String key) {
		return item.optBoolean(key, false);
	}

	/**
	 * Two cells and three gaps of item_grid_space share the screen width; pictures are square.
	 */
	public static int getGridItemWidth(Context ctx) {
		// e.g. width 720 px and a 10 px gap: (720 - 30) / 2 = 345. An odd remainder pixel is
		// dropped.
		return (ctx.getResources().getDisplayMetrics().widthPixels
				- 3 * ctx.getResources().getDimensionPixelSize(R.dimen.item_grid_space)) / 2;
	}

	public static int getListItemWidth(Context ctx) {
		return ctx.getResources().getDimensionPixelSize(R.dimen.item_list_pic_size);
	}

	/**
	 * Appends the suffix of the smallest size in the item's picture type (Global) that covers the
	 * view, or of the largest when none does. Null when the item has no picture.
	 */
	public static String getItemPicUrl(Context ctx, SingleItem item, boolean grid) {
		if (item.pic_url == null) {
			return null;
		}
		int width = grid ? getGridItemWidth(ctx) : getListItemWidth(ctx);
		Global.ItemPicParam best = null;
		// While best is narrower than the view, any wider size replaces it. Once it covers, only a
		// narrower size that still covers does. Sizes 100, 200 and 400 give 200 for a 150 px view
		// and 400 for a 500 px view, in any order.
		for (Global.ItemPicParam p : Global.getItemPicType(ctx, item.pic_type)) {
			if (best == null || (best.width < width ? p.width > best.width
					: p.width >= width && p.width < best.width)) {
				best = p;
			}
		}
		// best is null when the type has no sizes, and this line then throws.
		return item.pic_url + best.endswith;
	}

	/**
	 * The image view's tag starts at position -1, so the first bind always loads the picture.
	 */
	private static ImageView getImage(View v, int id) {
		ImageView image = (ImageView) v.findViewById(id);
		ItemsAdapter.ItemImageTag tag = new ItemsAdapter.ItemImageTag();
		tag.position = tag.lastupdatePosition = -1;
		image.setTag(tag);
		return image;
	}

	private static TextView getOrigPrice(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		// OR keeps the view's other paint flags.
		t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		return t;
	}

	/**
	 * Holder of a cell of list_grid_item (both cells come from list_grid_cell).
	 */
	public static ItemListGridAdapter.ItemTag getItemTag(View v, boolean left) {
		ItemListGridAdapter.ItemTag t = new ItemListGridAdapter.ItemTag();
		t.image = getImage(v, R.id.listgrid_item_image);
		// Height equal to the cell width keeps the picture square.
		t.image.getLayoutParams().height = getGridItemWidth(v.getContext());
		t.title = (TextView) v.findViewById(R.id.listgrid_item_title);
		t.price = (TextView) v.findViewById(R.id.listgrid_item_price);
		t.orig_price = getOrigPrice(v, R.id.listgrid_item_orig_price);
		t.discount = (TextView) v.findViewById(R.id.listgrid_item_discount);
		t.sales = (TextView) v.findViewById(R.id.listgrid_item_sales);
		t.from = (ImageView) v.findViewById(R.id.listgrid_item_from);
		t.remind = (ImageView) v.findViewById(R.id.listgrid_item_remind);
		t.browseTip = (TextView) v.findViewById(R.id.listgrid_item_browse_tip);
		t.line3 = v.findViewById(R.id.listgrid_item_line3);
		t.fav_area = v.findViewById(R.id.listgrid_item_fav_area);
		t.fav = (TextView) v.findViewById(R.id.listgrid_item_left_fav);
		// Favorite finds the count of a right cell by this id.
		if (!left) {
			t.fav.setId(R.id.listgrid_item_right_fav);
		}
		// This is the same view as fav; pullListGridItem sets the item and listener on favView.
		t.favView = t.fav;
		return t;
	}

	/**
	 * Holder of a horizontal_item row.
	 */
	public static ItemListAdapter.ItemTag getItemTag(View v) {
		ItemListAdapter.ItemTag t = new ItemListAdapter.ItemTag();
		t.image = getImage(v, R.id.listitem_image);
		t.from = (ImageView) v.findViewById(R.id.listitem_from);
		t.title = (TextView) v.findViewById(R.id.listitem_title);
		t.price = (TextView) v.findViewById(R.id.listitem_price);
		t.orig_price = getOrigPrice(v, R.id.listitem_orig_price);
		t.discount = (TextView) v.findViewById(R.id.listitem_discount);
		t.sales = (TextView) v.findViewById(R.id.listitem_sales);
		t.fav = (TextView) v.findViewById(R.id.listitem_fav);
		t.remindView = v.findViewById(R.id.listitem_remind);
		t.lessTitle = (TextView) v.findViewById(R.id.listitem_less_title);
		t.lesstime = (TextView) v.findViewById(R.id.listitem_lesstime);
		t.remindHour = (TextView) v.findViewById(R.id.listitem_remind_hour);
		t.remindInterval1 = (TextView) v.findViewById(R.id.listitem_remind_interval1);
		t.remindMinute = (TextView) v.findViewById(R.id.listitem_remind_minute);
		t.remindInterval2 = (TextView) v.findViewById(R.id.listitem_remind_interval2);
		t.remindSecond = (TextView) v.findViewById(R.id.listitem_remind_second);
		return t;
	}

	private static void pullText(Context ctx, SingleItem item, TextView title, TextView price,
			TextView orig_price, TextView discount, TextView sales, ImageView from) {
		title.setText(item.title);
		price.setText(ctx.getString(R.string.item_price, item.price));
		orig_price.setText(ctx.getString(R.string.item_price, item.orig_price));
		discount.setText(ctx.getString(R.string.item_discount, item.discount));
		sales.setText(ctx.getString(R.string.item_sales, item.sales_count));
		// Any platform but "tmall", null included, shows the Taobao mark.
		from.setImageResource("tmall".equals(item.platform) ? R.drawable.item_from_tmall
				: R.drawable.item_from_taobao);
	}

	/**
	 * Skips a picture the view already shows for this position (setItems resets that); otherwise
	 * clears the view and, unless deferred while flinging, loads the picture in the background.
	 */
	private static void pullPicture(Context ctx, ImageView image, String url, int width,
			boolean updatePicture, int position) {
		ItemsAdapter.ItemImageTag img_tag = (ItemsAdapter.ItemImageTag) image.getTag();
		if (img_tag.lastupdatePosition == position) {
			return;
		}
		// Cleared before loading, so a recycled view never shows the earlier item's picture. While
		// flinging it stays empty until a later bind.
		image.setImageDrawable(null);
		if (updatePicture) {
			Util.downloadImgBackground(ctx, image, url, false, width, width, true, position, false);
		}
	}

	/**
	 * Binds t.tag to a grid cell. Without showfav (best and visit lists) the line of sales and
	 * favourites is hidden, and an item not on sale yet shows its reminder mark instead.
	 */
	public static void pullListGridItem(Context ctx, ItemListGridAdapter.ItemTag t,
			FavClickListener favListener, boolean showfav, boolean updatePicture, int position) {
		SingleItem item = t.tag;
		pullText(ctx, item, t.title, t.price, t.orig_price, t.discount, t.sales, t.from);
		// line3 and fav_area are hidden together.
		t.line3.setVisibility(showfav ? View.VISIBLE : View.GONE);
		t.fav_area.setVisibility(showfav ? View.VISIBLE : View.GONE);
		if (showfav) {
			t.fav.setText(Favorite.fav_count_str(item, ctx));
			t.fav.setCompoundDrawables(Util.getFavIcon(ctx, item), null, null, null);
			t.favView.setTag(item);
			t.favView.setOnClickListener(favListener);
		}
		long online = get_online_time(item);
		// e.g. online at 10:00 and now 9:00 shows the mark. An item with no online time always
		// shows it.
		boolean remindable = !showfav && (online == -1 || online > System.currentTimeMillis());
		t.remind.setVisibility(remindable ? View.VISIBLE : View.GONE);
		t.remind.setImageResource(item.is_remind ? R.drawable.item_remind_on : R.drawable.item_remind_off);
		t.browseTip.setVisibility(t.showRecord ? View.VISIBLE : View.GONE);
		t.browseTip.setText(get_browse_time_str(item));
		pullPicture(ctx, t.image, getItemPicUrl(ctx, item, true), getGridItemWidth(ctx),
				updatePicture, position);
	}

	/**
	 * Binds t.tag to a row: the favourite list offers cancel/revert, the remind list a countdown.
	 */
	public static void pullListItem(Context ctx, ItemListAdapter.ItemTag t,
			ItemListAdapter.ItemType itemType, boolean updatePicture, int position) {
		SingleItem item = t.tag;
		pullText(ctx, item, t.title, t.price, t.orig_price, t.discount, t.sales, t.from);
		// Any type but REMIND binds the favourite form.
		boolean remind = itemType == ItemListAdapter.ItemType.REMIND;
		t.fav.setVisibility(remind ? View.GONE : View.VISIBLE);
		t.remindView.setVisibility(remind ? View.VISIBLE : View.GONE);
		if (remind) {
			countdown(t);
		} else {
			// A favourite offers cancel; one already cancelled offers revert.
			t.fav.setText(item.is_favorite ? R.string.listitem_item_cancel_fav
					: R.string.listitem_item_revert_fav);
			t.fav.setCompoundDrawables(Util.getFavIcon(ctx, item), null, null, null);
			t.fav.setTag(item);
			t.fav.setOnClickListener(listFavListener);
		}
		pullPicture(ctx, t.image, getItemPicUrl(ctx, item, false), getListItemWidth(ctx),
				updatePicture, position);
	}

	/**
	 * Counts down to the start of a reminded item, or to its end once on sale, and ticks every
	 * second for whatever item the row shows then; "--" when there is no such time.
	 */
	private static void countdown(final ItemListAdapter.ItemTag t) {
		SingleItem item = t.tag;
		long now = System.currentTimeMillis();
		long online = get_online_time(item);
		// Without an online time, is_remind_running tells whether the sale has started.
		boolean started = online == -1 ? item.is_remind_running : online <= now;
		long target = started ? item.end_time : online;
		// A target of -1 means no time: left is 0 and all digits show "--". e.g. a target 90061000
		// ms away gives left 90061 s, shown as 1 day and 01:01:01.
		long left = target == -1 ? 0 : (target - now) / 1000;
		// Only a known time that has passed shows the end title.
		if (target != -1 && left <= 0) {
			t.lessTitle.setText(R.string.tab_end);
		} else {
			t.lessTitle.setText(started ? R.string.best_header_center2 : R.string.best_header_center);
		}
		// The day count shows from a full day up; hours wrap at 24 through % 86400.
		t.lesstime.setVisibility(left >= 86400 ? View.VISIBLE : View.GONE);
		t.lesstime.setText(t.lesstime.getContext().getString(R.string.item_remind_days, left / 86400));
		t.remindHour.setText(left > 0 ? String.format("%02d", (left % 86400) / 3600) : "--");
		t.remindMinute.setText(left > 0 ? String.format("%02d", (left % 3600) / 60) : "--");
		t.remindSecond.setText(left > 0 ? String.format("%02d", left % 60) : "--");

		// One ticker per row, kept in remindView's tag. It reads t.tag when it runs, so a recycled
		// row counts down its new item.
		Runnable tick = (Runnable) t.remindView.getTag();
		if (tick == null) {
			tick = new Runnable() {
				@Override
				public void run() {
					countdown(t);
				}
			};
			t.remindView.setTag(tick);
		}
		// Removed before posting, so rebinding never stacks tickers. With nothing left, the row
		// stops ticking.
		t.remindView.removeCallbacks(tick);
		if (left > 0) {
			t.remindView.postDelayed(tick, 1000);
		}
	}

	/**
	 * -1 when the item has no online time.
	 */
	public static long get_online_time(SingleItem item) {
		// Zero and negative values count as none.
		return item.online_time > 0 ? item.online_time : -1;
	}

	/**
	 * When the item was visited: today, yesterday or its date; empty when unknown.
	 */
	public static String get_browse_time_str(SingleItem item) {
		// browse_time is in milliseconds.
		if (item.browse_time <= 0) {
			return "";
		}
		Calendar day = Calendar.getInstance();
		// Midnight today in the device zone; yesterday covers the 86400000 ms before it.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long today = day.getTimeInMillis();
		if (item.browse_time >= today) {
			return "今天浏览";
		} else if (item.browse_time >= today - 86400000) {
			return "昨天浏览";
		}
		// Older visits give month and day, e.g. March 5 gives 3月5日浏览.
		return new SimpleDateFormat("M月d日浏览", Locale.CHINA).format(new Date(item.browse_time));
	}

	private static void sendEvent(Context ctx, String event) {
		// Each agent has its own try, so one failing does not stop the other or the caller.
		try {
			MobclickAgent.onEvent(ctx, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			AppClickAgent.getInstance(ctx, ServerConfigPrefrence.getInstance(ctx)).onClickEvent(event);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the item (taoke link, Taobao app or item page, see Util.startItemUrl).
	 */
	public static void click(Context ctx, SingleItem item, Object loadingCallback) {
		Util.startItemUrl(ctx, item.taoke_link, item.item_id, loadingCallback);
		// Sent after the open call, whichever way the item opens.
		sendEvent(ctx, Event.EVENT_GOTO_TAOBAO);
	}

	/**
	 * Sets or clears the reminder of the item shown in cell v; on "ok" flips is_remind and its mark,
	 * and floats a tip up the picture. The cell takes no clicks until that ends.
	 */
	public static void remindClick(final View v, final SingleItem item) {
		// Captured so the request and the flip both use the state at the tap.
		final boolean is_remind = item.is_remind;
		final Context ctx = v.getContext();
		// Blocks taps while the request runs. A refusal or fault enables the cell again; success
		// leaves it blocked while the tip animates.
		v.setClickable(false);
		JSONObject param = new JSONObject();
		try {
			param.put(ITEM_FIELD_ID, item.item_id);
		} catch (JSONException e) {
		}
		// A set reminder is deleted, an unset one added.
		new Connector(ctx).doGet(is_remind ? "/del_remind_item" : "/add_remind_item", param,
				new ResponseCallback() {
			@Override
			public void resultHandler(String content) {
			}

			@Override
			public void resultJsonHandler(JSONObject json) {
				// Any status but "ok", a missing one included, counts as refused and changes
				// nothing.
				if (!"ok".equals(json.optString("status"))) {
					Util.toastMsg(ctx.getString(R.string.server_fail), ctx);
					v.setClickable(true);
					return;
				}
				item.is_remind = !is_remind;
				// The listener is optional; it learns the new state along with the item's index.
				if (item.changelistener != null) {
					item.changelistener.itemchange(item.index, item);
				}
				((ItemListGridAdapter.ItemTag) v.getTag()).remind.setImageResource(
						item.is_remind ? R.drawable.item_remind_on : R.drawable.item_remind_off);
				// v must be a grid cell: its tag is cast to the grid holder just above, and the
				// tip is looked up in it.
				TextView tip = (TextView) v.findViewById(R.id.listgrid_item_remind_tip);
				tip.setText(item.is_remind ? R.string.item_remind_set : R.string.item_remind_cancel);
				tip.setVisibility(View.VISIBLE);
				AnimationSet anim = new AnimationSet(true);
				// Moves up by the tip's own height while fading from 1 to 0 over 1000 ms.
				anim.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1));
				anim.addAnimation(new AlphaAnimation(1, 0));
				anim.setDuration(1000);
				anim.setAnimationListener(new RemindAnimationListener(v, tip, null));
				tip.startAnimation(anim);
			}

			@Override
			public void faultHandler(int code) {
				Util.toastMsg(code, ctx);
				v.setClickable(true);
			}
		}, "json");
		// Sent as soon as the request is made, before any answer.
		sendEvent(ctx, Event.EVENT_REMIND);
	}

	/**
	 * The item id of a Taobao/Tmall item URL (...item.htm?id=123, a.m.taobao.com/i123.htm), else
	 * null.
	 */
	public static String getItemIdByUrl(String url) {
		Matcher m = ITEM_URL.matcher(url);
		// url must not be null. The ^ ties find to the start of the url. Because of \b, a host
		// like x.taobao.com matches and xtaobao.com does not. e.g. ...item.htm?spm=a&id=123 gives
		// "123".
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Opens the item page in TaokeActivity, which hands over to the Taobao app by its own rules;
	 * ctx may be the application, so the activity starts in a new task.
	 */
	public static void GotoTaobao(Context ctx, String itemId) {
		Intent intent = new Intent(ctx, TaokeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("taoke_link", Util.makeTaobaoUrlById(itemId));
		intent.putExtra("item_id", itemId);
		ctx.startActivity(intent);
		sendEvent(ctx, Event.EVENT_GOTO_TAOBAO);
	}
}
