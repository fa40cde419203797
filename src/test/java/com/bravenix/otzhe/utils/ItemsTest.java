/*
 * Robolectric tests that drive the deal app's item cells end to end against the in-process
 * DealServer: tapping, favouriting, sharing, picture loading and the file cache. Each test builds
 * MainActivity through main(), which waits for the first page and lays out the list, and only then
 * picks a cell with cell(). User actions run through view clicks and the popup helper share(), and
 * outcomes are read from started intents, toasts and the server's request log. The log lives for
 * the whole JVM run, so tests that count requests compare against a count taken before acting.
 */
package com.bravenix.otzhe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.adapter.ItemGridAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.http.AsyncImageDownload;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.standin.DealServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes Bitmap encoding and decoding real, so png() yields valid files and
 * picture() can compare real widths. The qualifiers fix the screen, which fixes
 * Item.getGridItemWidth and so the 320x320 picture suffix the picture tests expect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ItemsTest {
	/**
	 * Used to read the request log and the base URL that picture URLs are built from.
	 */
	private DealServer server;
	private Context app;

	@Before
	public void point() throws Exception {
		// Runs before anything else so that activities built afterwards reach this server.
		server = StandIn.point();
		app = RuntimeEnvironment.getApplication();
		// AsyncImageDownload keeps its memory cache in static fields, which keep their values from
		// test to test. Clearing them makes each test start with no memory cache, so a picture
		// cached by one test cannot make another test pass.
		for (String name : new String[] { "mLruCache", "isLruAllocated" }) {
			Field f = AsyncImageDownload.class.getDeclaredField(name);
			f.setAccessible(true);
			// mLruCache is set to null and isLruAllocated to false, so the two fields stay
			// consistent with each other.
			f.set(null, name.equals("mLruCache") ? null : false);
		}
	}

	/** Job 8: a cell tap opens the item's taoke link in TaokeActivity; requesting that link records the visit. */
	@Test
	public void cellTapOpensTheTaokeLink() throws Exception {
		MainActivity main = main();
		// The left cell of the first row; its tag carries the SingleItem the adapter bound to it.
		View view = cell(main, true);
		ItemListGridAdapter.ItemTag cell = (ItemListGridAdapter.ItemTag) view.getTag();
		view.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TaokeActivity.class.getName(), next.getComponent().getClassName());
		String link = next.getStringExtra("taoke_link");
		assertEquals(cell.tag.taoke_link, link);
		assertEquals(cell.tag.item_id, next.getStringExtra("item_id"));

		// Reading the link reaches the server's /taoke path, which records the visit and answers
		// with a redirect to /item; the stream is closed unread because only the request matters.
		new URL(link).openStream().close();
		// The server files visits under the username or, failing that, the did, so the history is
		// asked for with the did taken from the link itself.
		String visits = StandIn.askServer("/list_browse_items?did=" + Uri.parse(link).getQueryParameter("did"));
		assertTrue(visits, visits.contains("\"item_id\":\"" + cell.tag.item_id + "\""));
	}

	/** Util.startItemUrl without a taoke link: Taobao app by http URL when its version is supported, by taobao:// when older, else the item page. */
	@Test
	public void itemWithoutTaokeLinkFollowsTaobaoVersionRules() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SingleItem item = new SingleItem();
		item.item_id = "7";
		// The text "null" must be handled like a missing link: the item page is opened in
		// TaokeActivity.
		item.taoke_link = "null";
		Item.click(main, item, null);
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(TaokeActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://item.taobao.com/item.htm?id=7", page.getStringExtra("taoke_link"));

		// From here on the link is really null and the outcome depends only on the installed
		// Taobao version.
		item.taoke_link = null;
		// With version 92 the app is opened by its http URL, bound to the Taobao package.
		StandIn.install("com.taobao.taobao", 92);
		Item.click(main, item, null);
		Intent app = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("com.taobao.taobao", app.getPackage());
		assertEquals("http://item.taobao.com/item.htm?id=7", app.getDataString());

		StandIn.install("com.taobao.taobao", 91);
		Item.click(main, item, null);
		assertEquals("taobao://item.taobao.com/item.htm?id=7", shadowOf(main).getNextStartedActivity().getDataString());
	}

	/** Job 9: the heart adds the favourite and shows the server's count; in the favourites list the row flips cancel/revert. */
	@Test
	public void heartAndListRowToggleTheFavourite() throws Exception {
		MainActivity main = main();
		final ItemListGridAdapter.ItemTag cell = (ItemListGridAdapter.ItemTag) cell(main, true).getTag();
		// Read before the tap, because the server's answer to /add_fav_item gives the base count
		// plus one for each user holding the item.
		final int count = cell.tag.fav_count;
		cell.fav.performClick();
		// The favourite request runs off the main thread, so the label is polled until it shows
		// the old count plus one.
		StandIn.waitUntil("the count", () -> cell.fav.getText().toString().equals(String.valueOf(count + 1)));
		assertEquals(cell.tag.item_id, last("/add_fav_item"));
		assertEquals(R.drawable.item_fav, shadowOf(cell.fav.getCompoundDrawables()[0]).getCreatedFromResId());

		// The extras select the list this test expects to show the favourite with a cancel button.
		Intent favourites = new Intent(main, CategoryItemsActivity.class).putExtra("type", 1).putExtra("layout", 1);
		final Activity list = Robolectric.buildActivity(CategoryItemsActivity.class, favourites).setup().get();
		StandIn.waitUntil("the favourites list", () -> list.findViewById(R.id.listitem_fav) != null);
		final TextView row = (TextView) list.findViewById(R.id.listitem_fav);
		assertEquals(list.getString(R.string.listitem_item_cancel_fav), row.getText().toString());
		// The first tap sends /del_fav_item and turns the row's text to revert; the second tap
		// turns it back to cancel.
		row.performClick();
		StandIn.waitUntil("revert", () -> row.getText().toString().equals(list.getString(R.string.listitem_item_revert_fav)));
		assertEquals(cell.tag.item_id, last("/del_fav_item"));
		row.performClick();
		StandIn.waitUntil("cancel", () -> row.getText().toString().equals(list.getString(R.string.listitem_item_cancel_fav)));
	}

	/** Job 10: a long press opens the share popup; WeChat hands on the item's price, title, link and cached picture, an uncached one as text; a missing Weibo gets a toast. */
	@Test
	public void longPressSharesTheItem() {
		MainActivity main = main();
		View cell = cell(main, true);
		SingleItem item = ((ItemListGridAdapter.ItemTag) cell.getTag()).tag;
		int width = Item.getGridItemWidth(main);
		String url = Item.getItemPicUrl(main, item, true);
		// Puts a blank picture of the cell's width into the file cache under the cell's picture
		// URL, with an empty Last-Modified, so the WeChat share finds it and attaches it.
		FileCache.getInstance(app).addToCache(app, url, "", width, width, png(width));
		// WeChat must be installed, or the share shows a toast instead of starting anything.
		StandIn.install("com.tencent.mm", 1);
		Intent sent = share(main, cell, 1001);
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
		assertEquals("只要" + item.price + "元！", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text carries a link built from the item id, not the item's taoke link.
		assertEquals(item.title + " http://item.shop.example/item.htm?id=" + item.item_id, sent.getStringExtra(Intent.EXTRA_TEXT));
		// The attached stream must be a copy of the cached picture in the external cache dir,
		// named as FileCache names the file.
		File picture = new File(main.getExternalCacheDir(), FileCache.getFileNameByUrl(url, width, width));
		assertEquals(picture.getPath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.exists());
		// The right cell's picture was never cached, so the same entry sends plain text with no
		// stream.
		sent = share(main, cell(main, false), 1001);
		assertEquals("text/plain", sent.getType());
		assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// Weibo is not installed, so nothing starts and only the toast is left.
		assertNull(share(main, cell, 1003));
		assertEquals(main.getString(R.string.weibo_not_installed), ShadowToast.getTextOfLatestToast());
	}

	/** Issue 9: sharing to QQ checks QQ, not Weibo: with only QQ the item goes to QQ, with only Weibo a "QQ not installed" toast. */
	@Test
	public void shareToQqChecksTheQqApp() {
		MainActivity main = main();
		View cell = cell(main, true);
		StandIn.install("com.tencent.mobileqq", 1);
		Intent toQq = share(main, cell, 1004);
		assertNotNull("QQ is installed: the item goes to QQ", toQq);
		assertEquals("com.tencent.mobileqq", toQq.getPackage());

		// QQ is removed and Weibo installed, so a check made against the wrong app would let the
		// share go through.
		shadowOf(app.getPackageManager()).removePackage("com.tencent.mobileqq");
		StandIn.install("com.sina.weibo", 1);
		assertNull(share(main, cell, 1004));
		assertEquals(main.getString(R.string.qq_not_installed), ShadowToast.getTextOfLatestToast());
	}

	/** ItemGridAdapter: a reused cell shows its new item even when the old item had no picture URL. */
	@Test
	public void reusedGridCellShowsItsNewItem() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		GridView grid = new GridView(a);
		ItemGridAdapter adapter = new ItemGridAdapter(a, new ArrayList<JSONObject>(List.of(new JSONObject("{\"title\":\"a\"}"),
				new JSONObject("{\"title\":\"b\"}"))), grid);
		// The view made for "a", whose JSON has no pic_url, is passed back as convertView for
		// position 1, as the GridView does when it recycles a cell.
		View cell = adapter.getView(1, adapter.getView(0, null, grid), grid);
		assertEquals("b", ((TextView) cell.findViewById(R.id.grid_item_title)).getText().toString());
	}

	/** Job 11: cell pictures load in the background with the size suffix that covers the cell, into the memory and file caches. */
	@Test
	public void cellPicturesLoadIntoBothCaches() {
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryClass(256);
		// A connected wifi network means pictures are downloaded rather than held back as in
		// no-picture mode.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The log may already hold requests for this path from earlier tests, so the count is
		// compared rather than checked for zero.
		int asked = server.requests("/pic/1.jpg_320x320q50.jpg").size();
		MainActivity main = main();
		final ItemListGridAdapter.ItemTag cell = (ItemListGridAdapter.ItemTag) cell(main, true).getTag();
		assertEquals("1", cell.tag.item_id);
		StandIn.waitUntil("the picture", () -> picture(cell.image));
		assertTrue(server.requests("/pic/1.jpg_320x320q50.jpg").size() > asked);
		// The picture URL is the item's pic_url plus the size suffix the server was asked for.
		final String url = cell.tag.pic_url + "_320x320q50.jpg";
		final int width = Item.getGridItemWidth(main);
		// The memory cache is keyed by the file name FileCache derives from the URL and the cell's
		// size, here width by width.
		assertNotNull(AsyncImageDownload.getLruCache(main).get(FileCache.getFileNameByUrl(url, width, width)));
		// The file cache may be written after the picture is shown, so it is polled.
		StandIn.waitUntil("the file cache", () -> FileCache.getInstance(app).getFromCache(app, url, width, width) != null);
	}

	/** Job 11 in no-picture mode off wifi: a cached picture shows, others a tap-to-load placeholder that loads on a tap. */
	@Test
	public void noPictureModeShowsOnlyCachedPictures() {
		// Turns on no-picture mode; with no wifi network set in the next line, only cached
		// pictures may load.
		UserConfigPrefrence.getInstance(app).setBooleanKey(UserConfigPrefrence.NETWORK_KEY, true);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int width = Item.getGridItemWidth(app);
		// Item 1's picture is cached before MainActivity is built, so the first cell can show it
		// without a download.
		FileCache.getInstance(app).addToCache(app, server.baseUrl() + "/pic/1.jpg_320x320q50.jpg", "", width, width, png(width));
		MainActivity main = main();
		final ItemListGridAdapter.ItemTag cached = (ItemListGridAdapter.ItemTag) cell(main, true).getTag();
		final ItemListGridAdapter.ItemTag other = (ItemListGridAdapter.ItemTag) cell(main, false).getTag();
		assertEquals("1", cached.tag.item_id);
		StandIn.waitUntil("the placeholder", () -> other.image.getDrawable() != null);
		assertEquals(R.drawable.click_plus, shadowOf(other.image.getDrawable()).getCreatedFromResId());
		StandIn.waitUntil("the cached picture", () -> picture(cached.image));
		String path = "/pic/" + other.tag.item_id + ".jpg_320x320q50.jpg";
		int asked = server.requests(path).size();
		// Tapping the placeholder must load the picture even in no-picture mode, which shows as a
		// new request to the server.
		other.image.performClick();
		StandIn.waitUntil("the tapped picture", () -> picture(other.image));
		assertTrue(server.requests(path).size() > asked);
	}

	/** FileCache: files unused for a day are removed with their Last-Modified file; read ones and 0x0 ones stay. */
	@Test
	public void fileCacheExpiresUnusedFiles() {
		FileCache cache = FileCache.getInstance(app);
		String[] urls = { "http://a/old.png", "http://a/read.png", "http://a/static.png" };
		int[] sizes = { 10, 10, 0 };
		for (int i = 0; i < urls.length; i++) {
			cache.addToCache(app, urls[i], "x", sizes[i], sizes[i], png(4));
			// Backdates each file by two days (2 × 86,400,000 ms), past the one-day limit.
			file(urls[i], sizes[i], "").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		}
		// A new FileCache stands for an app restart; the cache from getInstance keeps running
		// alongside it.
		FileCache restarted = new FileCache(app);
		// Reading the second file counts as a use, so it must survive removeFromCache despite its
		// old date.
		assertNotNull(restarted.getFromCache(app, urls[1], 10, 10));
		restarted.removeFromCache();
		assertFalse(file(urls[0], 10, "").exists());
		assertFalse(file(urls[0], 10, "lastModified").exists());
		assertTrue(file(urls[1], 10, "").exists());
		// A file stored with size 0x0 stays even though it was never read.
		assertTrue(file(urls[2], 0, "").exists());
	}

	/** WebUtil: a cached picture is asked for with If-Modified-Since; 304 keeps the cached one, 200 brings and caches the new one. */
	@Test
	public void pictureDownloadAsksIfModifiedSince() throws Exception {
		String url = server.baseUrl() + "/pic/ims.jpg";
		// Asks the server for the picture's Last-Modified value, which is fixed for as long as the
		// server runs.
		URLConnection c = new URL(url).openConnection();
		String lastModified = c.getHeaderField("Last-Modified");
		c.getInputStream().close();
		final FileCache cache = FileCache.getInstance(app);
		// Caches a 4-pixel picture under the server's current date, so the conditional request
		// gets 304 and the cached width of 4 comes back.
		cache.addToCache(app, url, lastModified, 0, 0, png(4));
		assertEquals(4, WebUtil.downloadBitmapFile(app, url, true, 0, 0, false).getWidth());

		// A date the server does not match makes it answer 200 with its own picture, which is 64
		// pixels wide.
		cache.addToCache(app, url, "Thu, 01 Jan 1970 00:00:00 GMT", 0, 0, png(4));
		assertEquals(64, WebUtil.downloadBitmapFile(app, url, true, 0, 0, false).getWidth());
		// The downloaded copy replaces the cached one in the background; the wait ends once the
		// cache holds the server's Last-Modified.
		StandIn.waitUntil("the new copy", () -> {
			FileCache.Value copy = cache.getFromCache(app, url, 0, 0);
			return copy != null && lastModified.equals(copy.getLastModified());
		});
		// With these arguments and nothing cached for the URL, the call returns null without
		// making any request, as the next assertion checks.
		assertNull(WebUtil.downloadBitmapFile(app, server.baseUrl() + "/pic/none.jpg", false, 0, 0, true));
		assertEquals(0, server.requests("/pic/none.jpg").size());
	}

	/**
	 * The list becomes visible once page 1 has loaded. Idling the main looper then runs the
	 * pending layout, so the list has children that cell() can find.
	 */
	private static MainActivity main() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitUntil("page 1", () -> main.findViewById(R.id.index_itemlistview).getVisibility() == View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The left or right cell of the first row of the index list, as the screen shows it. */
	private static View cell(Activity main, boolean left) {
		// Only rows that are laid out are children of the ListView, so this depends on main()
		// having idled the looper.
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.index_itemlistview)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			// The first row is found by its tag's position, not by its child index, since the
			// child order is not assumed to match the adapter order.
			if (tag instanceof ItemListGridAdapter.RowTag && ((ItemListGridAdapter.RowTag) tag).position == 0) {
				return left ? ((ItemListGridAdapter.RowTag) tag).left : ((ItemListGridAdapter.RowTag) tag).right;
			}
		}
		// Reached when the list has not laid out its first row.
		throw new AssertionError("no first row");
	}

	/** Long-presses the cell, taps the popup's share entry and returns what it started (null when nothing). */
	private static Intent share(Activity main, View cell, int entry) {
		// The long press shows the popup; the latest popup window known to Robolectric is taken as
		// the share popup.
		cell.performLongClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(entry).performClick();
		assertFalse(popup.isShowing());
		// getNextStartedActivity removes the intent it returns, so each share is checked against
		// only what it started, and null means nothing started.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Whether the view shows an item picture (cut to the cell's width), not a placeholder. */
	private static boolean picture(ImageView image) {
		Drawable shown = image.getDrawable();
		// A placeholder fails the check because it is not a BitmapDrawable as wide as a grid cell.
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == Item.getGridItemWidth(image.getContext());
	}


	/**
	 * The item_id of the newest logged request to the path; it throws when the path was never
	 * requested.
	 */
	private String last(String path) {
		return server.requests(path).get(server.requests(path).size() - 1).get("item_id");
	}

	/**
	 * The file FileCache keeps in the app's files dir for this URL and square size; the suffix
	 * "lastModified" names its companion file.
	 */
	private File file(String url, int size, String suffix) {
		return new File(app.getFilesDir(), FileCache.getFileNameByUrl(url, size, size) + suffix);
	}

	/**
	 * A blank size×size ARGB_8888 bitmap encoded as a PNG, used wherever the cache needs picture
	 * bytes.
	 */
	private static byte[] png(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
