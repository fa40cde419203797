/*
 * Base activity that reports page visibility to two analytics agents. onResume opens a page record
 * and onPause closes it, both keyed by Util.getUIName of the instance's toString, so each resume
 * is paired with a pause under the same name.
 */
package com.bravenix.otzhe.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.umeng.analytics.MobclickAgent;

public abstract class OtzheActivity extends SherlockActivity {
	protected ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Each agent has its own try block, so a failure in one does not skip the other; super
		// runs first.
		try {
			MobclickAgent.onPageStart(Util.getUIName(this.toString()));
			MobclickAgent.onResume(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(this)).onPageStart(Util.getUIName(this.toString()));
		}catch(Exception e){
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		try {
			MobclickAgent.onPageEnd(Util.getUIName(this.toString()));
			MobclickAgent.onPause(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(this)).onPageEnd(Util.getUIName(this.toString()));
			AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(this)).onPause(Util.getUIName(this.toString()));
		}catch(Exception e){
		}
	}
	
	/**
	 * Stores a dialog that subclasses can reach through mProgress.
	 */
	public void setProgressDialog(ProgressDialog progress) {
		mProgress = progress;
	}
}
