/*
 * Reports each page, named by Util.getUIName of the activity's toString, to Umeng and to the app's
 * own click agent on every resume and pause. The agent's start call on resume records the time
 * that its end call on pause turns into a duration.
 */
package com.bravenix.otzhe.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.umeng.analytics.MobclickAgent;

/**
 * The fragment twin of OtzheActivity: reports each page start and end to both analytics agents.
 */
public abstract class OtzheFragmentActivity extends SherlockFragmentActivity {

	@Override
	public void onResume(){
		super.onResume();
		try {
			MobclickAgent.onPageStart(Util.getUIName(this.toString()));
			MobclickAgent.onResume(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			// A separate try, so a Umeng failure does not stop this report; errors here are
			// dropped without a trace.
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
			// Ends the page before the pause event, using the start time stored on resume; with no
			// earlier start, no duration is sent.
			AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(this)).onPageEnd(Util.getUIName(this.toString()));
			AppClickAgent.getInstance(getApplicationContext(),ServerConfigPrefrence.getInstance(this)).onPause(Util.getUIName(this.toString()));
		}catch(Exception e){
		}
	}
}
