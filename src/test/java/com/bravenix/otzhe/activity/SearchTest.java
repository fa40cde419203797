/*
 * Robolectric tests for the search screen, the extras SearchUtils puts on list intents, and the
 * search box in both SearchViewActivity and CategoryItemsActivity. setUp points suggestions at the
 * server's /sug path, so typed text yields suggestion lists the tests wait for. Screen text comes
 * from ListsTest.screen and intents from activity shadows; extras turns an intent's extras into a
 * sorted string so a whole set is compared at once.
 */
package com.bravenix.otzhe.activity;

import static com.bravenix.otzhe.activity.ListsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.StandIn;
import com.bravenix.otzhe.utils.CategoryUtils;
import com.bravenix.otzhe.utils.SearchUtils;
import com.bravenix.standin.DealServer;

import java.util.TreeMap;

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
@Config(qualifiers = "w360dp-h2400dp")
public class SearchTest {
	private DealServer server;

	@Before
	public void setUp() {
		server = StandIn.point();
		// Sends suggestion requests to the server's /sug path.
		RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().putString("suggestDomain", server.baseUrl())
				.putString("suggestUrl", "/sug").commit();
	}

	/** Job 18: empty word warned, suggestions as you type, a submitted word searched and kept; history tapped, then cleared. */
	@Test
	public void searchScreen() {
		SearchViewActivity a = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
		// History loads asynchronously; the empty view appears once it comes back with nothing.
		StandIn.waitUntil("an empty history", () -> a.findViewById(R.id.history_null).isShown());
		EditText box = (EditText) a.findViewById(R.id.search_edit);
		// Searching with an empty box warns and starts nothing.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(a.getString(R.string.query_word_warning), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		box.setText("雪纺");
		// Suggestions must appear in the server's order.
		StandIn.waitUntil("suggestions", () -> screen(a.findViewById(R.id.suggest_listview)).contains("雪纺印花连衣裙 夏季新款|雪纺蕾丝|"));
		// Tapping suggestion 1 starts a list for that suggestion's word.
		tap(a.findViewById(R.id.suggest_list), 1);
		assertEquals("雪纺蕾丝", shadowOf(a).getNextStartedActivity().getStringExtra("word"));
		// With text in the box, the right button starts the word search.
		a.findViewById(R.id.actionbar_right).performClick();
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals("{layout=0, type=3, word=雪纺}", extras(search));
		// Opening the list records the word, so a new search screen shows it as the only history
		// entry.
		CategoryItemsActivity list = Robolectric.buildActivity(CategoryItemsActivity.class, search).setup().get();
		StandIn.waitUntil("the word's items", () -> screen(list).contains("蕾丝拼接雪纺衫"));
		SearchViewActivity b = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
		StandIn.waitUntil("the history", () -> screen(b.findViewById(R.id.history_list)).equals("雪纺|"));
		tap(b.findViewById(R.id.history_list), 0);
		assertEquals("雪纺", shadowOf(b).getNextStartedActivity().getStringExtra("word"));
		// Counts clear requests first, so exactly one new one is expected.
		int cleared = server.requests("/del_search_his").size();
		b.findViewById(R.id.clear_history).performClick();
		StandIn.waitUntil("an empty history", () -> b.findViewById(R.id.history_null).isShown() && !b.findViewById(R.id.history_list).isShown());
		assertEquals(cleared + 1, server.requests("/del_search_his").size());
	}

	/** SearchUtils: the extras each kind of category, a banner and no category start with. */
	@Test
	public void searchExtras() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Pairs of category id and the sorted extras its intent must carry: a tag, parent
		// categories, an "all" child, word children with and without a parent, and numeric ids
		// with and without a parent.
		String[][] cases = { { "baokuan", "{layout=0, tag=baokuan}" }, { "nv", "{categoryName=女装, layout=0, type=0}" },
				{ "all_shoe", "{categoryName=鞋包, layout=0, type=0}" }, { "bag", "{layout=0, type=3, word=男包}" },
				{ "sandal", "{categoryName=鞋包, layout=0, type=3, word=凉鞋}" }, { "50012033", "{categoryId=50012033, layout=0}" },
				{ "50006846", "{categoryId=50006846, categoryName=女装, layout=0}" } };
		for (String[] c : cases) {
			SearchUtils.startSearchActivity(host, CategoryUtils.getCategoryById(c[0]));
			Intent i = shadowOf(host).getNextStartedActivity();
			assertEquals(c[0], c[1], extras(i));
			// Flags must equal exactly these two, not merely include them.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, i.getFlags());
		}
		// No category opens the category screen instead.
		SearchUtils.startSearchActivity(host, null);
		assertEquals(CategoryActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		SearchUtils.showBanner(host, null);
		assertNull(shadowOf(host).getNextStartedActivity());
		// A banner without categoryName still gets type 0 and layout 0 next to its own fields.
		SearchUtils.showBanner(host, new JSONObject("{\"discount\":\"3\",\"title\":\"3折以下\"}"));
		assertEquals("{discount=3, layout=0, title=3折以下, type=0}", extras(shadowOf(host).getNextStartedActivity()));
	}

	/** The search box: submit or cancel by what it holds, the clear button, the hint refused, a word list's preset word and suggestions after recreation. */
	@Test
	public void searchBox() {
		SearchViewActivity a = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
		EditText box = (EditText) a.findViewById(R.id.search_edit);
		// An empty box labels the right button with the cancel text; any text switches it to the
		// search text.
		assertEquals("取消|", screen(a.findViewById(R.id.actionbar_right)));
		// Even the hint text itself switches the label, yet submitting it is refused with the
		// warning.
		box.setText(a.getString(R.string.search_hint));
		assertEquals("搜索|", screen(a.findViewById(R.id.actionbar_right)));
		a.findViewById(R.id.actionbar_right).performClick();
		assertEquals(a.getString(R.string.query_word_warning), ShadowToast.getTextOfLatestToast());
		// The clear button empties the box and hides itself; the right button then cancels and
		// finishes.
		a.findViewById(R.id.edit_del_btn).performClick();
		assertEquals("", box.getText().toString());
		assertFalse(a.findViewById(R.id.edit_del_btn).isShown());
		a.findViewById(R.id.actionbar_right).performClick();
		assertTrue(a.isFinishing());
		Intent word = new Intent(a, CategoryItemsActivity.class).putExtra("type", 3).putExtra("word", "口红");
		// recreate after setup checks that the preset word survives in the box.
		CategoryItemsActivity list = Robolectric.buildActivity(CategoryItemsActivity.class, word).setup().recreate().get();
		EditText listBox = (EditText) list.findViewById(R.id.search_edit);
		assertTrue(listBox.getText().toString().equals("口红") && list.findViewById(R.id.edit_del_btn).isShown());
		// Emptying the list's box switches the label to the filter text and hides suggestions; new
		// text fetches them again.
		listBox.setText("");
		assertEquals("筛选|", screen(list.findViewById(R.id.actionbar_right)));
		assertFalse(list.findViewById(R.id.suggest_listview).isShown());
		listBox.setText("面膜");
		StandIn.waitUntil("suggestions", () -> screen(list.findViewById(R.id.suggest_listview)).contains("补水保湿面膜 10片|"));
	}

	/**
	 * Unlike ListsTest.tap, uses pos as the child index with no offset and does not idle after the
	 * click, so it holds only while the list shows its first rows.
	 */
	private static void tap(View view, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		((AbsListView) view).performItemClick(((AbsListView) view).getChildAt(pos), pos, pos);
	}

	/**
	 * TreeMap orders the keys, so the string is the same however the bundle orders them, as in
	 * "{layout=0, type=3, word=...}".
	 */
	private static String extras(Intent i) {
		TreeMap<String, Object> m = new TreeMap<>();
		for (String k : i.getExtras().keySet()) {
			m.put(k, i.getExtras().get(k));
		}
		return m.toString();
	}
}
