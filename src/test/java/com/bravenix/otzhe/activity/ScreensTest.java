/*
 * Robolectric tests for feedback, invite sharing, the about page, item hand-off to an installed
 * app, the help screen and FileProvider, run against the DealServer from StandIn.point(). Tests
 * read launched intents from activity or application shadows and messages from ShadowToast, and
 * call StandIn.install with a package name and version before screens whose behaviour depends on
 * installed apps. config waits until server settings have been read before a test uses a
 * configured URL. provider registers FileProvider before any resolver call reaches it.
 */
package com.bravenix.otzhe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravenix.applib.UserManager;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.provider.FileProvider;
import com.bravenix.standin.DealServer;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private DealServer server;
	private Application app;

	@Before
	public void setUp() {
		server = StandIn.point();
		app = RuntimeEnvironment.getApplication();
	}

	/** Job 22: empty feedback is refused with a toast; text goes to the feedback agent with the user's contact. */
	@Test
	public void feedback() {
		// This username must come back as the feedback contact at the end.
		UserManager.getInstance(app).setUsername("13900000030");
		ConversationActivity c = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Counts replies first, so later checks hold whatever the conversation already had.
		int before = new FeedbackAgent(c).getDefaultConversation().getReplyList().size();
		// An empty box is refused with a toast and adds no reply.
		c.findViewById(R.id.btn_submit).performClick();
		assertEquals(app.getString(R.string.feedback_default_null), ShadowToast.getTextOfLatestToast());
		assertEquals(before, new FeedbackAgent(c).getDefaultConversation().getReplyList().size());
		((EditText) c.findViewById(R.id.feedback_txt)).setText("  more shoes please ");
		// Text with surrounding spaces is stored trimmed and marked sent.
		c.findViewById(R.id.btn_submit).performClick();
		assertEquals(app.getString(R.string.feedback_done), ShadowToast.getTextOfLatestToast());
		List<Reply> replies = new FeedbackAgent(c).getDefaultConversation().getReplyList();
		assertEquals(before + 1, replies.size());
		assertEquals("more shoes please", replies.get(before).content);
		assertTrue(replies.get(before).sent);
		assertEquals("13900000030", new FeedbackAgent(c).getUserInfo().getContact().get("plain"));
	}

	/** Job 23: each of the five targets shares the invite text, the logo and the index URL; a missing app gets a toast. */
	@Test
	public void invite() {
		// Installs two share-target packages at version 1; the package behind the second row stays
		// missing for now.
		StandIn.install("com.tencent.mm", 1);
		StandIn.install("com.sina.weibo", 1);
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
		// url comes through config, so the loop runs only after server settings are read.
		String content = app.getString(R.string.invite_share_content), url = config(ServerConfigPrefrence.INDEX_URL);
		ViewGroup line1 = (ViewGroup) invite.findViewById(R.id.invite_line1);
		// Expected component class per first-row button: null where the intent names only a
		// package, and index 2 is the SMS button, checked apart.
		String[] targets = { "com.tencent.mm.ui.tools.ShareImgUI", "com.tencent.mm.ui.tools.ShareToTimeLineUI", null, null };
		for (int i = 0; i < 4; i++) {
			line1.getChildAt(i).performClick();
			Intent sent = shadowOf(app).getNextStartedActivity();
			// Button 2 sends an SMS intent whose body is the invite text alone, without the URL or
			// logo.
			if (i == 2) {
				assertEquals(Intent.ACTION_SENDTO, sent.getAction());
				assertEquals(content, sent.getStringExtra("sms_body"));
				continue;
			}
			// Buttons 0 and 1 target one package and button 3 the other; each carries the title,
			// the text joined to the index URL by a space, and the logo as a stream.
			assertEquals(i == 3 ? "com.sina.weibo" : "com.tencent.mm", sent.getPackage());
			assertEquals(targets[i], sent.getComponent() == null ? null : sent.getComponent().getClassName());
			assertEquals(app.getString(R.string.invite_share_title), sent.getStringExtra(Intent.EXTRA_SUBJECT));
			assertEquals(content + " " + url, sent.getStringExtra(Intent.EXTRA_TEXT));
			assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/logo_new.png"));
		}
		((ViewGroup) invite.findViewById(R.id.invite_line2)).getChildAt(0).performClick();
		assertEquals(app.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		StandIn.install("com.tencent.mobileqq", 1);
		((ViewGroup) invite.findViewById(R.id.invite_line2)).getChildAt(0).performClick();
		assertEquals("com.tencent.mobileqq", shadowOf(app).getNextStartedActivity().getPackage());
	}

	/** Jobs 24 and 25: About shows the version, opens help and rules as pages in TaokeActivity, and checks for updates. */
	@Test
	public void about() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version text is the app_version format filled with "1.0".
		assertEquals(String.format(app.getString(R.string.app_version), "1.0"), ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		String help = config(ServerConfigPrefrence.HELP_URL);
		// The help URL lives under the server's static path.
		assertEquals(server.baseUrl() + "/static/help.html", help);
		// The rules button starts an activity whose taoke_link is the about page.
		about.findViewById(R.id.about_rule).performClick();
		assertEquals(server.baseUrl() + "/static/about.html", shadowOf(about).getNextStartedActivity().getStringExtra("taoke_link"));
		about.findViewById(R.id.about_help).performClick();
		// Builds TaokeActivity from the help intent so the page's title, loaded URL and hidden
		// spinner can be checked.
		TaokeActivity page = Robolectric.buildActivity(TaokeActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.about_help), page.getSupportActionBar().getTitle());
		assertEquals(help, shadowOf((WebView) page.findViewById(R.id.taoke_webview)).getLastLoadedUrl());
		assertEquals(View.GONE, page.findViewById(R.id.taoke_loading).getVisibility());
		// The update check shows one toast at once and another after the main looper idles.
		about.findViewById(R.id.about_update).performClick();
		assertEquals(app.getString(R.string.check_update), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.check_update_latest), ShadowToast.getTextOfLatestToast());
	}

	/** Job 25: an item page hands off to Taobao after the countdown (supported app), at once (older app), or swaps Taobao links for the download page (no app). */
	@Test
	public void taobaoHandOff() {
		// Intent for item 1, linking to the server's taoke path.
		Intent item = new Intent(app, TaokeActivity.class).putExtra("item_id", "1").putExtra("taoke_link", server.baseUrl() + "/taoke?item_id=1");
		TaokeActivity page = Robolectric.buildActivity(TaokeActivity.class, item).setup().get();
		WebView web = (WebView) page.findViewById(R.id.taoke_webview);
		assertEquals(View.GONE, page.findViewById(R.id.taoke_loading).getVisibility());
		assertEquals(item.getStringExtra("taoke_link"), shadowOf(web).getLastLoadedUrl());
		// With no app installed, the page intercepts an item link, loads the download URL instead
		// and starts nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://a.m.taobao.com/i1.htm?ali_trackid=2:click_sb_v1_manual");
		assertEquals(ServerConfigPrefrence.DEFAULT_TAOBAO_DOWNLOAD, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(app).getNextStartedActivity());

		// At version 91 the page finishes during setup and starts the item's app URI at once.
		StandIn.install("com.taobao.taobao", 91);
		page = Robolectric.buildActivity(TaokeActivity.class, item).setup().get();
		assertTrue(page.isFinishing());
		assertEquals("taobao://item.taobao.com/item.htm?id=1", shadowOf(app).getNextStartedActivity().getDataString());

		// At version 92 the page counts down: after 10 s it reads 19 with nothing started, and
		// after 30 s in all it finishes and starts the app URI inside that package.
		StandIn.install("com.taobao.taobao", 92);
		page = Robolectric.buildActivity(TaokeActivity.class, item).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(String.format(app.getString(R.string.loding_seconds_txt), "19"), ((TextView) page.findViewById(R.id.loading_seconds)).getText().toString());
		assertFalse(page.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertTrue(page.isFinishing());
		Intent taobao = shadowOf(app).getNextStartedActivity();
		assertEquals("com.taobao.taobao", taobao.getPackage());
		assertEquals("taobao://item.taobao.com/item.htm?id=1", taobao.getDataString());
	}

	/** Job 26: the help screen shows the help text. */
	@Test
	public void help() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// The text is passed as the failure message, so a miss shows what was drawn.
		String text = ((TextView) help.findViewById(R.id.help_content)).getText().toString();
		assertTrue(text, text.contains("常见问题1") && text.contains("常见问题2"));
	}

	/** Job 27: another app reads a file of the files folder through the provider, with its name, size and type. */
	@Test
	public void fileProvider() throws Exception {
		// Five bytes, so the size column must read 5.
		Files.write(new File(app.getFilesDir(), "shared.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
		ContentResolver resolver = provider();
		// The path after the authority names a file in the files folder.
		Uri uri = Uri.parse("content://com.bravenix.otzhe.provider/shared.txt");
		try (InputStream in = resolver.openInputStream(uri)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Column 0 holds the name and column 1 the size.
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("shared.txt", c.getString(0));
			assertEquals(5, c.getLong(1));
		}
		assertEquals("text/plain", resolver.getType(uri));
	}

	/** Job 27 rule: paths leaving the files folder (parent, a sibling "files2") are refused, and so are writes. */
	@Test
	public void fileProviderRefusals() throws Exception {
		// Two targets outside the files folder: a sibling folder whose name begins with "files",
		// and a file beside the folder. The sibling shows that a refusal cannot rest on the path
		// text starting with the files folder's path.
		File outside = new File(app.getFilesDir().getParentFile(), "files2/secret.txt");
		outside.getParentFile().mkdirs();
		Files.write(outside.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app.getFilesDir().getParentFile(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
		ContentResolver resolver = provider();
		// Escapes straight up, into the sibling, and through a subfolder that climbs back out
		// twice.
		for (String path : new String[] { "../secret.txt", "../files2/secret.txt", "sub/../../secret.txt" }) {
			Uri uri = Uri.parse("content://com.bravenix.otzhe.provider/" + path);
			// Opening must throw FileNotFoundException; fail runs only if it opened.
			try (InputStream in = resolver.openInputStream(uri)) {
				fail(path + " was readable");
			} catch (FileNotFoundException expected) {
			}
			// A query on a refused path still returns a row, with size 0.
			try (Cursor c = resolver.query(uri, null, null, null, null)) {
				c.moveToFirst();
				assertEquals(path, 0, c.getLong(1));
			}
		}
		try {
			resolver.insert(Uri.parse("content://com.bravenix.otzhe.provider/new.txt"), new ContentValues());
			fail("insert was taken");
		} catch (UnsupportedOperationException expected) {
		}
	}

	/**
	 * Registers FileProvider under the authority the test URIs use; must run before the resolver
	 * is asked.
	 */
	private ContentResolver provider() {
		Robolectric.setupContentProvider(FileProvider.class, "com.bravenix.otzhe.provider");
		return app.getContentResolver();
	}

	/** The value of key once the app has read the stand-in's config.xml, as the splash screen lets it. */
	private String config(String key) {
		ServerConfigPrefrence config = ServerConfigPrefrence.getInstance(app);
		// A value starting with the server's base URL shows the app has read settings from the
		// server, not its defaults.
		StandIn.waitUntil("the server settings", () -> config.getStringKey(key).startsWith(server.baseUrl()));
		return config.getStringKey(key);
	}

}
