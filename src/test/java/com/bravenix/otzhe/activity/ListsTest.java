/*
 * Robolectric tests that drive the category screen, the item list screen and the saved-item lists
 * against the DealServer from StandIn.point(), checking both what is drawn and which query
 * parameters each list request carried. Most tests go through open, which records how many
 * requests a list path already has, builds CategoryItemsActivity and waits in load for a new
 * request and matching screen text. load then moves that count forward and keeps the newest
 * request's parameters in asked. Because path, before, asked and opened are shared fields, every
 * load or submit refers to the list most recently opened. screen flattens the visible text into
 * one string that the assertions search.
 */
package com.bravenix.otzhe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravenix.applib.UserManager;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.CategoryUtils;
import com.bravenix.otzhe.utils.SearchUtils;
import com.bravenix.standin.DealServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class ListsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Server whose recorded requests are read per path, each request as a map of its query
	 * parameters.
	 */
	private DealServer server;
	private Activity host;
	/**
	 * List path that load watches for new requests; open sets it.
	 */
	private String path;
	/**
	 * Number of requests to path already consumed; load waits for the count to exceed it and then
	 * raises it to the new size.
	 */
	private int before;
	/**
	 * Parameters of the request that load returned last.
	 */
	private Map<String, String> asked;
	/**
	 * Controller of the latest CategoryItemsActivity, kept so filterQuery can recreate it and then
	 * reach the new instance through get().
	 */
	private ActivityController<CategoryItemsActivity> opened;

	@Before
	public void setUp() {
		server = StandIn.point();
		// Points the suggestion domain and path at the server, so typing in a search box sends
		// /sug requests that the tests can read back.
		app.getSharedPreferences("config", 0).edit().putString("suggestDomain", server.baseUrl()).putString("suggestUrl", "/sug").commit();
		// Plain activity used only as a launcher; its shadow records the intents that via and
		// SearchUtils start from it.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Job 16: the parent list, the chosen parent's child grid, a child's items, suggestions in the search box. */
	@Test
	public void categoryScreen() {
		CategoryActivity a = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		// The three parents must appear side by side in this order, since screen joins adjacent
		// texts with '|'.
		assertTrue(screen(a).contains("女装|鞋包|配饰|"));
		// Before any tap, the first parent's children are shown and the second parent's are not.
		assertTrue(screen(a).contains("连衣裙") && !screen(a).contains("凉鞋"));
		// Choosing parent 1 swaps the child grid for that parent's children.
		tap(a.findViewById(R.id.category_parent), 1);
		assertTrue(screen(a).contains("凉鞋") && !screen(a).contains("连衣裙"));
		// Tapping child 1 starts the items screen with the child's word and its parent's name as
		// extras.
		tap(a.findViewById(R.id.hot_gridview), 1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CategoryItemsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("凉鞋", next.getStringExtra("word"));
		assertEquals("鞋包", next.getStringExtra("categoryName"));
		((TextView) a.findViewById(R.id.search_edit)).setText("凉拖");
		// Waiting covers the asynchronous suggestion request sent for the typed text.
		StandIn.waitUntil("suggestions", () -> screen(a.findViewById(R.id.suggest_listview)).contains("家居防滑凉拖|"));
		// The newest /sug request must carry the typed text as q.
		assertEquals("凉拖", server.requests("/sug").get(server.requests("/sug").size() - 1).get("q"));
	}

	/** Job 17: a category's list with price sort up and down, the filter drawer, the no-data view and the drop-down. */
	@Test
	public void itemListScreen() {
		// via goes through SearchUtils, so the intent carries the same extras the app itself would
		// put on it.
		CategoryItemsActivity a = open(via(CategoryUtils.getCategoryById("all_nv")), "/list_items", "雪纺印花连衣裙");
		TabHost tabs = (TabHost) a.findViewById(R.id.items_tabhost);
		// Tab 1 sorts by price: the first click asks sortby=price with order=false and the two
		// items must appear in this order; the second click on the same tab flips order to true
		// and the order reverses.
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		Map<String, String> q = load(a, first("薄款连裤丝袜", "雪纺印花连衣裙"));
		assertEquals("女装 price false", q.get("categoryName") + " " + q.get("sortby") + " " + q.get("order"));
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals("true", load(a, first("雪纺印花连衣裙", "薄款连裤丝袜")).get("order"));
		// The right action opens the filter drawer.
		a.findViewById(R.id.actionbar_right).performClick();
		View decor = a.getWindow().getDecorView();
		// Draws the window and then lets the main looper run 20 ms, 30 times (600 ms in all), so
		// the drawer's opening gets frames and time to finish before its visibility is checked.
		Canvas c = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			decor.draw(c);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(((android.support.v4.widget.DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerVisible(a.findViewById(R.id.filter_view)));
		// The chosen platform button sends platform=tmall in the next request, together with the
		// price range.
		a.findViewById(R.id.rbt_tmall).performClick();
		// Bounds 10 and 30 come back as "10.0,30.0": each bound is parsed as a number and both
		// share one comma-joined parameter.
		q = submit(a, "10", "30", "高腰A字半身裙", "雪纺印花连衣裙");
		assertEquals("10.0,30.0 tmall 女装", q.get("price") + " " + q.get("platform") + " " + q.get("categoryName"));
		assertFalse(screen(a).contains("纯棉宽松T恤"));
		// A range with only a max of 5 yields no items; load waits for the no-data text and for
		// the earlier item to be gone, and then the list content must be hidden.
		submit(a, "", "5", "暂无宝贝", "高腰A字半身裙");
		assertFalse(a.findViewById(R.id.category_itemlistview_content).isShown());
		// The category action shows a category list, and tapping its row 0 starts a list with tag
		// "10".
		a.findViewById(R.id.action_category).performClick();
		assertTrue(a.findViewById(R.id.category_listview).isShown());
		tap(a.findViewById(R.id.category_list), 0);
		assertEquals("10", shadowOf(a).getNextStartedActivity().getStringExtra("tag"));
	}

	/** Job 17: favourites and reminders with their on/off-sale tabs, the visit record with its visit-time tip. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void myLists() throws Exception {
		// Each seeded record carries this device id, so the lists opened later for the same device
		// contain them.
		String did = UserManager.getInstance(app).getDeviceid();
		// Seeds two favourites, two reminders and six visits through the server's add and taoke
		// paths before any list opens.
		for (String q : ("add_fav_item?item_id=1 add_fav_item?item_id=31 add_remind_item?item_id=1 add_remind_item?item_id=27"
				+ " taoke?item_id=1 taoke?item_id=3 taoke?item_id=4 taoke?item_id=5 taoke?item_id=6 taoke?item_id=2").split(" ")) {
			StandIn.askServer("/" + q + "&did=" + did);
		}
		// type 1 with layout 1 opens the favourites; the first tab asks with expire=false and must
		// not show the item that the second tab shows.
		CategoryItemsActivity a = open(list(1, 1), "/list_fav_items", "雪纺印花连衣裙");
		assertTrue("false".equals(asked.get("expire")) && !screen(a).contains("复古手提包"));
		((TabHost) a.findViewById(R.id.items_tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// The second tab asks with expire=true and shows that item, along with the list title and
		// an ended label.
		assertEquals("true", load(a, shows("复古手提包", "雪纺印花连衣裙")).get("expire"));
		assertTrue(screen(a).contains("我的收藏|") && screen(a).contains("已结束|"));
		// type 4 opens the reminders; their second tab sends is_running=false.
		a = open(list(4, 1), "/list_remind_items", "雪纺印花连衣裙");
		assertFalse(screen(a).contains("真丝印花长裙"));
		((TabHost) a.findViewById(R.id.items_tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals("false", load(a, shows("真丝印花长裙", "雪纺印花连衣裙")).get("is_running"));
		// type 2 with bar_no 1 opens the visit record.
		a = open(list(2, 0).putExtra("bar_no", 1), "/list_browse_items", "薄款连裤丝袜");
		View items = ((PullToRefreshListView) a.findViewById(R.id.category_itemlistview)).getRefreshableView();
		// A drag from y 400 to y 100 over 50 ms scrolls the list; idling the looper lets the
		// scroll handling run before the tip is read.
		items.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
		items.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// While scrolled, the tip shows the visit-time text and takes the place of the tab bar.
		assertEquals("今天浏览", ((TextView) a.findViewById(R.id.category_items_browse_tip)).getText().toString());
		assertTrue(a.findViewById(R.id.category_items_browse_tip).isShown() && !a.findViewById(R.id.items_tabhost).isShown());
	}

	/** Query building from the intent: the 9.9 tag, a tag without tabs, a banner filter, the two fixed-query categories. */
	@Test
	public void queryFromIntent() throws Exception {
		// Category "10" with bar_no 7 must send tag=9.9, show its title and the tabs, and leave
		// out an item of another list.
		CategoryItemsActivity a = open(via(CategoryUtils.getCategoryById("10")).putExtra("bar_no", 7), "/list_items", "纯棉宽松T恤");
		assertEquals("9.9", asked.get("tag"));
		assertTrue(screen(a).contains("9.9包邮|") && a.findViewById(R.id.items_tabhost).isShown() && !screen(a).contains("雪纺印花连衣裙"));
		// A tag category without tabs sends its id as the tag.
		a = open(via(CategoryUtils.getCategoryById("baokuan")), "/list_items", "雪纺印花连衣裙");
		assertEquals("baokuan", asked.get("tag"));
		assertTrue(!a.findViewById(R.id.items_tabhost).isShown() && !screen(a).contains("高腰A字半身裙"));
		// The banner's fields become query parameters: its price ",10" goes through unchanged as
		// an open lower bound, and its title becomes the screen title.
		SearchUtils.showBanner(host, new JSONObject("{\"categoryName\":\"女装\",\"price\":\",10\",\"discount\":\"3\",\"title\":\"女装10元以下\"}"));
		a = open(shadowOf(host).getNextStartedActivity(), "/list_items", "薄款连裤丝袜");
		assertEquals("女装 ,10 3", asked.get("categoryName") + " " + asked.get("price") + " " + asked.get("discount"));
		assertTrue(screen(a).contains("女装10元以下|") && !screen(a).contains("高腰A字半身裙"));
		// This numeric id sends a parent name and a word instead of its id; categoryId reads as
		// "null" because the request lacks that key and string concatenation prints null.
		open(via(CategoryUtils.getCategoryById("50011988")), "/list_items", "男士控油洁面乳");
		assertEquals("美妆 男士 null", asked.get("categoryName") + " " + asked.get("word") + " " + asked.get("categoryId"));
		// This category's request carries a parent category name.
		open(via(CategoryUtils.getCategoryById("belt")), "/list_items", "男士真皮腰带");
		assertEquals("配饰", asked.get("categoryName"));
	}

	/** The filter drawer's query: the 9.9 and 20 caps, open-ended and reversed price ranges kept on recreation, a lone "." as no bound, the category filter and its recycled cells. */
	@Test
	public void filterQuery() {
		CategoryItemsActivity a = open(via(CategoryUtils.getCategoryById("10")), "/list_items", "纯棉宽松T恤");
		// Max 20 on category "10" is refused: submit gets null for shown and returns without
		// waiting, and the toast plus the unchanged request count prove nothing was sent.
		submit(a, "", "20", null, null);
		assertEquals(app.getString(R.string.alert_10_filter), ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.requests(path).size());
		// Only a min of 7 gives "7.0," with an empty upper bound.
		assertEquals("7.0,", submit(a, "7", "", "纯棉宽松T恤", "手机数据线").get("price"));
		// A lone "." counts as no bound, so only the max is sent.
		assertEquals(",9.0", submit(a, ".", "9", "手机数据线", "纯棉宽松T恤").get("price"));
		// The reversed range 9 to 6 is sent in order as "6.0,9.0", and the min field is rewritten
		// to 6.0.
		assertEquals("6.0,9.0", submit(a, "9", "6", "薄款连裤丝袜", "创意钥匙扣挂件").get("price"));
		assertEquals("6.0", ((TextView) a.findViewById(R.id.edit_min_price)).getText().toString());
		// Points list requests at an address that does not answer, so the recreated activity's
		// first load fails and shows the retry view.
		app.getSharedPreferences("config", 0).edit().putString("serverDomain", "http://127.0.0.1:1").commit();
		// recreate keeps the same controller, so opened.get() afterwards returns b, the new
		// instance.
		CategoryItemsActivity b = opened.recreate().get();
		StandIn.waitUntil("the retry view", () -> b.findViewById(R.id.items_load_failure).isShown());
		// Restores the server domain before retry; the retried request must still carry the range
		// set before recreation.
		app.getSharedPreferences("config", 0).edit().putString("serverDomain", server.baseUrl()).commit();
		b.findViewById(R.id.items_progress).performClick();
		assertEquals("6.0,9.0", load(opened.get(), shows("薄款连裤丝袜", "创意钥匙扣挂件")).get("price"));
		a = opened.get();
		// Emptying both fields drops price from the request, so the map gives null for it.
		assertNull(submit(a, "", "", "创意钥匙扣挂件", null).get("price"));
		// Tapping the first category cell once adds its name as categoryName; tapping it again
		// removes it.
		tap(a.findViewById(R.id.category_filter), 0);
		assertEquals("女装", load(a, shows("纯棉宽松T恤", "创意钥匙扣挂件")).get("categoryName"));
		tap(a.findViewById(R.id.category_filter), 0);
		assertNull(load(a, shows("创意钥匙扣挂件", null)).get("categoryName"));
		// Asks the adapter for position 1 while passing child 0 as the view to reuse; the returned
		// cell must show and tag position 1's category, not the one it was built for.
		AbsListView grid = (AbsListView) a.findViewById(R.id.category_filter);
		View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals("鞋包 鞋包", ((TextView) cell.findViewById(R.id.tv_category_name)).getText() + " " + ((CategoryGridAdapter.Item) cell.getTag()).getName());
		// Category "20" refuses a min of 25 with its own toast.
		a = open(via(CategoryUtils.getCategoryById("20")), "/list_items", "高腰A字半身裙");
		submit(a, "25", "", null, null);
		assertEquals(app.getString(R.string.alert_20_filter), ShadowToast.getTextOfLatestToast());
	}

	/** CategoryUtils' lookups: top level, quick search and its child groups, channels, ids and pictures. */
	@Test
	public void categoryLookups() {
		// Top-level children of "0", in order.
		assertEquals("10,20,baokuan,ending,nv,shoe_bag,jewelry,beauty,house,mother,man,c3c,car,food,other",
				ids(CategoryUtils.get_children_cats("0")));
		// Quick search is the top level without the two tags baokuan and ending.
		ArrayList<CategoryGridAdapter.Item> quick = CategoryUtils.get_quick_search();
		assertEquals("10,20,nv,shoe_bag,jewelry,beauty,house,mother,man,c3c,car,food,other", ids(quick));
		// Size of each quick entry's child group, in the same order; the first two and the last
		// have none.
		assertEquals("[0, 0, 15, 13, 11, 12, 7, 7, 9, 5, 4, 6, 0]", CategoryUtils.getChildGroup(quick).stream()
				.map(List::size).collect(Collectors.toList()).toString());
		// A parent's first child is its "all" entry.
		assertEquals("all_shoe", CategoryUtils.get_children_cats("shoe_bag").get(0).getId());
		// Index categories are the four tags at the front of the top level.
		assertEquals("10,20,baokuan,ending", ids(CategoryUtils.getIndexCats()));
		assertNull(CategoryUtils.getCategoryById("more"));
		assertEquals("鞋包", CategoryUtils.getItemByCid("shoe_bag").getName());
		// The four tag ids map to their own drawables in this order; every other id, known or not,
		// gets category_demo.
		int[] pics = { R.drawable.cl_hot, R.drawable.cl_end, R.drawable.cl_10max, R.drawable.cl_20max };
		String[] cids = { "baokuan", "ending", "10", "20", "nv", "sandal", "more" };
		for (int i = 0; i < cids.length; i++) {
			assertEquals(cids[i], i < 4 ? pics[i] : R.drawable.category_demo, CategoryUtils.getResourceId(cids[i], app));
		}
	}

	/**
	 * Starts a search for cat from host through SearchUtils and returns the intent it recorded.
	 */
	private Intent via(Category cat) {
		SearchUtils.startSearchActivity(host, cat);
		return shadowOf(host).getNextStartedActivity();
	}

	/**
	 * Builds a list intent directly, with type and layout as int extras, for lists that
	 * SearchUtils does not open.
	 */
	private Intent list(int type, int layout) {
		return new Intent(app, CategoryItemsActivity.class).putExtra("type", type).putExtra("layout", layout);
	}

	/**
	 * path and before must be set before setup, so the activity's first request counts as new; the
	 * shown text must then be on screen.
	 */
	private CategoryItemsActivity open(Intent intent, String listPath, String shown) {
		path = listPath;
		before = server.requests(path).size();
		opened = Robolectric.buildActivity(CategoryItemsActivity.class, intent).setup();
		CategoryItemsActivity a = opened.get();
		load(a, s -> s.contains(shown));
		return a;
	}

	/** Waits for a new request to the list's path and the screen's texts to pass the check; gives that request. */
	private Map<String, String> load(Activity a, Predicate<String> shows) {
		// Both conditions are needed: the count alone can pass before the screen updates, and the
		// text alone can match an earlier load.
		StandIn.waitUntil("the list", () -> server.requests(path).size() > before && shows.test(screen(a)));
		List<Map<String, String>> r = server.requests(path);
		// Raising before to the current size makes the next load wait for one more request.
		before = r.size();
		// Stores the newest request in asked as well as returning it.
		return asked = r.get(before - 1);
	}

	/**
	 * Fills both price fields and submits; with shown null it returns null without waiting, for
	 * submits that should be refused.
	 */
	private Map<String, String> submit(Activity a, String min, String max, String shown, String hidden) {
		((TextView) a.findViewById(R.id.edit_min_price)).setText(min);
		((TextView) a.findViewById(R.id.edit_max_price)).setText(max);
		a.findViewById(R.id.btn_submit).performClick();
		return shown == null ? null : load(a, shows(shown, hidden));
	}

	/**
	 * A null hidden checks only that shown is present.
	 */
	private static Predicate<String> shows(String shown, String hidden) {
		return s -> s.contains(shown) && (hidden == null || !s.contains(hidden));
	}

	/**
	 * Both texts must be present with x first; "a|b|" passes first("a", "b") and fails first("b",
	 * "a"), which is how sort order is checked.
	 */
	private static Predicate<String> first(String x, String y) {
		return s -> s.contains(y) && s.contains(x) && s.indexOf(x) < s.indexOf(y);
	}

	/**
	 * Idles first so pending layout gives the list its children, turns the adapter position into a
	 * child index by subtracting the first visible position, and idles after so work posted by the
	 * click runs before assertions.
	 */
	private static void tap(View view, int pos) {
		AbsListView list = (AbsListView) view;
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Items with ids 10 and 20 give "10,20".
	 */
	private static String ids(List<CategoryGridAdapter.Item> items) {
		return items.stream().map(CategoryGridAdapter.Item::getId).collect(Collectors.joining(","));
	}

	static String screen(Activity a) {
		return screen(a.getWindow().getDecorView());
	}

	/**
	 * Walks depth first, children in index order; a hidden view adds nothing and hides its whole
	 * subtree, and each shown TextView, EditText and Button included, adds its text and '|'. A
	 * shown layout holding a shown "a" and a hidden "b" yields "a|".
	 */
	static String screen(View v) {
		StringBuilder s = new StringBuilder();
		if (v.isShown() && v instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
				s.append(screen(((ViewGroup) v).getChildAt(c)));
			}
		} else if (v.isShown() && v instanceof TextView) {
			s.append(((TextView) v).getText()).append('|');
		}
		return s.toString();
	}
}
