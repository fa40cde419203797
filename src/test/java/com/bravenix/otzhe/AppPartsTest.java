/*
 * Robolectric tests that start MainActivity against the shared test server and check the requests
 * the app sends: push-bind reports to /baidu_user, basic and click analytics to /app_basic and
 * /app_click, and the crash handler's report and exit. setUp repoints the app at the server and
 * clears static state that outlives a test. The server keeps every test's requests, so mine keeps
 * only those carrying this device's id. Requests run in the background and post their results to
 * the main looper, so each check polls with StandIn.waitUntil or settle.
 */
package com.bravenix.otzhe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.bravenix.applib.UserManager;
import com.bravenix.otzhe.activity.LoginActivity;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.listener.OtzheCrashHandler;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.otzhe.utils.Baidu;
import com.bravenix.standin.DealServer;
import com.umeng.analytics.MobclickAgent;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
	/**
	 * Shared across the JVM, so its request lists also hold other tests' traffic.
	 */
	private DealServer server;
	private Application app;

	@Before
	public void setUp() {
		// Must run first: it drops singletons made for an earlier Application and stores this
		// server's address before any activity reads it.
		server = StandIn.point();
		app = RuntimeEnvironment.getApplication();
		// Both are static and outlive a test, so they are reset here rather than per assertion.
		Baidu.bindResult = null;
		MobclickAgent.errors.clear();
	}

	/** Job 28: the push bind made at start is kept and reported to /baidu_user, and again for the user after login. */
	@Test
	public void pushBindReported() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Exactly one report means only the start bound; a second would come from login.
		StandIn.waitUntil("bind report", () -> mine("/baidu_user").size() == 1);
		// The report carries the bind JSON as a string, so it is reparsed and compared by
		// toString.
		JSONObject bind = new JSONObject(mine("/baidu_user").get(0).get("baidu_result"));
		assertEquals(Baidu.bindResult.toString(), bind.toString());
		assertFalse(bind.getJSONObject("response_params").getString("user_id").isEmpty());

		login("13911110001");
		// The post-login report is the second from this device and names the user.
		StandIn.waitUntil("report after login", () -> mine("/baidu_user").size() == 2);
		Map<String, String> report = mine("/baidu_user").get(1);
		assertEquals("13911110001", report.get("username"));
		// The bind made at start is reused, not redone, for the user's report.
		assertEquals(bind.toString(), report.get("baidu_result"));
	}

	/** Job 28 rule: switching push off unbinds and is stored, so a later login and start report no binding; on again reports it. */
	@Test
	public void pushOffReportsNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitUntil("bind report", () -> mine("/baidu_user").size() == 1);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Lets the tab change attach its views before the switch is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.sell_notice_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Switching off clears the kept bind and stores NOTICE_KEY as false.
		assertNull(Baidu.bindResult);
		assertFalse(UserConfigPrefrence.getInstance(app).getBooleanKey(UserConfigPrefrence.NOTICE_KEY));
		login("13911110002");
		// A fresh start must read the stored false and skip binding.
		Robolectric.buildActivity(MainActivity.class).setup();
		// Waits a fixed time instead of a condition, since the check is that no report arrives.
		settle();
		assertNull(Baidu.bindResult);
		assertEquals(1, mine("/baidu_user").size());
		// Clicks the first activity's switch again, turning push back on.
		main.findViewById(R.id.sell_notice_btn).performClick();
		StandIn.waitUntil("bind report when switched on", () -> mine("/baidu_user").size() == 2);
		assertEquals("13911110002", mine("/baidu_user").get(1).get("username"));
	}

	/** Job 29: the basic report at start, page start/end, the close event and the pause reach the server. */
	@Test
	public void ownAnalytics() {
		// /app_basic is not filtered by device, so the count before start marks where this test's
		// request begins.
		int basics = server.requests("/app_basic").size();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().onBackPressed();
		main.get().onBackPressed();
		main.pause();
		StandIn.waitUntil("basic report", () -> server.requests("/app_basic").size() > basics);
		Map<String, String> basic = server.requests("/app_basic").get(basics);
		assertEquals("otzhe", basic.get("channel"));
		assertEquals("1.0", basic.get("app_version"));
		assertEquals(Build.VERSION.RELEASE, basic.get("os_version"));
		assertEquals(Build.MODEL, basic.get("model"));
		// Entries read "type name page hasDuration"; the pause is waited for as the last expected
		// one.
		StandIn.waitUntil("pause", () -> clicks().contains("pause null MainActivity false"));
		List<String> clicks = clicks();
		assertTrue(clicks.toString(), clicks.contains("page_start null MainActivity false"));
		// The page here is Class.toString, e.g. "class com.bravenix.otzhe.activity.MainActivity".
		assertTrue(clicks.toString(), clicks.contains("event Close " + MainActivity.class + " false"));
		// Page end is the entry expected to carry a duration.
		assertTrue(clicks.toString(), clicks.contains("page_end null MainActivity true"));
	}

	/** Job 30: the handler installed at start reports an uncaught exception and ends the process. */
	@Test
	public void crashHandler() throws Exception {
		final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof OtzheCrashHandler);
		final List<Integer> exits = new ArrayList<Integer>();
		// Allows every permission but intercepts System.exit: the status is recorded and a
		// SecurityException stops the JVM from ending.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Takes OtzheCrashHandler out before throwing, so no later uncaught exception
				// reaches it; the finally block restores it.
				Thread.setDefaultUncaughtExceptionHandler(null);
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
		RuntimeException crash = new RuntimeException("crash");
		try {
			Thread t = new Thread(() -> {
				throw crash;
			});
			t.start();
			t.join();
			// Fails after waitUntil's timeout if the handler never tried to exit.
			StandIn.waitUntil("exit", () -> !exits.isEmpty());
		} finally {
			// Restored even on failure, so later tests in this JVM run normally.
			System.setSecurityManager(null);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Exactly one exit, with status 0.
		assertEquals(List.of(0), exits);
		assertEquals(List.of(crash), MobclickAgent.errors);
	}

	/**
	 * Keeps requests whose did equals this device's id; requests with no did are dropped.
	 */
	private List<Map<String, String>> mine(String path) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : server.requests(path)) {
			if (UserManager.getInstance(app).getDeviceid().equals(r.get("did"))) {
				mine.add(r);
			}
		}
		return mine;
	}

	private List<String> clicks() {
		List<String> clicks = new ArrayList<String>();
		for (Map<String, String> c : mine("/app_click")) {
			// A page_start with no name and no duration becomes "page_start null MainActivity
			// false".
			clicks.add(c.get("type") + " " + c.get("name") + " " + c.get("page") + " " + c.containsKey("duration"));
		}
		return clicks;
	}

	/**
	 * Registers the phone straight with the server, reading the code from /sms_outbox, then logs
	 * in through the form.
	 */
	private void login(String phone) throws Exception {
		String id = new JSONObject(StandIn.askServer("/send_checkcode?phone=" + phone)).getString("id");
		StandIn.askServer("/register", new JSONObject().put("username", phone).put("password", "secret1").put("checkcode_id", id)
				.put("checkcode", StandIn.askServer("/sms_outbox?phone=" + phone)));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone)).setText(phone);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.login).performClick();
		// The login activity finishes only on success.
		StandIn.waitUntil("login", () -> login.isFinishing());
		// Gives posted follow-up work, such as the push report, time to run.
		settle();
	}

	/**
	 * Ten rounds of idling the looper and sleeping 50 ms, about half a second, for background work
	 * to post and run.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
