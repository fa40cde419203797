/*
 * Robolectric tests that drive SplashActivity and MainActivity against the DealServer returned by
 * StandIn.point(), and check how ServerConfigPrefrence loads config.xml. Each test builds
 * activities with Robolectric. It then waits on the server's recorded requests, or polls a
 * condition with StandIn.waitUntil, and runs the main looper so that posted and delayed work
 * executes before the asserts. The config tests first seed the shared preferences file named
 * config, then call ServerConfigPrefrence.getInstance. Private helpers compare drawables by the
 * resource id they came from, tap the page a ViewPager has on screen, and mix looper idling with
 * short sleeps so replies from other threads can land.
 */
package com.bravenix.otzhe.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.standin.DealServer;

import java.time.Duration;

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
public class StartTest {
	/**
	 * Set before each test. Its requests(path) list is read before and after an action, and a
	 * larger size shows that the action made a new request.
	 */
	private DealServer server;
	private Application app;

	@Before
	public void setUp() {
		// Runs before every test, so server always holds whatever StandIn.point() returns at that
		// moment.
		server = StandIn.point();
		app = RuntimeEnvironment.getApplication();
	}

	/** Job 1: the first run shows the guide with dots, its last page enters with the update time; a later run enters directly, unless left first. */
	@Test
	public void splash() throws Exception {
		// The expected timestamp is read from the server itself, so the check on the extra handed
		// to MainActivity does not depend on a fixed value.
		long last = new JSONObject(StandIn.askServer("/update_info")).getLong("last_update_timestamp");
		// Counted after askServer, because that call's own /update_info request would otherwise
		// satisfy the wait below.
		int asked = server.requests("/update_info").size();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The reply comes back off the main thread. The test waits for the request, lets settle
		// deliver the callbacks, then advances the looper clock 3 seconds so that runnables posted
		// with a delay of up to 3 seconds also run.
		StandIn.waitUntil("/update_info", () -> server.requests("/update_info").size() > asked);
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// layout2 being VISIBLE marks the guide shown on a first run. The later run below expects
		// INVISIBLE.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.layout2).getVisibility());
		ViewPager guide = (ViewPager) splash.findViewById(R.id.splash_ad);
		ViewGroup dots = (ViewGroup) splash.findViewById(R.id.splash_iv_image);
		// The guide has four pages and one dot per page.
		assertEquals(4, guide.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		// Page 0 is current at start, so dot 0 is the focused one.
		assertEquals(R.drawable.page_indicator_focused, res(dots.getChildAt(0).getBackground()));
		// A tap on a page other than the last starts no activity.
		tapPage(guide);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// Jumps straight to index 3, the last page, without animation. Idling lets the page-change
		// listener move the focus from dot 0 to dot 3.
		guide.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.page_indicator_focused, res(dots.getChildAt(3).getBackground()));
		assertEquals(R.drawable.page_indicator_unfocused, res(dots.getChildAt(0).getBackground()));
		// A tap on the last page starts MainActivity, passes the timestamp under the key
		// lastupdate_timestamp and finishes the splash. The default of -1 makes a missing extra
		// fail the equality check.
		tapPage(guide);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(last, next.getLongExtra("lastupdate_timestamp", -1));
		assertTrue(splash.isFinishing());

		// Built after the first splash has entered, this one is a later run: the guide stays
		// INVISIBLE and MainActivity starts by itself once 3 seconds have passed.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.layout2).getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// Back is pressed before the delay ends. The controller then goes through pause, stop and
		// destroy before the looper advances 3 seconds, so the null check proves that nothing
		// starts after the activity is gone.
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		left.get().onBackPressed();
		assertTrue(left.get().isFinishing());
		left.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(left.get()).getNextStartedActivity());
	}

	/** Job 2: config.xml comes from serverIp after the fixed domain fails, and every key is stored as its version is newer. */
	@Test
	public void serverSettings() {
		// Counted before getInstance. Exactly one request must reach this server, so a repeated
		// request to the same path would break the asked + 1 check.
		int asked = server.requests("/static/config.xml").size();
		final ServerConfigPrefrence config = ServerConfigPrefrence.getInstance(app);
		// waitUntil polls the lambda because the preferences change from a background load.
		// VERSION_NUMBER reaching 1 means the served config has been stored.
		StandIn.waitUntil("config stored", () -> config.getFloatKey(ServerConfigPrefrence.VERSION_NUMBER) == 1);
		assertEquals(asked + 1, server.requests("/static/config.xml").size());
		// Each getter returns a path under server.baseUrl(), which shows the values came from the
		// served config and not from the DEFAULT_ constants.
		assertEquals(server.baseUrl() + "/loading", ServerConfigPrefrence.getLoadingUrl());
		assertEquals(server.baseUrl() + "/static/about.html", ServerConfigPrefrence.getAboutUrl());
		assertEquals(server.baseUrl() + "/sug", ServerConfigPrefrence.getSuggestURL());
		assertEquals(server.baseUrl() + "/zhe_image/%s.jpg", ServerConfigPrefrence.getCategoryImgUrl());
	}

	/** Job 2 rule: a config whose version is not newer than the stored one changes nothing. */
	@Test
	public void configNotNewerKeepsAll() {
		// Stores version 1 before getInstance. That equals the version the served config carries,
		// as the previous test shows, so the not-newer rule must leave every key alone.
		app.getSharedPreferences("config", 0).edit().putFloat(ServerConfigPrefrence.VERSION_NUMBER, 1).commit();
		int asked = server.requests("/static/config.xml").size();
		ServerConfigPrefrence config = ServerConfigPrefrence.getInstance(app);
		// Nothing in the preferences is expected to change, so there is no value to wait on. The
		// test waits for the request, then settles so that any wrong store would already have
		// landed.
		StandIn.waitUntil("config.xml", () -> server.requests("/static/config.xml").size() > asked);
		settle();
		assertEquals(ServerConfigPrefrence.DEFAULT_LOADING_URL, ServerConfigPrefrence.getLoadingUrl());
		assertEquals(ServerConfigPrefrence.DEFAULT_ABOUT_URL, ServerConfigPrefrence.getAboutUrl());
		// A delta of 0 means the stored float must still be exactly 1.
		assertEquals(1, config.getFloatKey(ServerConfigPrefrence.VERSION_NUMBER), 0);
	}

	/** Job 2 rule: with no config anywhere the defaults are stored, but only when no version is stored yet. */
	@Test
	public void noConfigFallsBackToDefaults() {
		// dead is also stored as SERVER_IP, so the fallback to serverIp fails as well and no
		// config can be loaded.
		String dead = "http://127.0.0.1:1";
		app.getSharedPreferences("config", 0).edit().putString(ServerConfigPrefrence.SERVER_IP, dead).commit();
		final ServerConfigPrefrence config = ServerConfigPrefrence.getInstance(app);
		// The wait ends when TAOBAO_SUPPORT_VERSION reads 92, the value the test expects once the
		// defaults have been written.
		StandIn.waitUntil("defaults", () -> config.getFloatKey(ServerConfigPrefrence.TAOBAO_SUPPORT_VERSION) == 92);
		// Writing the defaults also replaces SERVER_IP, overwriting the dead address seeded above.
		assertEquals(ServerConfigPrefrence.DEFAULT_SERVER_IP, config.getStringKey(ServerConfigPrefrence.SERVER_IP));
		assertEquals(ServerConfigPrefrence.DEFAULT_SERVER_DOMAIN, ServerConfigPrefrence.getServerDomain());
		assertEquals(ServerConfigPrefrence.DEFAULT_SUGGEST_DOMAIN + ServerConfigPrefrence.DEFAULT_SUGGEST_URL, ServerConfigPrefrence.getSuggestURL());

		// Second half: the load fails again, but version 2 is now stored, so the defaults must not
		// be written.
		StandIn.point();
		app.getSharedPreferences("config", 0).edit().putString(ServerConfigPrefrence.SERVER_IP, dead)
				.putFloat(ServerConfigPrefrence.VERSION_NUMBER, 2).commit();
		// With no change to wait for, two settle calls give the failing load about a second of
		// idling (2 × 10 × 50 ms).
		ServerConfigPrefrence.getInstance(app);
		settle();
		settle();
		// SERVER_IP still holds dead, which shows no defaults were written this time.
		assertEquals(server.baseUrl(), ServerConfigPrefrence.getServerDomain());
		assertEquals(dead, config.getStringKey(ServerConfigPrefrence.SERVER_IP));
	}

	/** Job 3: four tabs, selection swaps icons and colours, the newest tab's dot, the action bar per tab, back twice to leave. */
	@Test
	public void mainTabs() {
		// No last update is stored in this test, so the handed-on 1234 differs from it and the
		// newest tab's dot must show.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("lastupdate_timestamp", 1234L)).setup().get();
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(4, host.getTabWidget().getChildCount());
		String[] names = { main.getString(R.string.tab_index), main.getString(R.string.tab_newest), main.getString(R.string.tab_best),
				main.getString(R.string.tab_mine) };
		// Icons as first shown: tab 0 selected (tabbar_02), the others unselected. Selection swaps
		// each icon for its pair; for example tab 1 goes from tabbar_03 to tabbar_05 and tab 0
		// from tabbar_02 to tabbar_01.
		int[] icons = { R.drawable.tabbar_02, R.drawable.tabbar_03, R.drawable.tabbar_06, R.drawable.tabbar_08 };
		for (int i = 0; i < 4; i++) {
			assertTab(host, i, names[i], icons[i], i == 0);
		}
		// The dot on tab 1, the newest tab, is visible at start.
		assertEquals(View.VISIBLE, host.getTabWidget().getChildAt(1).findViewById(R.id.index_new_indicator).getVisibility());
		View bar = main.getSupportActionBar().getCustomView();
		// On the index tab the bar shows the logo as the background of action_title.
		assertEquals(R.drawable.logo, res(bar.findViewById(R.id.action_title).getBackground()));

		// performClick on the tab view switches tabs. Idling runs the tab-change callbacks before
		// the checks.
		host.getTabWidget().getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(host, 1, names[1], R.drawable.tabbar_05, true);
		assertTab(host, 0, names[0], R.drawable.tabbar_01, false);
		// Selecting the newest tab hides its dot.
		assertEquals(View.INVISIBLE, host.getTabWidget().getChildAt(1).findViewById(R.id.index_new_indicator).getVisibility());
		assertEquals(names[1], ((TextView) bar.findViewById(R.id.action_title)).getText().toString());
		// The newest tab shows search and hides check_time. The best tab below reverses both and
		// puts its own name in the title.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.search_icon).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.check_time).getVisibility());

		host.getTabWidget().getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(host, 2, names[2], R.drawable.tabbar_07, true);
		assertTab(host, 1, names[1], R.drawable.tabbar_03, false);
		assertEquals(names[2], ((TextView) bar.findViewById(R.id.action_title)).getText().toString());
		assertEquals(View.INVISIBLE, bar.findViewById(R.id.search_icon).getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.check_time).getVisibility());

		// The first back press only shows the back_press_msg toast. The second, made with no time
		// passing in between, finishes the activity.
		main.onBackPressed();
		assertEquals(main.getString(R.string.back_press_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** Job 3 rule: the newest tab's dot shows only for a handed-on update time that differs from the stored one. */
	@Test
	public void newDotOnlyForNewUpdate() {
		// Stores 1234 as the last update, the same value the first activity below receives.
		Util.setLastUpdate(app, "1234");
		MainActivity same = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("lastupdate_timestamp", 1234L)).setup().get();
		// A second MainActivity is built with no extra at all. Both activities must keep the dot
		// INVISIBLE.
		MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (MainActivity main : new MainActivity[] { same, none }) {
			TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
			assertEquals(View.INVISIBLE, host.getTabWidget().getChildAt(1).findViewById(R.id.index_new_indicator).getVisibility());
		}
	}

	/** Job 4: an activity + JSON extras starts it with them, tab_no switches tab, an item URL opens the item; the manifest routes item URLs here. */
	@Test
	public void openFromOutside() {
		// activity names the class to start. activity_extra is JSON whose keys become extras of
		// the started intent: type as an int and word as a string.
		Intent start = new Intent(app, MainActivity.class).putExtra("activity", CategoryItemsActivity.class.getName())
				.putExtra("activity_extra", "{\"type\":1,\"word\":\"裙\"}");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The started intent is looked up on the application's shadow, not on the activity's.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CategoryItemsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("type", 0));
		assertEquals("裙", started.getStringExtra("word"));

		// newIntent delivers to the running activity. tab_no arrives as a string, and 3 selects
		// the mine tab, whose selected icon is tabbar_09.
		controller.newIntent(new Intent().putExtra("tab_no", "3"));
		shadowOf(Looper.getMainLooper()).idle();
		TabHost host = (TabHost) controller.get().findViewById(android.R.id.tabhost);
		assertEquals(3, host.getCurrentTab());
		assertTab(host, 3, controller.get().getString(R.string.tab_mine), R.drawable.tabbar_09, true);

		// resolveActivity checks that the manifest sends this VIEW URL to MainActivity. The digits
		// after i in the path become item_id, and taoke_link is built from them by
		// Util.makeTaobaoUrlById.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.m.tmall.com/i40012345.htm"));
		assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		controller.newIntent(view);
		shadowOf(Looper.getMainLooper()).idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(TaokeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("40012345", started.getStringExtra("item_id"));
		assertEquals(Util.makeTaobaoUrlById("40012345"), started.getStringExtra("taoke_link"));
	}

	/** Job 4 rule: a tab out of range, MainActivity itself, an unknown class and a URL without an item open nothing. */
	@Test
	public void outsideIntentsThatOpenNothing() {
		// Each part of this intent must be ignored: tab_no 4 is past the last index 3, activity
		// names MainActivity itself, and the URL carries no item number. newIntent then adds a
		// class name that does not exist.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("tab_no", "4").putExtra("activity", MainActivity.class.getName())
						.setData(Uri.parse("http://www.tmall.com/go/market.htm"))).setup();
		controller.newIntent(new Intent().putExtra("activity", "com.bravenix.otzhe.activity.NoSuchActivity"));
		shadowOf(Looper.getMainLooper()).idle();
		// The tab stays at 0 and the application's shadow records no started activity.
		assertEquals(0, ((TabHost) controller.get().findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Checks tab i's title text, its colour (c_ff4610 when selected, c_bfc2c2 otherwise) and the
	 * resource id of its icon.
	 */
	private void assertTab(TabHost host, int i, String name, int icon, boolean selected) {
		View tab = host.getTabWidget().getChildAt(i);
		TextView title = (TextView) tab.findViewById(R.id.index_bar_title);
		assertEquals(name, title.getText().toString());
		assertEquals(app.getResources().getColor(selected ? R.color.c_ff4610 : R.color.c_bfc2c2), title.getCurrentTextColor());
		assertEquals(icon, res(((ImageView) tab.findViewById(R.id.index_bar_icon)).getDrawable()));
	}

	/**
	 * Uses Robolectric's drawable shadow to get the resource id a drawable was created from, so
	 * tests can compare drawables by R.drawable id.
	 */
	private static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/**
	 * Clicks only the page whose left edge, minus the pager's scrollX, is 0, which is the page on
	 * screen; pages kept off screen are skipped. For example, with pages 360 px wide and item 3
	 * current, scrollX is 1080 and only the page at left 1080 is tapped.
	 */
	private static void tapPage(ViewPager guide) {
		for (int i = 0; i < guide.getChildCount(); i++) {
			View page = guide.getChildAt(i);
			if (page.getLeft() - guide.getScrollX() == 0) {
				page.performClick();
			}
		}
	}

	/**
	 * Runs ten rounds of idling the main looper and sleeping 50 ms, about half a second in all, so
	 * that work finished on other threads and posted back gets run. An interrupt is re-flagged on
	 * the thread and the loop carries on.
	 */
	private static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
