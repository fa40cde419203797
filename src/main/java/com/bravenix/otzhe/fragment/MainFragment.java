/*
 * Builds the home screen: a pull-to-refresh item list whose headers are an auto-scrolling banner
 * pager and a row of category shortcuts, with a loading footer below. onCreateView inflates and
 * wires the views, then onActivityCreated creates the banner adapter with a click router and fills
 * the gallery, the category row and the list, in that order. Banners come from a "/banners" GET
 * whose response rebuilds the indicator dots and restarts the pager. Item pages come from one
 * ItemLoader shared by the refresh listener, the scroll loader and the retry click, which reloads
 * both items and banners.
 */
package com.bravenix.otzhe.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.http.LibConnector;
import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.view.AdViewPager;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.MainActivity;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.adapter.CategoryGridAdapter;
import com.bravenix.otzhe.adapter.GalleryAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.http.Connector;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.FingerTracker;
import com.bravenix.otzhe.listener.ItemLoaderResult;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.utils.CategoryUtils;
import com.bravenix.otzhe.utils.SearchUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainFragment extends OtzheFragment implements View.OnClickListener {

	private ListView listview;
	private LinearLayout currentView;
	private ItemListGridAdapter gridAdapter;
	private ItemLoader loader;
	private View progressView;
	private View retryView;
	private View pView;
	private View listviewfooter;
	private PullToRefreshListView pullview;
	LibConnector conn;
	private AdViewPager gallery;
	private GalleryAdapter galleryAdapter = null;
	/**
	 * Indicator dots, one per banner, where dot i matches pager position modulo the banner count;
	 * initGalleryPoints replaces the whole list.
	 */
	private ArrayList<ImageView> groupViews = new ArrayList<ImageView>();
	private ViewGroup galleryGroup;
	private LinearLayout category_listview;
	private LinearLayout category_list1;
	private View gallery_view;
	private View fragmentView = null;
	private long mLatestScrollTime = 0;

	private Timer galleryTimer;
	private Handler galleryHandler;
	private TimerTask galleryTask;

	public MainFragment() {
		super("MainFragment");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onActivityCreated, which runs later, calls reload_gallery through
		// conn.
		conn = new Connector(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		OtzLog.d("Index", "oncreateview");
		super.onCreateView(inflater, container, savedInstanceState);
		return createView(inflater);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OtzLog.d("Index", "view created");
		// The adapter must exist before fill_gallery, which sets it on the pager, and before the
		// banner response arrives, since that callback fills it.
		galleryAdapter = new GalleryAdapter(mContext, null, new GalleryAdapter.ItemClick() {
			@Override
			public void click(View v) {
				GalleryAdapter.ViewHolder holder = (GalleryAdapter.ViewHolder) v.getTag();
				// Each tag is the JSONObject built in reload_gallery; if that banner had no link,
				// getString throws and the outer catch ignores the click.
				try {
					String link = holder.tag.getString("banner_link");

					OtzLog.d(link);

					// For "category_x", only the text between the first and second underscore is
					// used; it is tried as a JSON banner query, and if it does not parse it is
					// taken as a category id.
					if (link.startsWith("category")) {
						String query = link.split("_")[1];
						try {
							JSONTokener tokener = new JSONTokener(query);
							JSONObject param = new JSONObject(tokener);
							SearchUtils.showBanner(MainFragment.this.mActivity, param);
						} catch (JSONException e) {
							e.printStackTrace();
							SearchUtils.startSearchActivity(MainFragment.this.mActivity, CategoryUtils.getCategoryById(query));
						}
					} else if (link.startsWith("tab")) {
						// A "tab_2" link switches the host to tab 2; the cast requires the host
						// activity to be a MainActivity.
						int index = Integer.parseInt(link.split("_")[1]);
						((MainActivity) MainFragment.this.mActivity).switchTab(index);
					} else {
						// Any other link is handed whole to TaokeActivity as the "taoke_link"
						// extra.
						Intent intent = new Intent();
						intent.setClass(MainFragment.this.mActivity, TaokeActivity.class);
						intent.putExtra("taoke_link", link);
						startActivity(intent);
					}
				} catch (JSONException e) {
				}
			}
		});
		fill_gallery();
		fill_category();
		fill_listview();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		OtzLog.i("ondestroy", "mainf");

		// release only hides the loading footer; onPause runs it too.
		release();
	}

	@Override
	public void onPause() {
		super.onPause();

		OtzLog.i("onPause", "mainf");
		release();
		// Auto-scroll stops while paused and onResume starts it again; gallery is set in
		// createView, so it exists by then.
		gallery.stopScroll();


	}


	@Override
	public void onResume() {
		super.onResume();
		OtzLog.i("onresume", "mainf");
		gallery.startScroll();
	}

	@Override
	public void onStop() {
		super.onStop();
		OtzLog.i("onStop", "mainf");
		// onStart and onStop both dismiss and clear the inherited progress dialog, so one never
		// survives a stop and restart.
		if(mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		OtzLog.i("onStart", "mainf");
		if(mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	private void release() {

		if (listviewfooter != null && listviewfooter.getVisibility() == View.VISIBLE) {
			listviewfooter.setVisibility(View.GONE);
		}
	}

	private View createView(LayoutInflater inflater) {
		fragmentView = inflater.inflate(R.layout.index_list_view, null);
		gallery_view = inflater.inflate(R.layout.gallery_view, null);
		gallery = (AdViewPager) gallery_view.findViewById(R.id.gallery_item);
		galleryGroup = (ViewGroup) gallery_view.findViewById(R.id.iv_image);
		category_listview = (LinearLayout) inflater.inflate(R.layout.index_category_list, null);
		category_list1 = (LinearLayout) category_listview.findViewById(R.id.index_category_line1);

		listviewfooter = inflater.inflate(R.layout.itemlist_loading_footer, null);
		listviewfooter.setVisibility(View.GONE);

		pullview = (PullToRefreshListView) fragmentView.findViewById(R.id.index_itemlistview);
		listview = pullview.getRefreshableView();

		// Headers and footer are added here, before fill_listview calls setAdapter; the gallery
		// header sits above the category row.
		listview.addHeaderView(gallery_view);
		listview.addHeaderView(category_listview);

		listview.addFooterView(listviewfooter);
		progressView = fragmentView.findViewById(R.id.index_progress_icon);
		retryView = fragmentView.findViewById(R.id.index_load_failure);
		pView = fragmentView.findViewById(R.id.index_progress);
		// The list starts hidden; pullview is passed with the progress and retry views to
		// ItemLoaderResult.setView in fill_listview.
		pullview.setVisibility(View.GONE);


		return fragmentView;
	}

	private void reload_gallery() {

		// The response must be a JSON array of arrays, each holding an image path at index 0 and
		// an optional link at index 1. Failures and parse errors leave the current banners
		// unchanged.
		conn.doGet("/banners", new JSONObject(), new ResponseCallback() {

			@Override
			public void resultHandler(String content) {
				try {
					JSONTokener tokener = new JSONTokener(content);
					JSONArray array = new JSONArray(tokener);
					ArrayList<GalleryAdapter.Item> banners = new ArrayList<GalleryAdapter.Item>();
					for (int i = 0; i < array.length(); i++) {

						JSONArray banner = array.getJSONArray(i);
						OtzLog.d(banner.toString());

						// The link goes in its own try, so a banner without one still shows, with
						// an empty tag.
						JSONObject link = new JSONObject();
						try {
							link.put("banner_link", banner.getString(1));
						} catch (Exception e) {
						}

						GalleryAdapter.Item item = new GalleryAdapter.Item();
						// For an entry ["/img/a.png","tab_1"], the URL is the server domain
						// followed by "/img/a.png" and the tag is {"banner_link":"tab_1"}.
						item.setUrl(String.format("%s%s", ServerConfigPrefrence.getServerDomain(), banner.getString(0)));
						item.setTag(link);
						banners.add(item);
					}
					galleryAdapter.setItems(banners);

					initGalleryPoints(galleryGroup, banners.size());
					// Starting far into the looping adapter leaves room to swipe backwards. With 4
					// banners it starts at 400000, and 400000 % 4 = 0, so the first banner matches
					// the first dot, which initGalleryPoints just focused.
					gallery.setCurrentItem(galleryAdapter.getSize() * 100000);
					gallery.startScroll();
				} catch (JSONException e) {
					OtzLog.e("error", e.toString());
				}
			}

			@Override
			public void resultJsonHandler(JSONObject json) {

			}

			@Override
			public void faultHandler(int code) {

			}
		}, "content");

	}

	private void fill_gallery() {
		// The request is issued before the adapter is attached; its callback fills galleryAdapter,
		// which is set on the pager on the next line.
		reload_gallery();
		gallery.setAdapter(galleryAdapter);

		galleryAdapter.setInfiniteLoop(true);
		gallery.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {
				if (galleryAdapter.getSize() == 0) {
					return;
				}
				// With 4 banners, position 400005 gives index 1: dot 1 gets the focused drawable
				// and every other dot the unfocused one. The bounds check skips positions whose
				// dots have not been built yet.
				int bannerIndex = position % (galleryAdapter.getSize());
				if (bannerIndex < groupViews.size()) {
					ImageView imgv = groupViews.get(bannerIndex);
					imgv.setBackgroundResource(R.drawable.page_indicator_focused);
					for (int j = 0; j < groupViews.size(); j++) {
						if (j < groupViews.size() && bannerIndex != j) {
							imgv = groupViews.get(j);
							imgv.setBackgroundResource(R.drawable.page_indicator_unfocused);
						}
					}
				}
			}
		});

		// auto scroll
		galleryHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
					// SCROLLER is the only message this handler acts on; any other what value is
					// ignored.
					case AdViewPager.SCROLLER:

						// Advances one page, then reposts the same message, so once started the
						// pager moves every 5000 ms until the messages stop.
						int index = gallery.getCurrentItem();
						index++;
						gallery.setCurrentItem(index);
						super.handleMessage(msg);
						galleryHandler.sendEmptyMessageDelayed(AdViewPager.SCROLLER, 5000);
						break;
				}

			}

		};
		gallery.setAutoHandler(galleryHandler);

	}

	private void fill_category() {
		// Each category becomes a TextView with width 0 and weight 1, so all of them share the row
		// equally, with the icon drawn above the label.
		List<CategoryGridAdapter.Item> categories = CategoryUtils.getIndexCats();
		for(int index = 0; index < categories.size(); index ++) {
			CategoryGridAdapter.Item category = categories.get(index);

			TextView v = new TextView(mActivity);
			v.setText(category.getName());
			int resourceId = CategoryUtils.getResourceId(category.getId(), mContext);
			Drawable imgicon = mContext.getResources().getDrawable(resourceId);
			DensityUtil.px2dip(mContext, imgicon.getIntrinsicWidth());
			DensityUtil.px2dip(mContext, imgicon.getIntrinsicHeight());
			// Bounds must be set for setCompoundDrawables to draw the icon; here the drawable's
			// intrinsic size is used.
			imgicon.setBounds(0, 0, imgicon.getIntrinsicWidth(), imgicon.getIntrinsicHeight());
			v.setCompoundDrawables(null, imgicon, null,null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			int margintop = getResources().getDimensionPixelSize(R.dimen.index_category_magin_top);
			params.setMargins(0, margintop, 0, 0);
			v.setTag(category);
			int paddingpixel = getResources().getDimensionPixelSize(R.dimen.index_category_interval);
			v.setCompoundDrawablePadding(paddingpixel);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setBackgroundResource(R.drawable.label_selector);
			int pixel = getResources().getDimensionPixelSize(R.dimen.index_category_font_size);
			// The dimension is read in pixels and converted back to sp, because setTextSize with
			// COMPLEX_UNIT_SP scales the value again.
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, DensityUtil.px2sp(mContext, pixel));
			v.setTextColor(getResources().getColor(R.color.c_6a6a6a));
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CategoryGridAdapter.Item item = ((CategoryGridAdapter.Item) v.getTag());
					OtzLog.d("tag click", item.toString());
					// The analytics event is guarded so that a failure, such as a tag with no cid,
					// is only logged and the search still opens.
					try {
						MobclickAgent.onEvent(v.getContext(), item.getTag().getCid());

					} catch (Exception e) {
						e.printStackTrace();
					}
					SearchUtils.startSearchActivity(v.getContext(), item.getTag());
				}
			});

			category_list1.addView(v, params);
		}

	}

	private void fill_listview() {

		pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				OtzLog.d("herer", "onrefresh");
				// A pull from the top stamps the last-updated label with the current date and time
				// and reloads page 1 into pullview. The end branch asks the loader for the next
				// page.
				if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					refreshView.getLoadingLayoutProxy().setReleaseLabel(
							refreshView.getContext().getString(R.string.loading_share_tip));

					loader.getItems(1, pullview);

				} else if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					loader.nextItems(pullview);
				}
			}
		});

		// One ScrollHandler is shared by the result callback, the auto-scroll loader, the finger
		// tracker and the adapter. The objects reference each other, so the links are completed
		// through setters after construction.
		ScrollHandler sh = new ScrollHandler();

		ItemLoaderResult itemResult = new ItemLoaderResult(mContext, listviewfooter, sh);
		// If the loader already exists from an earlier view, only its callback is replaced, so
		// results reach the newly inflated views.
		if (loader == null) {
			loader = new ItemLoader(mContext, "/list_items", new JSONObject(), itemResult);
		} else {
			loader.setCallBack(itemResult);
		}

		itemResult.setView(progressView, retryView, pullview, pView, this);

		AutoScrollLoader scroll = new AutoScrollLoader(sh, loader, listviewfooter);

		FingerTracker ft = new FingerTracker(scroll, sh);

		itemResult.setAutoScrollLoader(scroll);
		scroll.setFingerTrack(ft);

		listview.setOnScrollListener(scroll);
		listview.setOnTouchListener(ft);

		gridAdapter = new ItemListGridAdapter(listview, scroll, sh, null, ItemListGridAdapter.Item_Type.NORMAL, null, this);
		itemResult.setAdapter(gridAdapter);

		listview.setAdapter(gridAdapter);

		// First load of page 1; unlike the refresh path, no refresh view is passed.
		loader.getItems(1);
	}

	private void initGalleryPoints(ViewGroup vgroup, int size) {

		// The dot list is rebuilt from scratch on each banner response, so counts never mix with
		// an earlier response. Each dot gets a left margin of the indicator interval.
		groupViews = new ArrayList<ImageView>();
		vgroup.removeAllViews();
		for (int index = 0; index < size; index++) {

			try {
				LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				margin.setMargins(getResources().getDimensionPixelSize(R.dimen.viewpage_indicator_interval), 0, 0, 0);

				ImageView imageView = new ImageView(mContext);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				// Dot 0 starts focused to match the pager's start index, which is always a
				// multiple of the banner count.
				if (index == 0) {
					imageView.setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					imageView.setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
				vgroup.addView(imageView, margin);
				groupViews.add(imageView);
			} catch (Exception e) {

			}

		}
	}

	@Override
	public void onClick(View v) {
		OtzLog.i("onclick", "reload");
		progressView.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.GONE);
		loader.getItems(1);
		reload_gallery();
		pView.setOnClickListener(null);

	}
}
