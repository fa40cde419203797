/*
 * Shows the newest items, sorted by online time with remind items included, in a pull-to-refresh
 * list. onCreateView builds the views, and onActivityCreated then starts three requests: the paged
 * item list, an update-info toast and the remind tip. The item list is wired from an ItemLoader,
 * an ItemLoaderResult, an AutoScrollLoader and a FingerTracker that share one ScrollHandler and
 * the footer view. Pulling from the start, or tapping retry, reloads page 1 through the same
 * loader.
 */
package com.bravenix.otzhe.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bravenix.applib.http.ParameterGet;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.adapter.ItemsAdapter;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.FingerTracker;
import com.bravenix.otzhe.listener.ItemLoaderResult;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewestFragment extends OtzheFragment implements View.OnClickListener {

	private ListView listview;
	private ItemsAdapter gridAdapter;
	private View listfooterView;
	private View progressView;
	private View retryView;
	private View pView;
	/**
	 * Created in load_data and reused by the refresh listener and onClick, so both rely on
	 * onActivityCreated having run.
	 */
	private ItemLoader loader;
	private View contentView;
	/**
	 * Banner linking to the remind list; its visibility is set by load_remind_notify.
	 */
	private View tip;

	public NewestFragment() {
		super("NewestFragment");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.newest, null);
		tip = v.findViewById(R.id.newest_tip_wnd);
		// 153 of 255 gives the banner background about 60% opacity.
		tip.getBackground().setAlpha(153);
		tip.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The tip hides itself before opening the remind list, so it is gone when the user
				// returns.
				tip.setVisibility(View.GONE);
				Intent intent = new Intent();
				intent.setClass(v.getContext(), CategoryItemsActivity.class);
				intent.putExtra("type", CategoryItemsActivity.REMIND);
				intent.putExtra("layout", CategoryItemsActivity.LIST);
				startActivity(intent);
			}
			
		});
		ImageView closeButton = (ImageView)v.findViewById(R.id.newest_close);
		closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				tip.setVisibility(View.GONE);
			}
			
		});
		final PullToRefreshListView pullview = (PullToRefreshListView) v
				.findViewById(R.id.newest_itemlistview);
		// Only pulling from the start is enabled here.
		pullview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				OtzLog.d("herer", "onrefresh");
				if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					// The label records when this refresh started, as an abbreviated date and
					// time.
					String label = DateUtils.formatDateTime(mContext,
							System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME
									| DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
							label);
					// A pull reloads page 1 rather than appending.
					loader.getItems(1, pullview);
				} else if (pullview.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
					loader.nextItems(pullview);
				}
			}

		});
		pullview.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				Log.d("newest", "lastitem");
			}
		});
		listview = pullview.getRefreshableView();
		listfooterView = inflater.inflate(R.layout.itemlist_loading_footer,
				null);
		// Added hidden; the footer is handed to ItemLoaderResult and AutoScrollLoader in
		// load_data, which toggle it while pages load.
		listfooterView.setVisibility(View.GONE);
		listview.addFooterView(listfooterView);
		progressView = v.findViewById(R.id.newest_progress_icon);
		retryView = v.findViewById(R.id.newest_load_failure);
		pView = v.findViewById(R.id.newest_progress);
		contentView = v.findViewById(R.id.newest_content);
		// Kept hidden until the first load; setView gives this view to ItemLoaderResult along with
		// the progress and retry views.
		contentView.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		OtzLog.d("newest", "created");
		// Runs here rather than in onCreate because the listview and footer exist only after
		// onCreateView.
		load_data();
		load_last_update();
		load_remind_notify();
	}

	public void onDestroy() {
		super.onDestroy();
		release();
	}

	public void onPause() {
		super.onPause();
		release();
	}

	/**
	 * Called on pause and destroy so that a loading footer is not left showing when the screen
	 * comes back.
	 */
	private void release() {
		if (listfooterView != null
				&& listfooterView.getVisibility() == View.VISIBLE) {

			listfooterView.setVisibility(View.GONE);
		}
	}
	private void load_remind_notify() {
		ParameterGet pget = new ParameterGet(
				ServerConfigPrefrence.getInstance(mContext), mContext, "/remind_start",
				new JSONObject(), new ParameterGet.Result() {

					@Override
					public void result(JSONObject r) {

					}
					@Override
					public void result(Map<String, String> r) {
						// The tip appears only when is_start is exactly "true"; any other value, a
						// missing key or a fault hides it.
						if (r.get("is_start") != null && r.get("is_start").equals("true")){
							tip.setVisibility(View.VISIBLE);
						}else{
							tip.setVisibility(View.GONE);
						}
					}

					@Override
					public void fault(int code) {
						tip.setVisibility(View.GONE);
					}

				}, false);
		pget.get();
	}
	private void load_last_update(){
		ParameterGet pget = new ParameterGet(ServerConfigPrefrence.getInstance(mContext), mContext, "/update_info", new JSONObject(), new ParameterGet.Result(){

			@Override
			public void result(JSONObject r) {
				
			}

			@Override
			public void result(Map<String, String> r) {
				// A "last update" toast is shown only when the server timestamp differs from the
				// one stored by Util.setLastUpdate; for example, if 1400000000 is stored and the
				// server sends it again, nothing is stored and the next-update branch runs
				// instead.
				boolean showLast = false;
				String lastUpdateTime = r.get("last_update_timestamp");
				String lastUpdateCount = r.get("last_update_count");
				if (lastUpdateTime != null && lastUpdateCount!=null){
					try{
					int numbers = Integer.parseInt(lastUpdateCount);
					// The timestamp may arrive with a fraction, for example "1400000000.5", so it
					// is parsed as a double and truncated.
					long timestamp = (long)(Double.parseDouble(lastUpdateTime));
					String lastupdate_str = Utils.timestampToDate(String.valueOf(timestamp));
					// A "--" result is taken as no usable date and suppresses the toast.
					if (!lastupdate_str.equals("--") &&
						!String.valueOf(timestamp).equals(Util.getLastUpdate(mContext))){
						Util.setLastUpdate(mContext, String.valueOf(timestamp));
						showLast = true;
						Utils.toastMsgLong(String.format(mContext.getString(R.string.newest_last_update_tip1),numbers, lastupdate_str),mContext);
					}
					}catch(Exception e){
						
					}
				}
				if (!showLast){
					String nextUpdateTime = r.get("next_update_timestamp");
					if (nextUpdateTime != null){
						try{
						long timestamp = (long)(Double.parseDouble(nextUpdateTime));
						String next_str = Utils.timestampToDate(String.valueOf(timestamp));
						if (!next_str.equals("--")){
							Utils.toastMsgLong(String.format(mContext.getString(R.string.newest_last_update_tip2),next_str),mContext);
						}
						}catch(Exception e){
							
						}
					}
				}
				
			}

			@Override
			public void fault(int code) {
				
			}
			
		}, false);
		pget.get();
	}
	private void load_data() {
		JSONObject params = new JSONObject();
		try {
			params.put("sortby", "online_time");
			params.put("include_remind_items", "true");
		} catch (JSONException e) {
		}
		// One ScrollHandler is shared by the result handler, scroll loader, finger tracker and
		// adapter.
		ScrollHandler sh = new ScrollHandler();
		ItemLoaderResult itemResult = new ItemLoaderResult(mContext,
				listfooterView, sh);
		loader = new ItemLoader(mContext, "/list_items", params, itemResult);
		AutoScrollLoader scroll = new AutoScrollLoader(sh, loader,
				listfooterView);
		FingerTracker ft = new FingerTracker(scroll, sh);
		// These links are set after construction because ItemLoaderResult and AutoScrollLoader
		// each need the other.
		itemResult.setAutoScrollLoader(scroll);
		scroll.setFingerTrack(ft);
		listview.setOnScrollListener(scroll);
		listview.setOnTouchListener(ft);

		gridAdapter = new ItemListGridAdapter(listview, scroll, sh, null,
				ItemListGridAdapter.Item_Type.NORMAL, null, this);
		itemResult.setAdapter(gridAdapter);
		listview.setAdapter(gridAdapter);
		// The fragment goes in as the click listener, so a retry reaches onClick below.
		itemResult.setView(progressView, retryView, contentView, pView, this);
		loader.getItems(1);
	}

	/**
	 * Shows progress, hides the retry view, reloads page 1 and removes pView's listener so that
	 * repeated taps do not start more loads.
	 */
	public void onClick(View v) {
		progressView.setVisibility(View.VISIBLE);
		retryView.setVisibility(View.GONE);
		loader.getItems(1);
		pView.setOnClickListener(null);

	}
	public void onStop(){
		super.onStop();
		// A dialog handed in through setProgressDialog is dismissed and dropped on stop, and also
		// on start below, so it never outlives a stop.
		if (mProgress != null){
    		mProgress.dismiss();
    		mProgress = null;
    	}
	}
	public void onStart(){
		super.onStart();
		if (mProgress != null){
    		mProgress.dismiss();
    		mProgress = null;
    	}
	}

}
