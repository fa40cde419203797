package com.bravenix.otzhe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bravenix.applib.UserManager;
import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.stats.AppBasicAgent;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.otzhe.adapter.SQLiteDBHelper;
import com.bravenix.otzhe.http.PushMsg;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.standin.DealServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Points the app at the server stand-in and waits for its background work, as runs and tests need. */
public final class StandIn {
	/**
	 * Each listed class holds its instance in a static field of its own type. Only such fields are
	 * cleared.
	 */
	private static final Class<?>[] SINGLETONS = { ServerConfigPrefrence.class, UserConfigPrefrence.class,
			UserManager.class, AppClickAgent.class, AppBasicAgent.class, FileCache.class, PushMsg.class, SQLiteDBHelper.class };

	private StandIn() {
	}

	/**
	 * Starts the stand-in once per JVM, forgets the singletons an earlier test's application made,
	 * and stores the stand-in as serverIp and serverDomain in the "config" preferences.
	 */
	public static DealServer point() {
		DealServer server = DealServer.shared();
		try {
			for (Class<?> c : SINGLETONS) {
				for (Field f : c.getDeclaredFields()) {
					// Fields typed as a subtype or an interface are left as they are.
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// commit writes synchronously, so the address is stored before any activity reads it. Both
		// keys get the same base URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putString(ServerConfigPrefrence.SERVER_IP, server.baseUrl())
				.putString(ServerConfigPrefrence.SERVER_DOMAIN, server.baseUrl()).commit();
		return server;
	}

	/** Runs the main looper until the condition holds: background requests post their results there. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// The deadline is 20 s. fail throws, so a timeout ends the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling before each check lets results already posted count on the first pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and returns without the condition holding; the
				// caller goes on.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The stand-in's answer to a GET of pathAndQuery (e.g. "/list_items?pageno=1"), as a test reads what the server holds. */
	public static String askServer(String pathAndQuery) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(DealServer.shared().baseUrl() + pathAndQuery).openStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The stand-in's answer to a POST of body to path, as a test registers or logs in a user beside the app. */
	public static String askServer(String path, org.json.JSONObject body) throws java.io.IOException {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(DealServer.shared().baseUrl() + path).openConnection();
		// Enabling output makes HttpURLConnection send a POST. On an error status getInputStream
		// throws IOException.
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** Installs an app of that package and version code, as a test that needs Taobao, WeChat, Weibo or QQ does. */
	public static void install(String pkg, int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
