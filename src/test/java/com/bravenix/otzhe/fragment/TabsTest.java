/*
 * Robolectric tests of MainActivity's newest, best and mine tabs, and of Util's Ju time parsing
 * and UI name helpers, run against the shared DealServer. Most tests first seed server state
 * through ask, which adds the device id UserManager reports. They then open MainActivity on a tab
 * with tab and wait for text to appear. shows walks the window's view tree for shown text, and
 * page and cell climb from there to the enclosing pager page or grid cell. Some tests rewrite the
 * config preferences during the test, pointing the app at DEAD to force a network failure and back
 * again to recover.
 */
package com.bravenix.otzhe.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.applib.UserManager;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.activity.AboutActivity;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.activity.ConversationActivity;
import com.bravenix.otzhe.activity.InviteActivity;
import com.bravenix.otzhe.activity.LoginActivity;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.standin.DealServer;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * Titles expected in the current slot's list and in tomorrow's list. DEAD is the address used
	 * to make loads fail.
	 */
	private static final String NOW_ITEM = "聚划算 纯棉毛巾 4条", TOMORROW_ITEM = "聚划算 真空保温杯", DEAD = "http://127.0.0.1:1";
	/**
	 * JUnit makes a new instance for each test, so this is read anew each time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Both are set by tab(). controller is kept so that mineTab can pause and resume the same
	 * activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		StandIn.point();
		// MobclickAgent.pages is read by uiName. Clearing it stops entries from earlier tests from
		// satisfying that check.
		MobclickAgent.pages.clear();
	}

	/** Job 12: the newest tab lists by online time with coming items, shows the started-reminder tip (tap: remind list) and the last-update toast. */
	@Test
	public void newestTab() throws Exception {
		// Registers a reminder for item 1 before the tab opens, for the started-reminder tip.
		ask("/add_remind_item?item_id=1");
		JSONObject info = new JSONObject(ask("/update_info"));
		tab(1);
		View tip = main.findViewById(R.id.newest_tip_wnd);
		// All three must hold together: the tip is shown, a coming item's title is shown, and some
		// toast has appeared.
		StandIn.waitUntil("coming items, the tip and the toast", () -> tip.isShown() && shows("网面透气运动鞋") != null
				&& ShadowToast.getTextOfLatestToast() != null);
		// Takes the latest /list_items request, which must sort by online_time and include remind
		// items.
		Map<String, String> asked = DealServer.shared().requests("/list_items").get(DealServer.shared().requests("/list_items").size() - 1);
		assertEquals("online_time", asked.get("sortby"));
		assertEquals("true", asked.get("include_remind_items"));
		long last = info.getLong("last_update_timestamp");
		// The timestamp is in seconds, so it is multiplied by 1000 for Date and formatted in the
		// default time zone inside newest_last_update_tip1, together with last_update_count.
		assertEquals(main.getString(R.string.newest_last_update_tip1, info.getInt("last_update_count"),
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(last * 1000))), ShadowToast.getTextOfLatestToast());
		// The tab also stores the timestamp as the last update, written as a decimal string.
		assertEquals(String.valueOf(last), Util.getLastUpdate(main));
		// A tap on the tip opens CategoryItemsActivity with type 4, the same type the mine tab's
		// remind entry uses, and hides the tip.
		tip.performClick();
		Intent remind = shadowOf(main).getNextStartedActivity();
		assertEquals(CategoryItemsActivity.class.getName(), remind.getComponent().getClassName());
		assertEquals(4, remind.getIntExtra("type", 0));
		assertFalse(tip.isShown());
	}

	/** Job 12 rule: the last-update toast shows once per server timestamp, then the next-update one. */
	@Test
	public void newestToastOnce() {
		// The first tab(1) stores the server's timestamp. After ShadowToast.reset, a second
		// MainActivity finds it unchanged and shows newest_last_update_tip2 instead. That toast is
		// matched by its prefix, taken from formatting the string with an empty argument.
		tab(1);
		StandIn.waitUntil("the last-update toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上新"));
		ShadowToast.reset();
		tab(1);
		StandIn.waitUntil("the next-update toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.newest_last_update_tip2, "")));
	}

	/** Job 13: a tab and page per /ju_times slot, the current slot first, its /list_ju_items under a live countdown; the bar's check switches to tomorrow. */
	@Test
	public void bestTab() throws Exception {
		// The slots are read from the server first, so page counts and timestamps are compared
		// with what it serves.
		JSONObject times = new JSONObject(ask("/ju_times"));
		tab(2);
		StandIn.waitUntil("the current slot's items", () -> shows(NOW_ITEM) != null);
		TabHost tabs = (TabHost) main.findViewById(R.id.best_tabhost);
		ViewPager pager = (ViewPager) main.findViewById(R.id.best_tabcontent);
		JSONArray today = times.getJSONArray("today");
		assertEquals(today.length(), pager.getAdapter().getCount());
		// The first tab title is the display text of the first row from getJuTimes, which sorts
		// rows by hour.
		assertEquals(Util.getJuTimes(today.toString()).get(0)[0], text(tabs.getTabWidget().getChildAt(0), R.id.tab_title));
		// The current slot is the latest one begun: the second once the hour after the stand-in's start has come.
		int current = today.length() > 1 && System.currentTimeMillis() >= today.getLong(1) * 1000 ? 1 : 0;
		// The tab host and the pager agree on the current slot, and the first /list_ju_items
		// request carried that slot's timestamp.
		assertEquals(current, tabs.getCurrentTab());
		assertEquals(current, pager.getCurrentItem());
		assertEquals(today.getString(current), DealServer.shared().requests("/list_ju_items").get(0).get("timestamp"));
		View page = page(NOW_ITEM);
		assertEquals("正在疯抢", text(page, R.id.best_header_left));
		// The seconds text is read, then 1.1 s of real time and 1 s of looper time pass. The text
		// must have changed, so the countdown follows the wall clock and is redrawn by posted
		// work.
		String seconds = text(page, R.id.best_header_seconds);
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(seconds.equals(text(page, R.id.best_header_seconds)));

		// The bar's check_time box switches the tab to tomorrow. The pages then match tomorrow's
		// slots, the header shows the coming wording, and the last request carried today=false.
		CheckBox check = (CheckBox) main.findViewById(R.id.check_time);
		assertTrue(check.isShown());
		check.performClick();
		StandIn.waitUntil("tomorrow's items", () -> shows(TOMORROW_ITEM) != null);
		assertEquals(times.getJSONArray("tomorrow").length(), pager.getAdapter().getCount());
		assertEquals("即将开抢", text(page(TOMORROW_ITEM), R.id.best_header_left));
		List<Map<String, String>> asked = DealServer.shared().requests("/list_ju_items");
		assertEquals("false", asked.get(asked.size() - 1).get("today"));
	}

	/** Job 13 error path: with the server unreachable the best tab offers retry; a tap once it is back loads the slots. */
	@Test
	public void bestRetry() {
		// Version 1 keeps a config load from changing the keys, so both addresses stay DEAD and
		// the best tab's first load fails.
		SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		config.edit().putFloat(ServerConfigPrefrence.VERSION_NUMBER, 1).putString(ServerConfigPrefrence.SERVER_IP, DEAD)
				.putString(ServerConfigPrefrence.SERVER_DOMAIN, DEAD).commit();
		tab(2);
		View retry = main.findViewById(R.id.best_load_failure);
		StandIn.waitUntil("the retry view", () -> retry.isShown());
		// Only SERVER_DOMAIN is restored. Because the retry then loads the slots, the best tab's
		// requests use the domain.
		config.edit().putString(ServerConfigPrefrence.SERVER_DOMAIN, DealServer.shared().baseUrl()).commit();
		main.findViewById(R.id.best_progress).performClick();
		StandIn.waitUntil("the slots", () -> shows(NOW_ITEM) != null);
		assertFalse(retry.isShown());
	}

	/** Job 14: a coming item's tap sets its reminder on the server with the floating tip, a second clears it, a failed one frees the cell; an item on sale opens. */
	@Test
	public void remindOnBest() throws Exception {
		tab(2);
		StandIn.waitUntil("the current slot's items", () -> shows(NOW_ITEM) != null);
		// An item already on sale opens TaokeActivity at once, with a link ending in item_id=33.
		cell(NOW_ITEM).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(TaokeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getStringExtra("taoke_link").endsWith("item_id=33"));
		((CheckBox) main.findViewById(R.id.check_time)).performClick();
		StandIn.waitUntil("tomorrow's items", () -> shows(TOMORROW_ITEM) != null);
		// cell climbs from the title to the view tagged with ItemTag, which is the view that takes
		// the click.
		View cell = cell(TOMORROW_ITEM);
		TextView tip = (TextView) cell.findViewById(R.id.listgrid_item_remind_tip);
		ImageView mark = (ImageView) cell.findViewById(R.id.listgrid_item_remind);
		// The first tap sets the reminder and the second clears it. Each tap makes the cell
		// unclickable until the reply comes back, then the tip text matches and the cell is
		// clickable again. The server's remind list holds item 38 only after the set, and the mark
		// icon flips between item_remind_on and item_remind_off to match.
		for (String said : new String[] { "已设置开抢提醒", "已取消开抢提醒" }) {
			cell.performClick();
			assertFalse(cell.isClickable());
			StandIn.waitUntil("the reminder tip", () -> said.equals(tip.getText().toString()) && cell.isClickable());
			assertEquals(said.contains("设置"), ask("/list_remind_items").contains("\"item_id\":\"38\""));
			assertEquals(said.contains("设置") ? R.drawable.item_remind_on : R.drawable.item_remind_off,
					shadowOf(mark.getDrawable()).getCreatedFromResId());
			assertFalse(tip.isShown());
		}
		// With SERVER_DOMAIN dead, a third tap fails: the network_error toast shows, the cell is
		// clickable again and the icon stays off.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString(ServerConfigPrefrence.SERVER_DOMAIN, DEAD).commit();
		cell.performClick();
		StandIn.waitUntil("the failure toast", () -> main.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(cell.isClickable());
		assertEquals(R.drawable.item_remind_off, shadowOf(mark.getDrawable()).getCreatedFromResId());
	}

	/** Job 15: the mine tab's panel, /user_info counters, list entries, switches (stored, push started/stopped), screens, clear cache. */
	@Test
	public void mineTab() throws Exception {
		// Seeds two favourites, one reminder and one taoke visit, which appear as the counters 2,
		// 1 and 1.
		ask("/add_fav_item?item_id=1");
		ask("/add_fav_item?item_id=2");
		ask("/add_remind_item?item_id=29");
		ask("/taoke?item_id=3");
		tab(3);
		// Searching from the decor view also reaches views inside the mine fragment.
		StandIn.waitUntil("the counters", () -> "2".equals(text(main.getWindow().getDecorView(), R.id.mine_fav_count)));
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.notice_new_btn));
		assertEquals("1", text(main.getWindow().getDecorView(), R.id.mine_record_count));
		// No username is set yet, so the logged-out panel is the one shown.
		assertTrue(main.findViewById(R.id.mine_unlogin).isShown());
		assertFalse(main.findViewById(R.id.mine_login).isShown());
		// Pairs of view id and the type extra its list opens with: favourites 1, records 2,
		// reminders 4.
		int[] lists = { R.id.mine_favroite, 1, R.id.mine_record, 2, R.id.mine_remind, 4 };
		for (int i = 0; i < lists.length; i += 2) {
			main.findViewById(lists[i]).performClick();
			Intent list = shadowOf(main).getNextStartedActivity();
			assertEquals(CategoryItemsActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(lists[i + 1], list.getIntExtra("type", 0));
		}
		// Pairs of view id and the activity class its click starts.
		Object[] screens = { R.id.invite_friend, InviteActivity.class, R.id.feedback, ConversationActivity.class, R.id.about,
				AboutActivity.class, R.id.mine_unlogin_btn, LoginActivity.class };
		for (int i = 0; i < screens.length; i += 2) {
			main.findViewById((Integer) screens[i]).performClick();
			assertEquals(((Class<?>) screens[i + 1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// A file created in the cache directory must be deleted by clear_cache, which also shows a
		// toast.
		File cached = new File(app.getCacheDir(), "pic.cache");
		assertTrue(cached.createNewFile());
		main.findViewById(R.id.clear_cache).performClick();
		assertFalse(cached.exists());
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

		// Each tap on sell_notice_btn stores its checked state under sell_notice in user_config
		// and broadcasts an intent with a method extra. The switch starts checked, so the first
		// tap sends method_unbind and the second method_bind. The getBoolean default is the
		// opposite of the state, so a missing key fails the check.
		SharedPreferences user = app.getSharedPreferences("user_config", Context.MODE_PRIVATE);
		CheckBox notice = (CheckBox) main.findViewById(R.id.sell_notice_btn);
		for (String method : new String[] { "method_unbind", "method_bind" }) {
			notice.performClick();
			assertEquals(notice.isChecked(), user.getBoolean("sell_notice", !notice.isChecked()));
			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			assertEquals(method, sent.get(sent.size() - 1).getStringExtra("method"));
		}
		// No-picture mode starts on, so one tap turns it off and Util.getNoPictureMode reads
		// false.
		CheckBox noPicture = (CheckBox) main.findViewById(R.id.set_network_btn);
		noPicture.performClick();
		assertEquals(noPicture.isChecked(), Util.getNoPictureMode(app));
		assertFalse(noPicture.isChecked());

		// Setting a username and then pausing and resuming the same activity must show the
		// logged-in panel with that name.
		UserManager.getInstance(app).setUsername("13900000301");
		controller.pause().resume();
		assertTrue(main.findViewById(R.id.mine_login).isShown());
		assertEquals("13900000301", text(main.getWindow().getDecorView(), R.id.mine_username));
	}

	/** Util's Ju time parsing: "H:00 开抢" rows sorted by hour as a number, bad entries skipped, bad JSON empty. */
	@Test
	public void juTimes() {
		// Input: 23:00 as a number, 9:00 as a string, a non-numeric string, and 10:00 as a number.
		// Three rows come out, ordered 9, 10, 23, where string order would have put 10 and 23
		// before 9. Each row holds the display text, the hour and the seconds.
		List<String[]> rows = Util.getJuTimes("[" + at(23) + ",\"" + at(9) + "\",\"soon\"," + at(10) + "]");
		assertEquals(3, rows.size());
		assertArrayEquals(new String[] { "9:00 开抢", "9", String.valueOf(at(9)) }, rows.get(0));
		assertEquals("10", rows.get(1)[1]);
		assertEquals("23:00 开抢", rows.get(2)[0]);
		// A JSON object in place of an array gives an empty list, not an exception.
		assertTrue(Util.getJuTimes("{\"today\":1}").isEmpty());
	}

	/** Util.getUIName: the simple class name of an Object.toString(), the page name the screens report. */
	@Test
	public void uiName() {
		// getUIName keeps the text between the last dot and the @. Foo@1 has no dot and yields
		// Foo.
		assertEquals("MainActivity", Util.getUIName("com.bravenix.otzhe.activity.MainActivity@5e2a1c"));
		assertEquals("Foo", Util.getUIName("Foo@1"));
		// Opening MainActivity records start MainActivity in MobclickAgent.pages.
		tab(0);
		assertTrue(MobclickAgent.pages.contains("start MainActivity"));
	}

	/**
	 * Turns on touch mode before the activity is built, then calls switchTab(n) and idles once.
	 * Each call builds a new MainActivity and replaces controller and main.
	 */
	private void tab(int n) {
		new Instrumentation().setInTouchMode(true);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.switchTab(n);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns epoch seconds for today at hour:00:00 in the default time zone. The milliseconds are
	 * left as they were, and the integer division drops them.
	 */
	private static long at(int hour) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The shown TextView with that text, or null. */
	private View shows(String text) {
		List<View> all = new ArrayList<View>();
		all.add(main.getWindow().getDecorView());
		// A breadth-first walk. all grows as children are appended, so the loop checks every view
		// under the decor view, and the first shown match in that order wins.
		for (int i = 0; i < all.size(); i++) {
			View v = all.get(i);
			if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
			for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++) {
				all.add(((ViewGroup) v).getChildAt(c));
			}
		}
		return null;
	}

	/**
	 * Climbs to the direct child of a ViewPager. If the text is not shown, v is null and this
	 * throws.
	 */
	private View page(String title) {
		View v = shows(title);
		while (!(v.getParent() instanceof ViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Climbs to the first view, starting with the text's own view, whose tag is an ItemTag.
	 */
	private View cell(String title) {
		View v = shows(title);
		while (!(v.getTag() instanceof ItemListGridAdapter.ItemTag)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * Appends did with & or ?, depending on whether path already has a query.
	 */
	private String ask(String path) throws Exception {
		return StandIn.askServer(path + (path.contains("?") ? "&" : "?") + "did=" + UserManager.getInstance(app).getDeviceid());
	}
}
