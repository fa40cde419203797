/*
 * Touch listener that records whether the finger is lifted, for AutoScrollLoader to read. When a
 * touch ends or is cancelled while the list isn't flinging, it replaces any queued UPDATE with an
 * immediate one and marks a cover update pending.
 */
package com.bravenix.otzhe.listener;

import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;

public class FingerTracker implements View.OnTouchListener {

	private AutoScrollLoader mScroll;

	private boolean mFingerUp;

	private ScrollHandler handler;
	
	public FingerTracker(AutoScrollLoader mScroll, ScrollHandler sh) {
		this.mScroll = mScroll;
		handler = sh;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (mFingerUp && mScroll.getmScrollState() != OnScrollListener.SCROLL_STATE_FLING) {
			Message message = handler.obtainMessage(ScrollHandler.UPDATE);
			handler.removeMessages(ScrollHandler.UPDATE);
			mScroll.setmPendingCoversUpdate(true);
			handler.sendMessage(message);
		}
		// Returning false leaves the event to the list.
		return false;
	}
	
	public boolean isFingerUp() {
		return mFingerUp;
	}
}
