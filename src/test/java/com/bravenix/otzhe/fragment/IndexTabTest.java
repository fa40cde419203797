/*
 * Robolectric tests of MainActivity's index tab against the DealServer from StandIn.point(): the
 * banner pager, the channel row, and the paged item grid with pull-to-refresh and retry, plus
 * ItemLoader's own paging and locking. The qualifier fixes a 360x640dp xhdpi screen, so laid-out
 * views have real sizes for swipes and page offsets. Tests get the activity through main(), which
 * waits for banners and page 1. They then drive views with clicks, synthetic touch events or pager
 * positions, and read the results from started intents, adapter counts and the requests the server
 * recorded. Server answers arrive off the main thread, so the checks go through StandIn.waitUntil
 * polls.
 */
package com.bravenix.otzhe.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.adapter.GalleryAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.standin.DealServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class IndexTabTest {
	/**
	 * Used to build expected links, and to point SERVER_DOMAIN back at the working server after a
	 * forced failure.
	 */
	private String base;

	@Before
	public void point() {
		base = StandIn.point().baseUrl();
	}

	/** Job 5: /banners fills the pager and its dots; a tap on each kind of banner link does its action. */
	@Test
	public void bannersFillThePagerAndOpenTheirLinks() {
		MainActivity main = main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.gallery_item);
		// getSize gives the number of banners, five, with one dot each. tapBanner shows pages at
		// size * 100000 + k, so pager positions run far past this count.
		assertEquals(5, ((GalleryAdapter) pager.getAdapter()).getSize());
		assertEquals(5, ((ViewGroup) main.findViewById(R.id.iv_image)).getChildCount());

		// A category_ link followed by JSON yields its keys as extras. A category_ link with a
		// plain value yields it as tag. An http link opens TaokeActivity with the link as
		// taoke_link.
		Intent filter = tapBanner(main, pager, "category_{\"categoryName");
		assertEquals(CategoryItemsActivity.class.getName(), filter.getComponent().getClassName());
		assertEquals("女装", filter.getStringExtra("categoryName"));
		assertEquals(",50", filter.getStringExtra("price"));
		assertEquals("女装50元以下", filter.getStringExtra("title"));
		assertEquals("10", tapBanner(main, pager, "category_10").getStringExtra("tag"));
		Intent page = tapBanner(main, pager, "http");
		assertEquals(TaokeActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(base + "/static/help.html", page.getStringExtra("taoke_link"));
		// A tab_ link starts nothing and switches MainActivity to that tab instead.
		assertNull(tapBanner(main, pager, "tab_2"));
		assertEquals(2, ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	/** Job 6: the four channels of the index row open CategoryItemsActivity with their tag. */
	@Test
	public void channelsOpenTheirItemLists() {
		MainActivity main = main();
		ViewGroup row = (ViewGroup) main.findViewById(R.id.index_category_line1);
		// Label and tag pairs in row order. The row must hold exactly these four views.
		String[][] channels = { { "9.9包邮", "10" }, { "20封顶", "20" }, { "爆款", "baokuan" }, { "限时特卖", "ending" } };
		assertEquals(channels.length, row.getChildCount());
		for (int i = 0; i < channels.length; i++) {
			assertEquals(channels[i][0], ((TextView) row.getChildAt(i)).getText().toString());
			// Each click is checked right away, because getNextStartedActivity hands out started
			// intents one at a time, in order.
			row.getChildAt(i).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(CategoryItemsActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(channels[i][1], next.getStringExtra("tag"));
		}
	}

	/** Job 7: page 1 in two-column rows, the next page when scrolled to the end, pull to refresh reloads page 1. */
	@Test
	public void itemListPagesAndRefreshes() throws Exception {
		MainActivity main = main();
		final PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.index_itemlistview);
		final ListView list = pull.getRefreshableView();
		final ItemListGridAdapter grid = grid(main);
		// The progress view is GONE once page 1 is shown.
		assertEquals(View.GONE, main.findViewById(R.id.index_progress).getVisibility());
		// The adapter counts two-column rows, so 5 rows hold the 10 items of a page, the page size
		// ItemLoader also gets from this server.
		assertEquals(5, grid.getCount());
		// Items fill a row left then right, so item index 1 of page 1 is expected in the right
		// cell of row 0.
		JSONObject first = new JSONObject(StandIn.askServer("/list_items?pageno=1")).getJSONArray("result").getJSONObject(1);
		assertEquals(first.getString("title"), ((TextView) row(list, 0).right.findViewById(R.id.listgrid_item_title)).getText());

		// An upward swipe scrolls the list to its end, which loads page 2 and takes the grid from
		// 5 to 10 rows.
		swipe(pull, true);
		StandIn.waitUntil("page 2", () -> grid.getCount() == 10);
		// The latest /list_items request asked for pageno 2.
		assertEquals("2", last("/list_items").get("pageno"));

		// Back at the top, a downward drag pulls to refresh. Page 1 is asked for again and the
		// grid falls back to 5 rows, so a refresh replaces the rows and does not append to them.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		swipe(pull, false);
		StandIn.waitUntil("the refresh", () -> !pull.isRefreshing());
		assertEquals("1", last("/list_items").get("pageno"));
		assertEquals(5, grid.getCount());
	}

	/** Job 7 on failure: the progress gives way to the retry view and a toast; a tap there loads page 1. */
	@Test
	public void itemListRetriesAfterFailure() {
		String dead = "http://127.0.0.1:1";
		// With version 1 stored, a config of the same version changes nothing, so both addresses
		// stay dead and the first load of page 1 fails.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
				.putFloat(ServerConfigPrefrence.VERSION_NUMBER, 1).putString(ServerConfigPrefrence.SERVER_IP, dead)
				.putString(ServerConfigPrefrence.SERVER_DOMAIN, dead).commit();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once the retry view shows, the progress icon and the list are both GONE and the
		// network_error toast has been shown.
		StandIn.waitUntil("the retry view", () -> main.findViewById(R.id.index_load_failure).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.index_progress_icon).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.index_itemlistview).getVisibility());
		assertEquals(main.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		// Only SERVER_DOMAIN is pointed back at the working server before the tap on the
		// index_progress container. A successful retry therefore shows that the list load uses the
		// domain.
		ServerConfigPrefrence.getInstance(main).setStringKey(ServerConfigPrefrence.SERVER_DOMAIN, base);
		main.findViewById(R.id.index_progress).performClick();
		StandIn.waitUntil("page 1", () -> main.findViewById(R.id.index_itemlistview).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.index_progress).getVisibility());
		assertEquals(5, grid(main).getCount());
	}

	/** ItemLoader: one request at a time (-3 while one is pending, the lock freed after a fault too); an empty page keeps the page number; a scroll listener without a handler asks on idle. */
	@Test
	public void itemLoaderLocksAndPages() {
		final List<String> got = new ArrayList<String>();
		// Records each callback in call order, as pageno:count or fault code.
		ItemLoader.ItemResult record = new ItemLoader.ItemResult() {
			@Override
			public void result(ArrayList<JSONObject> items, int pageno, Object ctx, boolean refreshBtn, Map<String, String> extra) {
				got.add(pageno + ":" + items.size());
			}

			@Override
			public void fault(int code, Object ctx, boolean refreshBtn) {
				got.add("fault " + code);
			}
		};
		Context app = RuntimeEnvironment.getApplication();
		// getItems(1) starts a request. nextItems, called while that request is pending, is
		// refused at once with fault -3, before any reply arrives.
		ItemLoader loader = new ItemLoader(app, "/list_items", new JSONObject(), record);
		loader.getItems(1);
		loader.nextItems();
		assertEquals("[fault -3]", got.toString());
		// Each round waits for one more callback and then asks for the next page. Pages 1 to 3
		// bring 10, 10 and 6 items, then 4:0 comes twice: an empty page leaves the page number at
		// 4.
		for (int n = 2; n <= 6; n++) {
			final int size = n;
			StandIn.waitUntil("answer " + n, () -> got.size() == size);
			if (n < 6) {
				loader.nextItems();
			}
		}
		// An empty ListView is given to onScrollStateChanged with SCROLL_STATE_IDLE. The loader is
		// asked again and answers 4:0, the seventh entry.
		ListView end = new ListView(app);
		end.setAdapter(new ArrayAdapter<String>(app, 0));
		new AutoScrollLoader(loader).onScrollStateChanged(end, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StandIn.waitUntil("the page asked on idle", () -> got.size() == 7);
		assertEquals("[fault -3, 1:10, 2:10, 3:6, 4:0, 4:0, 4:0]", got.toString());

		got.clear();
		// A path the server does not serve faults with -2. A second getItems also reaches the
		// server and faults with -2, not -3, so a fault frees the lock.
		ItemLoader broken = new ItemLoader(app, "/no_such_list", new JSONObject(), record);
		broken.getItems(1);
		StandIn.waitUntil("the fault", () -> got.size() == 1);
		broken.getItems(1);
		StandIn.waitUntil("the second fault", () -> got.size() == 2);
		assertEquals("[fault -2, fault -2]", got.toString());
	}

	/** A finger drawn up (or down) most of the view, and the fling that follows. */
	private static void swipe(View view, boolean up) {
		// The finger moves 20 steps of 4% of the height, 20 ms apart: from 90% to 10% going up, or
		// from 10% to 90% going down. The last event is ACTION_UP at the end point. Two seconds of
		// looper time then let the fling and the scroll callbacks run.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, from = view.getHeight() * (up ? 0.9f : 0.1f), step = view.getHeight() * (up ? -0.04f : 0.04f);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i < 20 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, from + i * step, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Both conditions must hold: the list is visible and the banner pager has pages, since banners
	 * and page 1 come from separate requests.
	 */
	private MainActivity main() {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandIn.waitUntil("banners and page 1", () -> main.findViewById(R.id.index_itemlistview).getVisibility() == View.VISIBLE
				&& ((ViewPager) main.findViewById(R.id.gallery_item)).getAdapter().getCount() > 0);
		return main;
	}

	/** The list's view of grid row n, as the screen shows it. */
	private static ItemListGridAdapter.RowTag row(ListView list, int n) {
		// Rows are matched by the position in their RowTag, not by child index. The list wraps its
		// adapter in HeaderViewListAdapter, so the two can differ.
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof ItemListGridAdapter.RowTag && ((ItemListGridAdapter.RowTag) tag).position == n) {
				return (ItemListGridAdapter.RowTag) tag;
			}
		}
		throw new AssertionError("no row " + n);
	}

	/**
	 * Unwraps the HeaderViewListAdapter to reach ItemListGridAdapter, whose getCount the tests
	 * treat as a number of rows.
	 */
	private static ItemListGridAdapter grid(Activity main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.index_itemlistview)).getRefreshableView();
		return (ItemListGridAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Returns the parameters of the latest request the shared server recorded for path. If there
	 * are none, get(-1) throws.
	 */
	private static Map<String, String> last(String path) {
		List<Map<String, String>> all = DealServer.shared().requests(path);
		return all.get(all.size() - 1);
	}

	/** Shows the banner whose link starts with prefix, taps it and returns the activity it started. */
	private static Intent tapBanner(Activity main, ViewPager pager, String prefix) {
		// Tries each banner k in turn at position size * 100000 + k; for example, k = 2 of 5
		// banners is shown at 500002.
		int size = ((GalleryAdapter) pager.getAdapter()).getSize();
		for (int k = 0; k < size; k++) {
			pager.setCurrentItem(size * 100000 + k, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) page.getTag();
				// The page on screen is the one whose left edge equals scrollX. Its ViewHolder's
				// tag JSON carries banner_link.
				if (page.getLeft() == pager.getScrollX() && holder.tag.optString("banner_link").startsWith(prefix)) {
					page.performClick();
					shadowOf(Looper.getMainLooper()).idle();
					return shadowOf(main).getNextStartedActivity();
				}
			}
		}
		// Reached only when no banner link starts with prefix.
		throw new AssertionError("no banner " + prefix);
	}
}
