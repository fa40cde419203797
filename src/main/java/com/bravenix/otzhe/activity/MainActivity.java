/*
 * Hosts the four-tab home screen and routes incoming intents. onCreate runs start-up calls, builds
 * four tab indicators that each keep a Boolean "selected" flag in their view tag, and then passes
 * the launch intent to processMessages. processMessages is also reached from onNewIntent. It posts
 * deferred work that can switch tab, start an activity named in an extra with extras taken from
 * JSON, or act on an item id found in the intent's URI. The tab listener restyles the indicators
 * using specs and tab_icon_resources, and the back button must be pressed twice to exit.
 */
package com.bravenix.otzhe.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.bravenix.applib.UserManager;
import com.bravenix.applib.stats.AppBasicAgent;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.SQLiteDBHelper;
import com.bravenix.otzhe.component.ActionBarController;
import com.bravenix.otzhe.fragment.BestFragment;
import com.bravenix.otzhe.fragment.MainFragment;
import com.bravenix.otzhe.fragment.MineFragment;
import com.bravenix.otzhe.fragment.NewestFragment;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.model.ActionBarConfig;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.otzhe.utils.Baidu;
import com.bravenix.otzhe.utils.Item;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("NewApi")
public class MainActivity extends OtzheFragmentActivity {
	private FragmentTabHost mTabHost;
	private ActionBarController mActionBar;
	/**
	 * Maps each tab tag ("index", "new", "best", "mine") to its position in the tab widget; the
	 * change listener unboxes the lookup, so every tag in use must be here.
	 */
	private Map<String, Integer> specs = new HashMap<String, Integer>();
	/**
	 * Icon ids per tab position: element 0 is the selected icon, element 1 the unselected one.
	 */
	private SparseArray<Integer[]> tab_icon_resources = new SparseArray<Integer[]>();
	/**
	 * Set by the first back press and cleared only in onStop; while true, the next back press
	 * exits.
	 */
	private boolean backTwice;
	private static String TAG="otzhe";
	
	/**
	 * Builds one tab indicator: icon, title in the given color resource, and a new-item dot that
	 * is visible only when showIndicator is true. The tag starts as Boolean false (not selected);
	 * the tab listener casts that tag to Boolean, so each indicator needs to come from here.
	 */
	private View getTabItemResource(String name, int icon, int color, boolean showIndicator) {
		View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.index_bar_widget, null);
		ImageView iv = (ImageView) v.findViewById(R.id.index_bar_icon);
		TextView tv = (TextView) v.findViewById(R.id.index_bar_title);
		ImageView iiv = (ImageView) v.findViewById(R.id.index_new_indicator);
		iiv.setVisibility(showIndicator? View.VISIBLE : View.INVISIBLE);
		iv.setImageResource(icon);
		tv.setText(name);
		tv.setTextColor(getResources().getColor(color));
		v.setTag(false);
		return v;
	}
    
	public ActionBarController getOurActionBar(){
		return mActionBar;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		UserManager.getInstance(this);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse rsp) {
			}
		});
		UmengUpdateAgent.update(this);
		LibShare.init(getApplicationContext());
		// A failure while sending the start-up stats is swallowed, so it cannot stop the activity
		// from being created.
		try{
			AppBasicAgent.getInstance(getApplicationContext(), ServerConfigPrefrence.getInstance(getApplicationContext()), AnalyticsConfig.getChannel(getApplicationContext())).send();
		}catch(Exception e){
		}
		OtzLog.i("remind notice",String.valueOf(UserConfigPrefrence.getInstance(getApplicationContext()).getBooleanKey("sell_notice")));
		if (UserConfigPrefrence.getInstance(getApplicationContext()).getBooleanKey("sell_notice")) {
			PushManager.startWork(getApplicationContext(), 0, Baidu.getMetaValue(this, "api_key"));
		}
		PushSettings.enableDebugMode(getApplicationContext() , false);
		// Positions 0 to 3 follow the order the tabs are added below; the "new" array also holds a
		// third id.
		Integer [] index_icon = {R.drawable.tabbar_02, R.drawable.tabbar_01};
		tab_icon_resources.append(0, index_icon);
		Integer [] new_icon = {R.drawable.tabbar_05, R.drawable.tabbar_03, R.drawable.tabbar_04};
		tab_icon_resources.append(1, new_icon);
		Integer [] best_icon = {R.drawable.tabbar_07,R.drawable.tabbar_06};
		tab_icon_resources.append(2, best_icon);
		Integer [] mine_icon = {R.drawable.tabbar_09, R.drawable.tabbar_08};
		tab_icon_resources.append(3, mine_icon);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		Bundle b = new Bundle();
		b.putString("key", "index");
		// The index tab is the one showing at start, so it gets its selected icon and accent color
		// and its tag is set to true; the other three start with icon element 1 and grey.
		View indexIcon = getTabItemResource(getString(R.string.tab_index), index_icon[0], R.color.c_ff4610, false);
		indexIcon.setTag(true);
		TabHost.TabSpec tab_index = mTabHost.newTabSpec("index").setIndicator(indexIcon);
		mTabHost.addTab(tab_index, MainFragment.class, b);
		specs.put("index", 0);
		
		// The dot on the second tab shows only when the intent has a non-zero lastupdate_timestamp
		// whose decimal string differs from Util.getLastUpdate. For example, an extra of 42
		// against a stored "41" shows it, while a missing extra (read as 0) or a stored "42" hides
		// it.
		long lastupdate = getIntent().getLongExtra("lastupdate_timestamp", 0);
		int newest_icon = new_icon[1];
		boolean showIndicator = false;
		if(lastupdate!=0 && !(String.valueOf(lastupdate).equals(Util.getLastUpdate(getApplicationContext())))){
			showIndicator = true;
		}
		Bundle b1 = new Bundle();
		System.out.print("hello git");
		b1.putString("key", "new");
		TabHost.TabSpec tab_new = mTabHost.newTabSpec("new").setIndicator(getTabItemResource(getString(R.string.tab_newest), newest_icon, R.color.c_bfc2c2, showIndicator));
		mTabHost.addTab(tab_new, NewestFragment.class, b1);
		specs.put("new", 1);
		
		Bundle b2 = new Bundle();
		b2.putString("key", "best");
		TabHost.TabSpec tab_best = mTabHost.newTabSpec("best").setIndicator(getTabItemResource(getString(R.string.tab_best), best_icon[1], R.color.c_bfc2c2, false));
		mTabHost.addTab(tab_best, BestFragment.class, b2);
		specs.put("best", 2);

		Bundle b3 = new Bundle();
		b3.putString("key", "mine");
		TabHost.TabSpec tab_mine = mTabHost.newTabSpec("mine").setIndicator(getTabItemResource(getString(R.string.tab_mine), mine_icon[1], R.color.c_bfc2c2, false));
		mTabHost.addTab(tab_mine, MineFragment.class, b3);
		specs.put("mine", 3);
		
		// Highlights the chosen tab, hides its dot and sets its tag to true, then dims every other
		// indicator whose tag is true.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				int spec = specs.get(tabId);
				mActionBar.showIndexIcon(spec, null);
				View mview = mTabHost.getTabWidget().getChildAt(spec);
				ImageView iv = (ImageView) mview.findViewById(R.id.index_bar_icon);
				TextView tv = (TextView) mview.findViewById(R.id.index_bar_title);
				ImageView iiv = (ImageView) mview.findViewById(R.id.index_new_indicator);
				if (iiv.getVisibility() != View.INVISIBLE) {
					iiv.setVisibility(View.INVISIBLE);
				}
				iv.setImageResource(tab_icon_resources.get(spec)[0]);
				tv.setTextColor(getResources().getColor(R.color.c_ff4610));
				mview.setTag(true);
				// The bound of 4 matches the tabs added above; changing the tab count means
				// updating this loop, specs and tab_icon_resources together.
				for (int i = 0; i < 4; i++) {
					if (i != spec) {
						mview = mTabHost.getTabWidget().getChildAt(i);
						boolean isselect = (Boolean) mview.getTag();
						if (isselect) {
							ImageView iv1 = (ImageView) mview.findViewById(R.id.index_bar_icon);
							TextView tv1 = (TextView) mview.findViewById(R.id.index_bar_title);
							iv1.setImageResource(tab_icon_resources.get(i)[1]);
							tv1.setTextColor(getResources().getColor(R.color.c_bfc2c2));
						}
					}
				}
			}
		});
		mTabHost.getTabWidget().setDividerDrawable(null);
		ActionBarConfig mConfig = new ActionBarConfig();
		mConfig.setUseFilter(false);
		mConfig.setUseSearchView(false);
		mConfig.setUseDropDown(false);
		mActionBar = new ActionBarController(this, getSupportActionBar(), mConfig);
		// Null makes processMessages read the launch intent.
		processMessages(null);
	}
	/**
	 * Both Handlers are created on the calling thread without a looper argument, so their messages
	 * are handled on a later pass of that thread's looper, after the current lifecycle callback
	 * has returned.
	 */
	private void processMessages(Intent intent){
		final Context ctx = getApplicationContext();
		final Intent sourceIntent = (intent==null) ? getIntent() : intent;
		Handler messageHandler = new Handler() {
		      public void handleMessage(Message msg) {
		    	  try{
		    		  // A missing or non-numeric tab_no makes parseInt throw, and that exception
		    		  // is swallowed; numbers outside 0 to 3 are ignored.
		    		  String tab_no = sourceIntent.getStringExtra("tab_no");
		    		  int tab_number = Integer.parseInt(tab_no);
		    		  if(tab_number>=0 && tab_number<4){
		    			  switchTab(tab_number);
		    		  }
		    	  }catch(Exception e){ }
		    	  // activity must be a fully qualified class name. A null value or this activity's
		    	  // own name starts nothing, and the outer catch swallows a class that cannot be
		    	  // found.
		    	  String activity = sourceIntent.getStringExtra("activity");
		    	  if((activity != null)&&(!activity.equals("com.bravenix.otzhe.activity.MainActivity"))){
		    		  try{
		    			  Class cls = Class.forName(activity);
		    	    	  Intent intent = new Intent();
		    	    	  intent.setClass(ctx, cls);
		    	    	  // Members of the JSON object are copied as extras by runtime type:
		    	    	  // Integer stays int, Double is narrowed to float, and anything else goes
		    	    	  // in as its string. For example, {"n":3,"p":2.5,"s":"a"} gives int n=3,
		    	    	  // float p=2.5f and String s="a". If parsing fails, the error is printed
		    	    	  // and the activity still starts with the extras added so far.
		    	    	  String extra = sourceIntent.getStringExtra("activity_extra");
		    	    	  if(extra != null){
		    	    		  try{
				    	    	  JSONTokener tokener=new JSONTokener(extra);
				    	    	  JSONObject json=new JSONObject(tokener);
				    	    	  Iterator<?> it = json.keys();
				    	    	  while(it.hasNext()){
				    	    		  String key = it.next().toString();
				    	    		  Object value = json.get(key);
				    	    		  if(value.getClass() == Integer.class){
				    	    			  intent.putExtra(key, (Integer)value);
				    	    		  }else if(value.getClass() == Double.class){
				    	    			  intent.putExtra(key, ((Double)value).floatValue());
				    	    		  }else{
				    	    			  intent.putExtra(key, value.toString());
				    	    		  }
				    	    	  }
		    	    		  }catch(Exception e){
		    	    			  e.printStackTrace();
		    	    		  }
		    	    	  }
		    	    	  startActivity(intent);
		    		  }catch(Exception e){
		    			  
		    		  }
		    	  }
		      }
		};
		messageHandler.sendEmptyMessage(0);
		// The data URI is handled separately from the extras: if Item extracts an id from it, the
		// id is passed on with the application context, and a null id does nothing.
		final Uri uri = sourceIntent.getData();
		if(uri != null){
			OtzLog.i("open url", uri.toString());
			Handler mHandler = new Handler(){
				 public void handleMessage(Message msg){
					 String iid = Item.getItemIdByUrl(uri.toString());
					 if(iid != null){
						Item.GotoTaobao(getApplicationContext(), iid);
					 }
				 }
			 };
		     mHandler.sendEmptyMessage(0);
		}
		
	}
	@Override
	public void onNewIntent(Intent intent){
		processMessages(intent);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onStop(){
		// After a return from the background, two back presses are needed again to exit.
		backTwice = false;
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Exceptions are printed and sent to the analytics error report instead of propagating;
	 * processMessages calls this only with 0 to 3.
	 */
	public void switchTab(int index){
		try{
			mTabHost.setCurrentTab(index);
		}catch(Exception ex){
			ex.printStackTrace();
			MobclickAgent.reportError(getApplicationContext(), ex);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// The first press sets backTwice and shows a hint toast. The second press records a close
		// event, closes and resets the database helper, and then lets the default handling finish
		// the activity. Failures in logging or closing are swallowed, so exit still goes ahead.
		if(backTwice){
			try{
				AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(getApplicationContext())).onEvent(AppClickAgent.CLOSE_EVENT, MainActivity.class.toString());
			}catch(Exception e){
			}
			try{
				SQLiteDBHelper.getInstance(getApplicationContext()).close();
				SQLiteDBHelper.resetHelper();
			}catch(Exception e){
			}
			super.onBackPressed();
		}else{
			backTwice = true;
			Util.toastMsg(getString(R.string.back_press_msg), getApplicationContext());
		}
	}
}
