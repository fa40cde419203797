/*
 * Base for the app's fragments: it keeps the attaching activity and its application context for
 * subclasses, and reports page start and end under fragmentName to two analytics agents in
 * onResume and onPause. Each report has its own try block, so a failure in one agent neither skips
 * the other nor breaks the lifecycle call. It also holds a progress dialog handed in by
 * setProgressDialog.
 */
package com.bravenix.otzhe.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.umeng.analytics.MobclickAgent;

public abstract class OtzheFragment extends Fragment{
	protected Activity mActivity;
	protected Context mContext;
	@Override
	public 	void onAttach(Activity activity) {
		OtzLog.d("obtain activity reference now.");
		super.onAttach(activity);
		mActivity = activity;
		// The application context stays valid after the activity goes away; both fields are null
		// before onAttach.
		mContext = activity.getApplicationContext();
	}
	protected ProgressDialog mProgress;
	private String fragmentName;
	public OtzheFragment(String name){
		fragmentName = name;
	}
	public void onResume() {
		super.onResume();
		try{
		MobclickAgent.onPageStart(fragmentName); // 统计页面
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Any failure here is ignored silently, unlike the report above.
			AppClickAgent.getInstance(mActivity.getApplicationContext(), ServerConfigPrefrence.getInstance(mContext)).onPageStart(fragmentName);
			} catch(Exception e){
		}
	}
	public void onPause() {
		super.onPause();
		try{
		MobclickAgent.onPageEnd(fragmentName);
		} catch(Exception e){
			e.printStackTrace();
		}
		try{
			AppClickAgent.getInstance(mActivity.getApplicationContext(), ServerConfigPrefrence.getInstance(mContext)).onPageEnd(fragmentName);
			} catch(Exception e){
		}
	}
	public void setProgressDialog(ProgressDialog progress){
		mProgress = progress;
	}
}
