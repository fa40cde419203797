/*
 * A ViewPager that pauses its externally supplied auto-advance Handler while a finger is down and
 * restarts it on release or cancel. It also gives the touch stream back to the parent once a drag
 * turns mostly vertical. startScroll and stopScroll post or remove the delayed SCROLLER message.
 * The isScrollRunning flag keeps repeated calls from stacking messages.
 */
package com.bravenix.applib.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class AdViewPager extends ViewPager {
	
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mFlag = true;
	public static final int SCROLLER = 10000;
	private boolean isScrollRunning = false;
	private Handler autoHandler;

	public AdViewPager(Context context) {
		super(context);
	}

	public AdViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    //记录起始位置、判断滑动动作
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    final float y = ev.getY();
	    final float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			mFlag = true;
			mLastMotionY = y;
			mLastMotionX = x;
			stopScroll();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startScroll();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the first move that is more than 5 px vertical and steeper than horizontal
			// releases the parent. mFlag then blocks this until the next ACTION_DOWN. For example,
			// dy=8 with dx=3 releases the parent, while dy=8 with dx=10 keeps the grip.
			if (mFlag && (Math.abs(y-mLastMotionY) > 5) && (Math.abs(y-mLastMotionY) > Math.abs(x-mLastMotionX))) {
				mFlag = false;
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	public void startScroll(){
		if(autoHandler!=null && !isScrollRunning){
			// The 5-second delay is only posted once setAutoHandler has supplied a handler; until
			// then both calls do nothing.
			autoHandler.sendEmptyMessageDelayed(SCROLLER, 5*1000);
			isScrollRunning = true;
		}
	}
	public void stopScroll(){
		if(autoHandler!=null && isScrollRunning){
			autoHandler.removeMessages(SCROLLER);
			isScrollRunning = false;
		}
	}

	public Handler getAutoHandler() {
		return autoHandler;
	}

	public void setAutoHandler(Handler autoHandler) {
		this.autoHandler = autoHandler;
	}
}
