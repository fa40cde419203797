/*
 * Shows a paged, pull-to-refresh list of items in one of five modes: category, favourites,
 * browsing footprint, search word or reminders. The query is a JSONObject, mQueryParam, built from
 * the launching Intent and sent by an ItemLoader. onCreate and onNewIntent run the same order:
 * init_param builds the query, init_actionBar picks the title and endpoint url and adds
 * mode-specific keys, fill_itemlist creates the loader and adapter, and fill_buttonbar builds the
 * sort or filter tabs. That order matters because the loader is created with url, and
 * fill_buttonbar calls the loader. Tabs, the filter drawer and restored state all edit mQueryParam
 * in place and then call one of the reload overloads.
 */
package com.bravenix.otzhe.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.ItemListAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.adapter.ItemsAdapter;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.component.CategoryListView;
import com.bravenix.otzhe.component.FilterView;
import com.bravenix.otzhe.component.SuggestListView;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.FingerTracker;
import com.bravenix.otzhe.listener.ItemLoaderResult;
import com.bravenix.otzhe.listener.ItemLoaderResult.SuccessNotify;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.CategoryUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItemsActivity extends OtzheActivity implements
		OnClickListener, FilterView.onFilterListener,
		ActionBarController.onClickBackListener,
		ActionBarController.onTextChangeListener {
	/**
	 * Values of the "type" extra. The type selects the title, the endpoint url, the adapter and
	 * which tab set is built.
	 */
	public static final int CATEGORY = 0;
	public static final int FAVORITE = 1;
	public static final int FOOT = 2;
	public static final int WORD = 3;
	public static final int REMIND = 4;
	/**
	 * Values of the "layout" extra. Only GRID is tested in fill_content; any other value gets an
	 * ItemListAdapter.
	 */
	public static final int GRID = 0; // Grid type
	public static final int LIST = 1; // List type
	public static final int PAGE = 2; // Page type

	private static final String TAG = "OTZ-items";

	private int layout = 0;
	private int type = 0;
	/**
	 * Index of the tab to select first. A value that is not below the built tab count falls back
	 * to 0. When it is non-zero, the first load is left to fill_buttonbar.
	 */
	private int bar_no = 0;

	/**
	 * "/list_items" is used for CATEGORY and WORD; init_actionBar overwrites it for the other
	 * types before fill_content passes it to the loader.
	 */
	private String url = "/list_items";
	private ItemLoader loader;
	private String categoryid, word, categoryName, discount, price;
	/**
	 * Number of tabs built, 4 or 2, and 0 before fill_buttonbar runs. Once it is non-zero, a later
	 * fill_buttonbar call from onNewIntent skips adding tabs and reuses the existing ones.
	 */
	private int bar_item_size;
	private String title, tag;
	private DrawerLayout mDrawLayout;
	private View retryView, progressView, pView, nodataView, mitemsListView,spView;
	private ItemsAdapter itemsAdapter;
	private FilterView mFilterView;
	private ActionBarController mBar;
	private SuggestListView mSuggestView;
	private CategoryListView mListView;
	private TabHost tabbar;
	/**
	 * Maps a tab spec id such as "price" to its child index in the TabWidget, so the tab listener
	 * can find the indicator view of the tab id it receives.
	 */
	private HashMap<String, Integer> keyIndexmap = new HashMap<String, Integer>();
	private JSONObject mQueryParam;
	private ListView mItemListView;
	private View footerView;
	private TextView mBrowseView;
    /**
     * Category chosen in the filter drawer. It is saved in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private String mCurrentFilterCategory;
    /**
     * True while the activity is being recreated from a saved Bundle. It stops init_param from
     * replacing the filter category with the Intent's categoryName, and it stops onTextChange from
     * opening suggestions.
     */
    private boolean mRestoreState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_items);
		mListView = (CategoryListView) findViewById(R.id.category_listview);
		spView=findViewById(R.id.view_wrap_sp);
		mDrawLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mFilterView = (FilterView) findViewById(R.id.filter_view);
		// Closing the filter drawer also closes the filter view's word input. Opening it needs no
		// extra step.
		mDrawLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

			@Override
			public void onDrawerOpened(View view) {
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				if (view == mFilterView) {
					mFilterView.closeInputWord();
				}
			}

		});
		progressView = findViewById(R.id.items_progress_icon);
		retryView = findViewById(R.id.items_load_failure);
		pView = findViewById(R.id.items_progress);
		nodataView = findViewById(R.id.no_items);
		mitemsListView = findViewById(R.id.category_itemlistview_content);
        mBrowseView = (TextView) findViewById(R.id.category_items_browse_tip);
		tabbar = (TabHost) findViewById(R.id.items_tabhost);
		tabbar.setup();
        // Set before init_param, because init_param reads it.
        mRestoreState = savedInstanceState != null;
		Intent intent = getIntent();
		init_param(intent);
		init_actionBar();
		// These views start hidden. mDrawLayout is also handed to ItemLoaderResult.setView in
		// fill_content.
		nodataView.setVisibility(View.GONE);
		mDrawLayout.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		spView.setVisibility(View.GONE);

		mFilterView.setOnFilterListener(this);
		PullToRefreshListView pullview = (PullToRefreshListView) findViewById(R.id.category_itemlistview);
		// The list and loader must exist before fill_buttonbar, because selecting a tab there
		// calls the loader.
		fill_itemlist(pullview, mQueryParam);
		fill_buttonbar();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        // A new Intent is a fresh request, so its categoryName becomes the filter category again.
        mRestoreState = false;
		init_param(intent);
		init_actionBar();
		nodataView.setVisibility(View.GONE);
		mDrawLayout.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		spView.setVisibility(View.GONE);
		mFilterView.setOnFilterListener(this);
		PullToRefreshListView pullview = (PullToRefreshListView) findViewById(R.id.category_itemlistview);
		fill_itemlist(pullview, mQueryParam);
		fill_buttonbar();
	}

	@Override
	protected void onStart() {
		OtzLog.i("ItemsActivity", "onStop");
		super.onStart();
		// mProgress is inherited from OtzheActivity. It is dismissed and dropped here, and again
		// in onResume and onStop.
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	public void onPause() {
		super.onPause();
		OtzLog.i("ItemsActivity", "onPause");
	}

	/**
	 * Builds the ActionBarConfig for the current type. For CATEGORY the title comes from, in
	 * order: the "title" extra, the category looked up by tag, categoryName, and finally the
	 * category looked up by categoryid. For FAVORITE, FOOT and REMIND it also switches url and
	 * adds default keys to mQueryParam, so it must run after init_param has created that object.
	 */
	private void init_actionBar() {

		ActionBarConfig config = new ActionBarConfig();
		config.setUseFilter(true);
		if (type == CategoryItemsActivity.CATEGORY) {
			config.setUseDropDown(true);
			config.setCategoryListView(mListView);
			config.setWrapView(spView);
			if (title!=null){
				config.setTitle(title);
			}else if (tag != null) {
				Category cat = CategoryUtils.getCategoryById(tag);
				config.setTitle(cat.getName());
			} else if (categoryName != null) {
				config.setTitle(categoryName);
			} else {
				Category cat = CategoryUtils.getCategoryById(categoryid);
				config.setTitle(cat.getName());
			}
		} else if (type == CategoryItemsActivity.WORD) {
			config.setUseDropDown(false);
			config.setUseSearchView(true);
			config.setSearchWord(word);
		} else {
			config.setUseFilter(false);
			if (type == CategoryItemsActivity.FAVORITE) {
				config.setTitle(this.getString(R.string.favorite));
				url = "/list_fav_items";
				try {
					// For the favourite list, only items not yet expired are requested by default.
					mQueryParam.put("expire", "false");
				} catch (JSONException e) {
				}
			} else if (type == CategoryItemsActivity.FOOT) {
				config.setTitle(this.getString(R.string.record));
				url = "/list_browse_items";
			} else {
				config.setTitle(this.getString(R.string.remind));
				url = "/list_remind_items";
				try {
					// Reminder lists ask for running items by default. This matches the first
					// filter tab that fill_buttonbar builds for this type.
					mQueryParam.put("is_running", "true");
				} catch (JSONException e) {
				}
			}
			config.setUseDropDown(false);
		}
		mBar = new ActionBarController(this, getSupportActionBar(), config);
		// Only CATEGORY and WORD keep the plain bar. The other types show a fixed title. WORD
		// keeps the suggestion list hidden until onTextChange shows it.
		if (type != CATEGORY && type != WORD) {
			mBar.showIndexIcon(ActionBarController.OTHER_ACTIVITY_INDEX, config.getTitle());
		} else if (type == WORD) {
			mSuggestView = (SuggestListView) findViewById(R.id.suggest_listview);
			mSuggestView.setVisibility(View.GONE);
			mBar.setOnTextChangeListener(this);
		}
		mBar.setOnClickBackListener(this);
	}

	/**
	 * Reads all extras into fields and replaces mQueryParam with a new object, so tab and filter
	 * choices from an earlier Intent are lost. Two exact matches, one on categoryid and one on
	 * word, send only a localized categoryName and word and ignore the other extras. Otherwise
	 * each non-null extra is copied. Example: tag "ju" with categoryId "123" gives
	 * {"categoryId":"123","tag":"ju","sortby":"discount","order":"false"}.
	 */
	private void init_param(Intent intent) {
		word = intent.getStringExtra("word");
		categoryName = intent.getStringExtra("categoryName");
		layout = intent.getIntExtra("layout", GRID);
		categoryid = intent.getStringExtra("categoryId");
		type = intent.getIntExtra("type", CATEGORY);
		tag = intent.getStringExtra("tag");
		bar_no = intent.getIntExtra("bar_no", 0);
		discount = intent.getStringExtra("discount");
		title = intent.getStringExtra("title");
		price =intent.getStringExtra("price");
		mQueryParam = new JSONObject();

		try {
			if ("50011988".equals(categoryid)) {
				mQueryParam.put("categoryName",
						getString(R.string.category_beauty));
				mQueryParam
						.put("word", getString(R.string.category_man_word));
			} else if ("腰带".equals(word)) {
				mQueryParam.put("categoryName",
						getString(R.string.category_peishi));
				mQueryParam.put("word",
						getString(R.string.category_yaodai_word));
			} else {
				if (categoryid != null) {
					mQueryParam.put("categoryId", categoryid);
				}
				if (categoryName != null) {
					mQueryParam.put("categoryName", categoryName);
				}
				if (tag != null) {
					// Tag "10" is sent to the server as "9.9". Any other tag is sent unchanged.
					if(tag.equals("10")){
						mQueryParam.put("tag", "9.9");
					}else{
						mQueryParam.put("tag", tag);
					}
					
					
					String sortby = null;
					String order = null;
					if (tag.equals("ju")) {
						sortby = "discount";
						order = "false";
					}
					if (sortby != null) {
						mQueryParam.put("sortby", sortby);
					}
					
					if (order != null) {
						mQueryParam.put("order", order);
					}
				}
				if (word != null) {
					mQueryParam.put("word", word);
				}
				if(discount !=null){
					mQueryParam.put("discount", discount);
				}
				if (price !=null){
					mQueryParam.put("price", price);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
        OtzLog.d("init param " + mRestoreState + " " + categoryName + " : " + mCurrentFilterCategory);
        if (!mRestoreState) {
            mCurrentFilterCategory = categoryName;
        }
        // The category filter row is shown only when a search word or a tag narrows the list.
        mFilterView.setFilterCategory(mCurrentFilterCategory);
		mFilterView
				.showCategoryFilter(!TextUtils.isEmpty(word)
						|| !TextUtils.isEmpty(tag));
	}

	public void onDestroy() {
		OtzLog.i(getClass().toString(), "destroy");
		// The footer is hidden on destroy if it was still showing as a loading indicator.
		if (footerView != null && footerView.getVisibility() == View.VISIBLE)
			footerView.setVisibility(View.GONE);
		super.onDestroy();
	}

	public void onResume() {
		// Each resume starts with the filter drawer and the category dropdown closed. Any
		// exception here is swallowed so that resume goes on.
		try {
			closeFilterDrawer();
			mBar.setCategoryLayoutVisible(false);
		} catch (Exception ex) {

		}
		super.onResume();
		// The restored search text has been set again by now; later typing shows suggestions.
		mRestoreState = false;
		OtzLog.i("ItemsActivity", "onResume");
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	public void onStop() {
		OtzLog.i("ItemsActivity", "onStop");
		super.onStop();

		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	/**
	 * Inflates one tab indicator with the given title. Sortable tabs get the neutral sort icon,
	 * and the others have the icon hidden. fill_buttonbar sets the icons again by index
	 * afterwards.
	 */
	private View getTabItem(String title, boolean order) {

		View v = LayoutInflater.from(this).inflate(
				R.layout.itemlist_bar_widget, null);

		TextView txttitle = (TextView) v.findViewById(R.id.bar_title);

		txttitle.setText(title);

		ImageView iv = (ImageView) v.findViewById(R.id.bar_icon);
		if (order) {
			iv.setImageResource(R.drawable.compositor_normal);
		} else {
			iv.setVisibility(View.GONE);
		}
		return v;
	}

	/**
	 * State of one tab, stored as the indicator view's tag. For SORT tabs, tag is the sort field
	 * and sortOrder cycles NORMAL, ASCENDING, DESCENDING. For FILTER tabs, tag is the value
	 * written into filter_field. SORT and NORMAL are both 0 but belong to different fields. index
	 * is set only on the price and discount tabs, the two with click listeners.
	 */
	public static class BarTag {

		public static final int SORT = 0;
		public static final int FILTER = 1;
		public static final int NORMAL = 0;
		public static final int ASCENDING = 1;
		public static final int DESCENDING = 2;
		private Object tag;
		private int sortOrder;
		private int bartype;
		private int index;
		private boolean isSort;
		private String filter_field;

		/**
		 * Without a bartype the tab is a SORT tab that does not toggle, such as time or sales.
		 */
		public BarTag(Object tag, int sortOrder) {
			this.tag = tag;
			this.sortOrder = sortOrder;
			this.bartype = SORT;
			this.setSort(false);
		}

		public BarTag(Object tag, int sortOrder, int bartype) {
			this.tag = tag;
			this.sortOrder = sortOrder;
			this.setBartype(bartype);
			this.setSort(false);
		}
		public BarTag(Object tag, int sortOrder, int bartype,boolean isSort) {
			this.tag = tag;
			this.sortOrder = sortOrder;
			this.setSort(isSort);
			this.setBartype(bartype);
			
		}

		/**
		 * @return the tag
		 */
		public Object getTag() {
			return tag;
		}

		/**
		 * @param tag
		 *            the tag to set
		 */
		public void setTag(Object tag) {
			this.tag = tag;
		}

		/**
		 * @return the sortOrder
		 */
		public int getSortOrder() {
			return sortOrder;
		}

		/**
		 * @param sortOrder
		 *            the sortOrder to set
		 */
		public void setSortOrder(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		/**
		 * @return the bartype
		 */
		public int getBartype() {
			return bartype;
		}

		/**
		 * @param bartype
		 *            the bartype to set
		 */
		public void setBartype(int bartype) {
			this.bartype = bartype;
		}

		/**
		 * @return the isSort
		 */
		public boolean isSort() {
			return isSort;
		}

		/**
		 * @param isSort
		 *            the isSort to set
		 */
		public void setSort(boolean isSort) {
			this.isSort = isSort;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return the filter_field
		 */
		public String getFilter_field() {
			return filter_field;
		}

		/**
		 * @param filter_field
		 *            the filter_field to set
		 */
		public void setFilter_field(String filter_field) {
			this.filter_field = filter_field;
		}

	}

	/**
	 * Handles two kinds of click. A tap on the load-failure view retries page 1 and removes its
	 * own listener so only one retry starts. A tap on a sortable tab flips its order: ASCENDING
	 * becomes DESCENDING, and NORMAL or DESCENDING becomes ASCENDING. So the first tap on price
	 * sorts ascending with the up icon, and the second tap sorts descending.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.items_progress) {
			progressView.setVisibility(View.VISIBLE);
			retryView.setVisibility(View.GONE);
			loader.getItems(1);
			pView.setOnClickListener(null);
		} else {
			BarTag tag = (BarTag) v.getTag();
			boolean descending = false;
			if (tag.getSortOrder() == BarTag.ASCENDING) {
				descending = true;
			}

			ImageView iv = (ImageView) v.findViewById(R.id.bar_icon);
			iv.setImageResource(descending ? R.drawable.compositor_down
					: R.drawable.compositor_up);
			tag.setSortOrder(descending ? BarTag.DESCENDING : BarTag.ASCENDING);

			// If the tab was already current, setCurrentTab fires no tab change, so the reload is
			// done directly. Otherwise the tab listener reloads using the order just stored in the
			// tag.
			boolean isSelected = (tabbar.getCurrentTab() == tag.getIndex());

			tabbar.setCurrentTab(tag.getIndex());
			if (isSelected) {
				reload(tag.getTag().toString(), descending);
			}
		}

	}

    /**
     * True for a non-empty tag with any non-digit character, such as "ju". A numeric tag such as
     * "10" keeps the tab bar.
     */
    private boolean isNoBarTag() {
        return !TextUtils.isEmpty(tag) && !TextUtils.isDigitsOnly(tag);
    }

	private void fill_buttonbar() {

        // Footprint lists, non-numeric tags, and the "promote" category get no tab bar, so
        // bar_item_size stays 0.
        if (type == FOOT || isNoBarTag() || "promote".equals(categoryName)) {
			tabbar.setVisibility(View.GONE);
			// fill_content skips the first load when bar_no is non-zero, so without a tab bar the
			// load must start here.
			if (bar_no != 0) {
				loader.getItems(1);
			}
			return;
		}else{
	
			tabbar.setVisibility(View.VISIBLE);
			
		}
     
		
		// Four sort tabs for CATEGORY and WORD: time, price, discount and sales. Only price and
		// discount toggle and have click listeners. Time and sales always sort descending, and the
		// sales tab sorts on the "sales_count" field.
		if ((type == CATEGORY||type==WORD )&& bar_item_size ==0) {
			View timeView = getTabItem(this.getString(R.string.tab_online_time),
					false);
			tabbar.addTab(tabbar
					.newTabSpec("time")
					.setIndicator(timeView)
					.setContent(R.id.items_text));
			
			
			timeView.setTag(new BarTag("time",
					CategoryItemsActivity.BarTag.DESCENDING));
			keyIndexmap.put("time", 0);
			
			
			View priceView = getTabItem(this.getString(R.string.tab_price), true);
			tabbar.addTab(
					tabbar.newTabSpec("price").setIndicator(priceView)
							.setContent(R.id.items_text));

			BarTag btag = new BarTag("price", BarTag.NORMAL,
					BarTag.SORT, true);
			btag.setIndex(1);
			priceView
					.setTag(btag);
			
			keyIndexmap.put("price", 1);
			priceView.setOnClickListener(this);
			
			View discountView = getTabItem(
					this.getString(R.string.tab_zhe), true);
			tabbar.addTab(tabbar
					.newTabSpec("discount")
					.setIndicator(discountView)
					.setContent(R.id.items_text));

			BarTag btag1 = new BarTag("discount", BarTag.NORMAL,
					BarTag.SORT, true);
			btag1.setIndex(2);
			discountView
					.setTag(btag1);
			keyIndexmap.put("discount", 2);
			discountView.setOnClickListener(this);
			
			View salesView = getTabItem(this.getString(R.string.tab_sells), false);
			tabbar.addTab(tabbar
					.newTabSpec("sales").setIndicator(salesView)
					.setContent(R.id.items_text));

			salesView.setTag(new BarTag("sales_count",
					CategoryItemsActivity.BarTag.DESCENDING));
			keyIndexmap.put("sales", 3);
			bar_item_size=4;
			
		}else if (bar_item_size==0){
			View onlineView = getTabItem(this.getString(R.string.tab_running),
					false);
			
			tabbar.addTab(tabbar
					.newTabSpec("online").setIndicator(onlineView)
					.setContent(R.id.items_text));
			BarTag t =null;
			if(type==FAVORITE){
				 t=new BarTag("false", BarTag.NORMAL, BarTag.FILTER);
				 t.setFilter_field("expire");
			}else {
				 t=new BarTag("true", BarTag.NORMAL, BarTag.FILTER);
				 t.setFilter_field("is_running");
			}
			onlineView.setTag(t);
			keyIndexmap.put("online", 0);
			// The query starts matching the first tab, which is selected by default.
			try {
				if(type==FAVORITE){
					mQueryParam.put("expire", "false");
				}else {
					mQueryParam.put("is_running", "true");
				}
			} catch (JSONException e1) {
			}

			View offlineView = getTabItem(
					type == FAVORITE ? this.getString(R.string.tab_end)
							: this.getString(R.string.tab_not_start), false);
			tabbar.addTab(tabbar
					.newTabSpec("offline").setIndicator(offlineView)
					.setContent(R.id.items_text));

			 t=new BarTag(type == FAVORITE ? "true": "false" , BarTag.NORMAL, BarTag.FILTER);
			 t.setFilter_field(type == FAVORITE?"expire":"is_running");
			 offlineView.setTag(t);
				keyIndexmap.put("offline", 1);
				
				bar_item_size=2;
			
		}
		// Final copy of the tab count for the listener below.
		final int item_size= bar_item_size;
		tabbar.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(final String tabId) {
				// On a tab change, the selected indicator is highlighted with its bottom bar
				// shown, and every other indicator is dimmed. Other sortable tabs are reset to
				// NORMAL with the neutral icon, so tapping one again starts at ascending.
				if (keyIndexmap.containsKey(tabId)) {
					final int ind = keyIndexmap.get(tabId);
					View widgetView = tabbar.getTabWidget().getChildAt(ind);
					TextView tv = (TextView) widgetView
							.findViewById(R.id.bar_title);
					tv.setTextColor(getResources().getColor(
							R.color.itemlist_bar_select_color));
					TextView tb = (TextView) widgetView
							.findViewById(R.id.bar_bottom);
					if (tb.getVisibility() != View.VISIBLE) {
						tb.setVisibility(View.VISIBLE);
					}

					for (int i = 0; i < item_size; i++) {
						if (i != ind) {
							View wView = tabbar.getTabWidget().getChildAt(i);
							TextView tv1 = (TextView) wView
									.findViewById(R.id.bar_title);
							tv1.setTextColor(getResources().getColor(
									R.color.itemlist_bar_unselect_color));
							TextView tb1 = (TextView) wView
									.findViewById(R.id.bar_bottom);
							if (tb1.getVisibility() != View.GONE) {
								tb1.setVisibility(View.GONE);
							}
							if (wView.getTag() != null) {
								BarTag tag = (BarTag) wView.getTag();
								if (tag.isSort()) {
									ImageView iv = (ImageView) wView
											.findViewById(R.id.bar_icon);
									iv.setImageResource(R.drawable.compositor_normal);
									tag.setSortOrder(BarTag.NORMAL);
								}
							}

						}
					}
					if (widgetView.getTag() != null) {
						BarTag tag = (BarTag) widgetView.getTag();
						// SORT tabs change sortby and order; FILTER tabs write their tag
						// value into their filter field, for example is_running=true or
						// expire=false, and reload with the whole query.
						if (tag.getBartype() == BarTag.SORT) {
							reload(tag.getTag().toString(),
									tag.getSortOrder() == BarTag.DESCENDING);
						} else if (tag.getBartype() == BarTag.FILTER) {
							try {
								mQueryParam.put(tag.getFilter_field(),
										tag.getTag().toString());
							} catch (JSONException e) {

								e.printStackTrace();
							}
							reload(mQueryParam);
						}
					}

				}
			}

		});
		
		// Four-tab and two-tab bars use different widths from dimension resources.
		int width;
		if (item_size == 4) {
			width = getResources().getDimensionPixelSize(
					R.dimen.itemlist_bar_item_size1);
		} else {
			width = getResources().getDimensionPixelSize(
					R.dimen.itemlist_bar_item_size2);
		}

		for (int i = 0; i < item_size; i++) {
			View v_tab_item = tabbar.getTabWidget().getChildAt(i);
			v_tab_item.getLayoutParams().width = width;
			v_tab_item.setBackgroundColor(getResources()
					.getColor(R.color.white));
			ImageView iv = (ImageView) v_tab_item.findViewById(R.id.bar_icon);
			// In the four-tab bar only indices 1 and 2, price and discount, show a sort icon.
			if (item_size == 4 && i > 0 && i < 3) {
				iv.setImageResource(R.drawable.compositor_normal);
			} else {
				iv.setVisibility(View.GONE);
			}
			TextView tv = (TextView) v_tab_item.findViewById(R.id.bar_title);
			TextView tb = (TextView) v_tab_item.findViewById(R.id.bar_bottom);
			if (i == 0) {
				tv.setTextColor(getResources().getColor(
						R.color.itemlist_bar_select_color));
				tb.setVisibility(View.VISIBLE);
			} else {
				tv.setTextColor(getResources().getColor(
						R.color.itemlist_bar_unselect_color));
				tb.setVisibility(View.GONE);
			}
		}

		// setCurrentTab fires the listener only if the index differs from the current tab.
		// Example: bar_no 2 in a category list moves from tab 0 to discount, and the listener
		// reloads sorted by discount, ascending, because the tag is still NORMAL.
		int currentIndex = 0;
		if (bar_no < item_size) {
			currentIndex = bar_no;
		}
		int shownTab = tabbar.getCurrentTab();
		tabbar.setCurrentTab(currentIndex);
		// No tab change fired, so the first load is done here as for bar_no 0.
		if (bar_no != 0 && tabbar.getCurrentTab() == shownTab) {
			loader.getItems(1);
		}

	}

	private void fill_itemlist(PullToRefreshListView pullview,
			final JSONObject query) {
		// Only delegates to fill_content.
		fill_content(pullview, query);
	}

	/**
	 * Builds the list: a pull-to-refresh header, a loading footer, the loader with its result
	 * handler, scroll and touch helpers, and the adapter. Each call creates a new ItemLoader that
	 * replaces loader, using the current url and query.
	 */
	private void fill_content(final PullToRefreshListView pullview,
			final JSONObject query) {
		mItemListView = pullview.getRefreshableView();

		pullview.setMode(Mode.PULL_FROM_START);

		pullview.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull from the start stamps the current date and time as the last-updated label
				// and reloads page 1. A pull from the end asks for the next page.
				if (pullview.getCurrentMode() == Mode.PULL_FROM_START) {
					String label = DateUtils.formatDateTime(CategoryItemsActivity.this,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					loader.getItems(1, pullview);

				} else if (pullview.getCurrentMode() == Mode.PULL_FROM_END) {
					loader.nextItems(pullview);
				}
			}
		});

		footerView = LayoutInflater.from(this).inflate(
				R.layout.itemlist_loading_footer, null);
		footerView.setVisibility(View.GONE);
		mItemListView.addFooterView(footerView);

		// One ScrollHandler is shared by the result handler, the auto-scroll loader, the finger
		// tracker and the adapter. The auto-scroll loader and the finger tracker are registered as
		// the list's scroll and touch listeners, and each is linked to the other parts through the
		// setters below.
		ScrollHandler sh = new ScrollHandler();
		ItemLoaderResult itemResult = new ItemLoaderResult(this, footerView, sh);
		itemResult.setView(progressView, retryView, mDrawLayout, pView, this);

		loader = new ItemLoader(this, url, query, itemResult);
		AutoScrollLoader scroll = new AutoScrollLoader(sh, loader, footerView);
		FingerTracker ft = new FingerTracker(scroll, sh);

		itemResult.setAutoScrollLoader(scroll);
		scroll.setFingerTrack(ft);

		mItemListView.setOnScrollListener(scroll);
		mItemListView.setOnTouchListener(ft);

		// GRID with FOOT uses the browse grid, which also gets mBrowseView. Other GRID lists use
		// the normal grid. Non-grid lists get a 1dp divider and the remind or favourite row style.
		if (layout == GRID) {
			if (type == FOOT) {
				itemsAdapter = new ItemListGridAdapter(mItemListView, scroll,
						sh, null, ItemListGridAdapter.Item_Type.BROWSE_LIST,
						mBrowseView,this);
			} else {
				itemsAdapter = new ItemListGridAdapter(mItemListView, scroll,
						sh, null, ItemListGridAdapter.Item_Type.NORMAL, null,this);
			}
		} else {
			mItemListView.setDividerHeight(DensityUtil.dip2px(this, 1));
			if (type == REMIND) {
				itemsAdapter = new ItemListAdapter(mItemListView, scroll, sh,
						null, ItemListAdapter.ItemType.REMIND,this);
			} else {
				itemsAdapter = new ItemListAdapter(mItemListView, scroll, sh,
						null, ItemListAdapter.ItemType.FAVORITE,this);
			}

		}
		mItemListView.setAdapter(itemsAdapter);
		itemResult.setAdapter(itemsAdapter);

		itemResult.setSnotify(new SNotify(mitemsListView, nodataView,
				mItemListView));
		OtzLog.d(TAG, url + query.toString());
		// When a non-zero bar_no is given, no load is started here. Selecting that tab in
		// fill_buttonbar fires the tab listener, and the listener does the first load with that
		// tab's parameters; when no tab change fires, fill_buttonbar loads itself.
		if (bar_no == 0) {
			loader.getItems(1);
		}
	}

	/**
	 * Called with each loaded page. Only page 1 switches between the list container and the
	 * no-data view, so an empty later page leaves the shown list in place.
	 */
	public static class SNotify extends SuccessNotify {
		private View hasDataView;
		private View noDataView;
		private ListView mListView;

		public SNotify(View hasDataView, View noDataView, ListView lv) {
			this.hasDataView = hasDataView;
			this.noDataView = noDataView;
			mListView = lv;
		}

		@Override
		public void result(ArrayList<JSONObject> items, int pageno) {

			if (pageno == 1) {
				if (items.size() > 0) {
					if (hasDataView.getVisibility() != View.VISIBLE) {
						hasDataView.setVisibility(View.VISIBLE);
					}

					if (noDataView.getVisibility() != View.GONE) {
						noDataView.setVisibility(View.GONE);
					}

					// setSelection(0) is posted as a message, so it runs after the current
					// callback returns, and a fresh first page starts at the top.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							mListView.setSelection(0);
							super.handleMessage(msg);
						}
					};
					handler.sendEmptyMessage(0);
				} else {
					if (hasDataView.getVisibility() != View.GONE) {
						hasDataView.setVisibility(View.GONE);
					}
					if (noDataView.getVisibility() != View.VISIBLE) {
						noDataView.setVisibility(View.VISIBLE);
					}
				}

			}

		}

	}

	/**
	 * Replaces sortby and order and keeps every other key, such as filters and tag. The tab host
	 * is disabled and passed to getItems with the page-1 request.
	 */
	private void reload(String sort, boolean desc) {

		mQueryParam.remove("sortby");
		mQueryParam.remove("order");
		try {
			mQueryParam.put("sortby", sort);
			mQueryParam.put("order", desc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		loader.setParams(mQueryParam);
		tabbar.setEnabled(false);
		loader.getItems(1, tabbar);

	}

	/**
	 * Reloads page 1 with the given parameters unchanged, disabling the tab host as the sort
	 * reload does.
	 */
	private void reload(JSONObject params) {
		OtzLog.i("reload loader", loader != null ? loader.toString() : "null");

		loader.setParams(params);
		tabbar.setEnabled(false);
		loader.getItems(1, tabbar);
	}

	/**
	 * Reload used by the filter drawer. No view is passed, and the disable flag goes to getItems.
	 */
	private void reload(JSONObject params, Boolean disable) {
		loader.setParams(params);

		loader.getItems(1, null, disable);
	}

	public void closeFilterDrawer() {
		mDrawLayout.closeDrawer(mFilterView);
	}

	/**
	 * Toggles the filter drawer.
	 */
	public void setDrawerState() {
		if (mDrawLayout.isDrawerOpen(mFilterView)) {
			mDrawLayout.closeDrawer(mFilterView);
		} else {
			mDrawLayout.openDrawer(mFilterView);
		}

	}

	/**
	 * Saves the query as a JSON string, and the filter category only when it is non-empty.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mQueryParam != null) {
			savedInstanceState.putString("saved_param", mQueryParam.toString());
		}
		OtzLog.d("save filter");
		if (!TextUtils.isEmpty(mCurrentFilterCategory)) {
			savedInstanceState.putString("save_filter", mCurrentFilterCategory);
			OtzLog.d("save filter finish " + mCurrentFilterCategory);
		}
	}

	/**
	 * Android runs this after onCreate, so loader exists and receives the rebuilt query.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			mQueryParam = new JSONObject(savedInstanceState
					.getString("saved_param"));
			loader.setParams(mQueryParam);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
		    mCurrentFilterCategory = savedInstanceState.getString("save_filter");
			OtzLog.d("resotre filter " + mCurrentFilterCategory);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Applies the filter drawer's choices to mQueryParam and reloads. Tag "10" rejects any price
     * above 9.9, and tag "20" rejects any price above 20; either case shows a toast and changes
     * nothing. A price of 0 means unset. Example: min 0 and max 50 give price ",50.0", min 10 and
     * max 0 give "10.0,", and both 0 remove the key.
     */
    @Override
    public void onFilterBack(String platformId, float minPrice, float maxPrice,String filterCategory) {

		if("10".equals(tag) && (minPrice>9.9||maxPrice>9.9)){
			Toast.makeText(this.getBaseContext(), this.getString(R.string.alert_10_filter),1000).show();
			return;
		}
		if("20".equals(tag) && (minPrice>20||maxPrice>20)){
			Toast.makeText(this.getBaseContext(), this.getString(R.string.alert_20_filter),1000).show();
			return;
		}
		try {
			if(platformId.equals("")){
				mQueryParam.remove("platform");
			}else{
				mQueryParam.put("platform", platformId);
			}
			
			if(minPrice==0.0f && maxPrice==0.0f){
				mQueryParam.remove("price");
			}else if(minPrice==0.0f){
				mQueryParam.put("price",  "," + maxPrice);
			}else if(maxPrice==0.0f){
				mQueryParam.put("price", minPrice + ",");
			}else{
				mQueryParam.put("price", minPrice + "," + maxPrice);
			}
			// An empty category removes categoryName, which also drops any category name that
			// init_param put there.
			if (TextUtils.isEmpty(filterCategory)) {
				mQueryParam.remove("categoryName");
			} else {
				mQueryParam.put("categoryName", filterCategory);
			}
            mCurrentFilterCategory = filterCategory;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.closeFilterDrawer();
		this.reload(mQueryParam,true);

	}

	@Override
	public void onTextChange(String query) {
		OtzLog.d(TAG, query + " isEmpty " + TextUtils.isEmpty(query));
		if (TextUtils.isEmpty(query)) {
			mSuggestView.setVisibility(View.GONE);
		} else if (!mRestoreState) {
			mSuggestView.setVisibility(View.VISIBLE);
			mSuggestView.dragSuggest(query);
		}
	}

	@Override
	public void onBack() {
		this.finish();

	}

}
