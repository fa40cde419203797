/*
 * Acts as a ViewPager adapter with one page per tags entry; each entry's [1] is parsed as an hour
 * and its [2] is sent to the server as "timestamp". instantiateItem builds each page as a
 * pull-to-refresh list fed by an ItemLoader for "/list_ju_items", plus a BestTimeHandler counting
 * toward that hour. Both are stored by page position, so setToday can re-target live pages,
 * startAll, stopAll and clean can drive the timers, and destroyItem can drop them. SNotify reacts
 * to each page's first result by setting the header labels and, once the start time has passed,
 * the end time.
 */
package com.bravenix.otzhe.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.BestTimeHandler;
import com.bravenix.otzhe.listener.FingerTracker;
import com.bravenix.otzhe.listener.ItemLoaderResult;
import com.bravenix.otzhe.listener.OnItemClick;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.utils.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BestItemsAdapter extends PagerAdapter {

	Context ctx;
	/**
	 * Applies to every page: new pages read it in instantiateItem, and setToday pushes it to pages
	 * that already exist.
	 */
	boolean isToday = true;
	private OnItemClick click;
	/**
	 * Keyed by page position; entries are added in instantiateItem and removed in destroyItem, so
	 * they cover only pages the pager currently holds.
	 */
	private HashMap<Integer, BestTimeHandler> timers = new HashMap<Integer, BestTimeHandler>();
	private HashMap<Integer, ItemLoader> loaders = new HashMap<Integer, ItemLoader>();

	private List<String[]> tags;

	public BestItemsAdapter(Context act, List<String[]> tags) {
		// A null list is replaced by an empty one so that getCount returns 0.
		if (tags != null) {
			this.tags = tags;
		} else {
			this.tags = new ArrayList<String[]>();
		}

		ctx = act;
	}

	public void setOnItemClick(OnItemClick click) {
		this.click = click;
	}

	/**
	 * Live pages are re-targeted by setToday before notifyDataSetChanged, so they reload with the
	 * new list's timestamps.
	 */
	public void setTags(List<String[]> tags, boolean val) {
		this.tags = tags;
		isToday = val;
		setToday(val);
		notifyDataSetChanged();
	}

	public void setToday(boolean val) {
		isToday = val;
		Set<Integer> set = loaders.keySet();
		for (Iterator<Integer> intit = set.iterator(); intit.hasNext();) {
			Integer key = intit.next();
			// Positions that no longer exist in the new list are skipped but remain in the map.
			if (key < tags.size()) {
				ItemLoader loader = loaders.get(key);
				JSONObject params = loader.getParams();
				if (params == null) {
					params = new JSONObject();
				}
				try {
					params.put("timestamp", tags.get(key)[2]);
					params.put("today", isToday);
				} catch (JSONException e) {
				}
				loader.setParams(params);
				// Reloads from page 1 with the new timestamp and today flag.
				loader.getItems(1);
			}
		}

		for (Iterator<Integer> intit = timers.keySet().iterator(); intit
				.hasNext();) {
			Integer key = intit.next();
			BestTimeHandler task = timers.get(key);
			if (key < tags.size()) {
				// The timer gets the new hour, a start time recomputed for today or tomorrow, and
				// an end time of -1.
				int hour = Integer.parseInt(this.tags.get(key)[1]);
				task.setHour(hour);
				OtzLog.i("set", String.format("%d:%s", hour, isToday));
				task.setTimestamp(gettimestamp(task.getHour(), isToday));
				task.setEndtimestamp(-1);
			}
		}
	}
	
	/**
	 * Unlike stopAll, this also empties both maps, so startAll and setToday no longer reach any
	 * page afterwards.
	 */
	public void clean(){
		Set<Integer> set = timers.keySet();
		for (Iterator<Integer> intit = set.iterator(); intit.hasNext();) {
			Integer key = intit.next();
			try {
				BestTimeHandler task = timers.get(key);
				task.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		timers.clear();
		loaders.clear();
	}

	@Override
	public int getCount() {
		return this.tags.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	private void initital_time(View v) {
		((TextView) v.findViewById(R.id.best_header_hour)).setText("--");
		((TextView) v.findViewById(R.id.best_header_minute)).setText("--");
		((TextView) v.findViewById(R.id.best_header_seconds)).setText("--");
	}

	/**
	 * This returns the given hour at :00:00 on today's date, or on tomorrow's when istoday is
	 * false. For example, hour 10 with istoday false gives 10:00 tomorrow, from now plus one day.
	 */
	private long gettimestamp(int hour, boolean istoday) {
		long milli = Calendar.getInstance().getTimeInMillis();
		if (!istoday) {
			milli += DateUtils.DAY_IN_MILLIS;
		}
		
		Date t = Utils.timestampToDate(milli);

		Calendar cld = Calendar.getInstance();
		cld.setTime(t);

		cld.set(Calendar.HOUR_OF_DAY, hour);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		// MILLISECOND is not reset, so whatever milliseconds the Date carries remain. With hour
		// 10, today, and a current time of 14:23:45.678, the result is 10:00:00.678 today.
		return cld.getTime().getTime();
	}

	private BestTimeHandler addTimer(View v, int hour) {
		BestTimeHandler h = new BestTimeHandler(v);
		h.setTimestamp(gettimestamp(hour, isToday));
		h.setHour(hour);
		// The timer starts as soon as the page is built.
		h.start(0);
		return h;
	}

	/**
	 * Acts only on page-1 results. If the start time has already passed and items came back, the
	 * first item's end time, unless it is -1, becomes the timer's end. The header then shows the
	 * "before start" strings while the start time is still ahead, or the "2" variants once it has
	 * passed. For example, with a start at 10:00 and a current time of 11:00, the difference is
	 * negative, so the end time is set and the "2" labels are shown.
	 */
	public static class SNotify extends ItemLoaderResult.SuccessNotify {
		private BestTimeHandler task;
		private View headerView;

		public SNotify(BestTimeHandler task, View headerView) {
			this.task = task;
			this.headerView = headerView;
		}

		@Override
		public void result(ArrayList<JSONObject> items, int pageno) {
			if (pageno == 1) {

				if (items.size() > 0
						&& task.getTimestamp() - System.currentTimeMillis() < 0) {
					long end_time = Item.getItemLong(items.get(0),
							Item.ITEM_FIELD_END_TIME);
					OtzLog.i("time", String.valueOf(end_time));
					if (end_time != -1) {
						task.setEndtimestamp(end_time);
					}
				}

				TextView lv = (TextView) headerView
						.findViewById(R.id.best_header_left);
				TextView cv = (TextView) headerView
						.findViewById(R.id.best_header_center);

				if (task.getTimestamp() - System.currentTimeMillis() >= 0) {
					lv.setText(lv.getContext().getString(
							R.string.best_header_left));
					cv.setText(cv.getContext().getString(
							R.string.best_header_center));
				} else {
					lv.setText(lv.getContext().getString(
							R.string.best_header_left2));
					cv.setText(cv.getContext().getString(
							R.string.best_header_center2));
				}
			}
		}
	}

	@Override
	public Object instantiateItem(View v, final int pos) {

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vc = inflater.inflate(R.layout.best_items, null);

		final PullToRefreshListView pullview = (PullToRefreshListView) vc
				.findViewById(R.id.best_itemlistview);

		// The header and footer are added before setAdapter, which older platform versions
		// require. The footer stays hidden until loading shows it.
		ListView listview = pullview.getRefreshableView();
		View listviewfooter = inflater.inflate(R.layout.itemlist_loading_footer,
				null);
		listviewfooter.setVisibility(View.GONE);
		View header = inflater.inflate(R.layout.best_items_header, null);
		initital_time(header);
		listview.addHeaderView(header);
		listview.addFooterView(listviewfooter);

		JSONObject param = new JSONObject();

		try {
			// A JSONException is only printed, so the loader may start with an incomplete param
			// object.
			param.put("timestamp", this.tags.get(pos)[2]);
			param.put("today", isToday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// ScrollHandler, ItemLoaderResult, AutoScrollLoader and FingerTracker reference one
		// another, so all of them are built before being attached as the list's scroll and touch
		// listeners.
		ScrollHandler sh = new ScrollHandler();
		ItemLoaderResult loaderResult = new ItemLoaderResult(ctx,
				listviewfooter, sh);
		final ItemLoader loader = new ItemLoader(ctx, "/list_ju_items", param,
				loaderResult);
		AutoScrollLoader scroll = new AutoScrollLoader(sh, loader,
				listviewfooter);
		FingerTracker ft = new FingerTracker(scroll, sh);
		loaderResult.setAutoScrollLoader(scroll);
		scroll.setFingerTrack(ft);
		listview.setOnScrollListener(scroll);
		listview.setOnTouchListener(ft);

		ItemListGridAdapter gridAdapter = new ItemListGridAdapter(listview,
				scroll, sh, null, ItemListGridAdapter.Item_Type.BEST, null, null);
		gridAdapter.setOnItemClick(click);
		listview.setAdapter(gridAdapter);
		loaderResult.setAdapter(gridAdapter);

		pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling from the start stamps the last-updated label and reloads page 1.
				if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					String label = DateUtils.formatDateTime(ctx,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);

					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy()
							.setLastUpdatedLabel(label);
					loader.getItems(1,pullview);
				} else if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					loader.nextItems(pullview);

				}
			}
		});

		// The timer is registered, and SNotify is attached, before the first getItems call, so the
		// notifier is already in place when that page's first result arrives.
		BestTimeHandler task = addTimer(vc, Integer.parseInt(tags.get(pos)[1]));
		timers.put(pos, task);
		loaders.put(pos, loader);
		loaderResult.setSnotify(new SNotify(task, header));
		loader.getItems(1);
		((ViewPager) v).addView(vc);

		return vc;
	}

	@Override
	public void destroyItem(View collection, int pos, Object view) {

		// The cast assumes that the root of R.layout.best_items is a LinearLayout.
		BestTimeHandler h = timers.get(pos);
		h.stop();

		timers.remove(pos);
		loaders.remove(pos);

		((ViewPager) collection).removeView((LinearLayout) view);
	}

	/**
	 * Each timer's exception is caught separately, so one failing timer does not stop the rest
	 * from starting.
	 */
	public void startAll() {

		Set<Integer> set = timers.keySet();
		for (Iterator<Integer> intit = set.iterator(); intit.hasNext();) {
			Integer key = intit.next();
			try {
				BestTimeHandler task = timers.get(key);
				task.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The timers stay in the map, so a later startAll can restart them.
	 */
	public void stopAll() {
		Set<Integer> set = timers.keySet();
		for (Iterator<Integer> intit = set.iterator(); intit.hasNext();) {
			Integer key = intit.next();
			try {
				BestTimeHandler task = timers.get(key);
				task.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
