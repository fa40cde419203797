/*
 * Builds the "mine" screen, which shows a logged-out or a logged-in panel depending on whether
 * UserManager returns a username, then fills the favourite, notice and browse counts from a
 * "/user_info" request after first resetting them to zero. The views looked up in onCreateView are
 * written again on each onResume. onClick dispatches on view id to open activities, switch Baidu
 * push and the network preference kept in UserConfigPrefrence, or delete the app's cached files. A
 * reflective package-size query hands its result to an inner observer, which stores the cache size
 * in a field.
 */
package com.bravenix.otzhe.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.bravenix.applib.UserManager;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.AboutActivity;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.activity.ConversationActivity;
import com.bravenix.otzhe.activity.InviteActivity;
import com.bravenix.otzhe.activity.LoginActivity;
import com.bravenix.otzhe.http.ItemLoader;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.otzhe.utils.Baidu;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends OtzheFragment implements View.OnClickListener{
	private RelativeLayout mUnlogin;
	private RelativeLayout mLogin;
	private TextView mUsername;
	private TextView mNotice;
	private TextView mFav;
	private TextView mHands;
	/**
	 * Set in bytes by PkgSizeObserver when the asynchronous package-size query reports back; zero
	 * until then.
	 */
	private long cacheSize;
	private UserConfigPrefrence mConfig;
	private final static String TAG = "OTZ-mine";
	/**
	 * Turns a byte count into a short unit string such as kilobytes or megabytes; needs mContext,
	 * so it only works after onAttach.
	 */
	private String formateFileSize(long size){
		return Formatter.formatFileSize(mContext, size);
	}
	public MineFragment() {
		super("MineFragment");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
		// Runs on every resume, so a login finished in LoginActivity shows up as soon as the user
		// comes back to this screen.
		refreshUserInfo();
	}

	/**
	 * A null username counts as logged out; either way the counts below are reloaded.
	 */
	private void refreshUserInfo() {
		String username = UserManager.getInstance(mContext).getUsername();
		if (username == null) {
			mUnlogin.setVisibility(View.VISIBLE);
			mLogin.setVisibility(View.GONE);
		} else {
			mUnlogin.setVisibility(View.GONE);
			mLogin.setVisibility(View.VISIBLE);
			mUsername.setText(username);
		}
		refreshInfo();
	}

	private void refreshInfo() {
		// Zeros go in first so that old numbers do not stay on screen while the request is
		// pending, or after a failure, since fault does nothing.
		makeDefaultInfo();
		ItemLoader loader = new ItemLoader(mContext, "/user_info", new JSONObject(), new ItemLoader.InfoResult(){

			@Override
			public void result(JSONObject result) {
				OtzLog.d(result.toString());
				try {
					// Keys are read in order, and a missing key throws: with fav_count present but
					// notify_count absent, the favourite count updates while the notice and browse
					// fields keep their zero defaults.
					mFav.setText(""+result.getInt("fav_count"));
					mNotice.setText(String.format(mContext.getString(R.string.notice_msg),result.getInt("notify_count")));
					mHands.setText(""+result.getInt("browse_count"));
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}

			@Override
			public void fault(int code) {
				
			}
			
		});
		loader.getInfo();
	}
	/**
	 * 用来获取缓存的数据大小的
	 * @param pkgName
	 */public void queryPacakgeSize(String pkgName)
     {
         // A null package name is ignored and nothing is queried.
         if(pkgName == null){
            return;
         }
         // getPackageSizeInfo is looked up on the runtime PackageManager class; the sizes arrive
         // later through PkgSizeObserver and are not returned here.
         PackageManager pm = mContext.getPackageManager();
         //这里使用了java反射，需要掌握反射的知识
         try
         {
             //通过反射机制获得该隐藏方法
             Method getPackageSizeInfo = pm.getClass().
             getDeclaredMethod("getPackageSizeInfo", String.class, 
             IPackageStatsObserver.class);
             //调用该方法，并且传入相关参数
             getPackageSizeInfo.invoke(pm, pkgName, new PkgSizeObserver());
         }
         catch (Exception e)
         {
             // Any failure, whether lookup, access or invocation, ends here and is only logged.
             OtzLog.e(TAG, "NoSuchMethodException");
         }
     }
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Loaded before the checkboxes because their initial states are read from it.
		mConfig = UserConfigPrefrence.getInstance(mContext);
		View v = inflater.inflate(R.layout.mine, null);
		mUnlogin = (RelativeLayout) v.findViewById(R.id.mine_unlogin);
		mLogin = (RelativeLayout) v.findViewById(R.id.mine_login);
		mUsername = (TextView) v.findViewById(R.id.mine_username);
		mNotice = (TextView) v.findViewById(R.id.notice_new_btn);
		mFav = (TextView) v.findViewById(R.id.mine_fav_count);
		mHands = (TextView) v.findViewById(R.id.mine_record_count);
		v.findViewById(R.id.mine_favroite).setOnClickListener(this);
		v.findViewById(R.id.mine_record).setOnClickListener(this);
		CheckBox network_btn = (CheckBox)v.findViewById(R.id.set_network_btn);
		// Each checkbox starts from its saved preference, and onClick writes the new state back
		// under the same key.
		network_btn.setChecked(mConfig.getBooleanKey(UserConfigPrefrence.NETWORK_KEY));
		network_btn.setOnClickListener(this);
		CheckBox notice_btn = (CheckBox)v.findViewById(R.id.sell_notice_btn);
		notice_btn.setChecked(mConfig.getBooleanKey("sell_notice"));
		notice_btn.setOnClickListener(this);
		v.findViewById(R.id.invite_friend).setOnClickListener(this);
		v.findViewById(R.id.clear_cache).setOnClickListener(this);
		v.findViewById(R.id.feedback).setOnClickListener(this);
		v.findViewById(R.id.about).setOnClickListener(this);
		v.findViewById(R.id.mine_remind).setOnClickListener(this);
		v.findViewById(R.id.mine_unlogin_btn).setOnClickListener(this);
		return v;
	}
  /**
   * Binder callback for the package-size query; it copies the cache size into the outer field and
   * logs the other sizes.
   */
  public class PkgSizeObserver extends IPackageStatsObserver.Stub {
	
	@Override
	public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
			throws RemoteException {
		cacheSize = pStats.cacheSize;                                  //缓存大小
		long datasize = pStats.dataSize;                               //数据大小
		long codesize = pStats.codeSize;                               //应用程序大小
		OtzLog.i(TAG, "cachesize--->" + cacheSize + " datasize---->" + datasize
				+" codeSize---->"+codesize);
	}
}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	/**
	 * 手机清理缓存
	 * @param context
	 */
    public static void cleanInternalCache(Context context) {
       // Only the contents are removed, so the cache, files and external cache directories
       // themselves remain; the files directory is emptied too, not just the caches.
       deleteFilesByDirectory(context.getCacheDir());
       deleteFilesByDirectory(context.getFilesDir());
       // Any exception from the external cache directory is swallowed, so the toast in onClick
       // still shows.
       try{
    	   deleteFilesByDirectory(context.getExternalCacheDir());
       }catch(Exception e){
    	   
       }
   }

	/**
	 * Recursive: each subdirectory is emptied before its own delete, because File.delete cannot
	 * remove a directory that still has entries; a null, missing or non-directory argument does
	 * nothing.
	 */
	private static void deleteFilesByDirectory(File directory) {
	    if (directory != null && directory.exists() && directory.isDirectory()) {    
	        for (File item : directory.listFiles()) {
	            if(item.isDirectory()){
	                deleteFilesByDirectory(item);
	            }
	            item.delete();  
	        }
	    }
	}
	public void onClick(View view) {
		// A fresh Intent is built on every click; the toggle and clear-cache cases never use it.
		Intent intent  = new Intent();
		switch(view.getId()){
		case R.id.mine_unlogin_btn:
			intent.setClass(view.getContext(), LoginActivity.class);
			startActivity(intent);
			break;
		case R.id.mine_favroite:
			intent.setClass(view.getContext(), CategoryItemsActivity.class);
			intent.putExtra("type", CategoryItemsActivity.FAVORITE);
			intent.putExtra("layout", CategoryItemsActivity.LIST);
			mActivity.startActivity(intent);
			// overridePendingTransition follows startActivity so the slide applies to this launch;
			// favourites slide in from the left, and the record list below slides in from the
			// right in a grid layout.
			mActivity.overridePendingTransition(R.animator.animator_leftin, R.animator.animator_rightout);
			break;
		case R.id.mine_record:
			intent.setClass(view.getContext(), CategoryItemsActivity.class);
			intent.putExtra("type", CategoryItemsActivity.FOOT);
			intent.putExtra("layout", CategoryItemsActivity.GRID);
			mActivity.startActivity(intent);
			mActivity.overridePendingTransition(R.animator.animator_rightin, R.animator.animator_leftout);
			break;
		case R.id.mine_remind:
			intent.setClass(view.getContext(), CategoryItemsActivity.class);
			intent.putExtra("type", CategoryItemsActivity.REMIND);
			intent.putExtra("layout", CategoryItemsActivity.LIST);
			startActivity(intent);
			break;
		case R.id.sell_notice_btn:
			// The checkbox has already toggled when the click arrives, so isChecked gives the new
			// state.
			boolean notice_checked = ((CheckBox)view).isChecked();
			if (notice_checked){
				PushManager.startWork(mContext, 0,Baidu.getMetaValue(mContext, "api_key"));
			}else{
				PushManager.stopWork(mContext);
			}
			
			// Saved after push is started or stopped, under the same "sell_notice" key that
			// onCreateView reads back.
			mConfig.setBooleanKey("sell_notice", notice_checked);
			break;
		case R.id.invite_friend:
			intent.setClass(view.getContext(), InviteActivity.class);
			startActivity(intent);
			break;
		case R.id.set_network_btn:
			boolean network_checked = ((CheckBox)view).isChecked();
			mConfig.setBooleanKey(UserConfigPrefrence.NETWORK_KEY, network_checked);
			break;
		case R.id.clear_cache:
			// A static method called through this; it deletes synchronously on the UI thread
			// before the toast.
			this.cleanInternalCache(view.getContext());
			Toast.makeText(view.getContext(), R.string.clear_cache_finish, 10).show();
			break;
		case R.id.feedback:
			intent.setClass(view.getContext(), ConversationActivity.class);
			startActivity(intent);
			break;
		case R.id.about:
			intent.setClass(view.getContext(), AboutActivity.class);
			startActivity(intent);
			break;
		}
	}
	/**
	 * The notice line goes through the same format string as the loaded value, with 0 in place of
	 * the count.
	 */
	private void makeDefaultInfo(){
		mFav.setText("0");
		mNotice.setText(String.format(mContext.getString(R.string.notice_msg),0));
		mHands.setText("0");
	}

}
