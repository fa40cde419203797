/*
 * Animation callback that, when the animation ends, makes clickView clickable again, hides
 * hideView and, if one was given, shows showView.
 */
package com.bravenix.otzhe.listener;

import android.view.View;
import android.view.animation.Animation;

public class RemindAnimationListener implements Animation.AnimationListener {
	View clickView;
	View hideView, showView;
	
	public RemindAnimationListener(View clickView, View hideView, View showView) {
		this.clickView = clickView;
		this.hideView = hideView;
		this.showView = showView;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		clickView.setClickable(true);
		hideView.setVisibility(View.GONE);
		// showView may be null, in which case only the hide takes place.
		if(showView != null)
			showView.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
