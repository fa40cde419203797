package com.bravenix.otzhe.listener;

import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.bravenix.otzhe.http.ItemLoader;

/**
 * Scroll listener that loads the next page near the list end. It also drives ScrollHandler
 * messages: UPDATE triggers a cover update, HIDE_TIP is sent 500 ms after the finger lifts, and
 * SHOW_TIP is sent while flinging or touching.
 */
public class AutoScrollLoader implements OnScrollListener {
	private ItemLoader loader;
	private View footView;
	private int visibleLastIndex;

	private int mScrollState;
	private boolean mPendingCoversUpdate;
	private ScrollHandler handler;
	private FingerTracker fingerTrack;
	private boolean isTheend = false;
	

	public AutoScrollLoader() {
	}
	
	public AutoScrollLoader(ItemLoader loader) {
		this.loader = loader;
	}
	
	public AutoScrollLoader(ItemLoader loader, View footView) {
		this.loader = loader;
		this.footView = footView;
	}
	
	public AutoScrollLoader(ScrollHandler handler, ItemLoader loader, View footView) {
		this.loader = loader;
		this.footView = footView;
		this.handler = handler;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		visibleLastIndex = firstVisibleItem + visibleItemCount;
		// This is set when the last visible row is within one row of the end.
		setTheend(firstVisibleItem + visibleItemCount >= totalItemCount - 1);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollState == OnScrollListener.SCROLL_STATE_FLING &&
        		scrollState != OnScrollListener.SCROLL_STATE_FLING) {
            if(handler != null && fingerTrack != null) {
                Message message = handler.obtainMessage(ScrollHandler.UPDATE);
                handler.removeMessages(ScrollHandler.UPDATE);
                // When a fling ends, the cover update runs at once if the finger is up. Otherwise
                // it waits 50 ms. Removing pending UPDATE messages first keeps only one queued.
                handler.sendMessageDelayed(message, fingerTrack.isFingerUp() ? 0 : 50);
            }
            mPendingCoversUpdate = true;
        } else if (scrollState ==  OnScrollListener.SCROLL_STATE_FLING) {
            mPendingCoversUpdate = false;
            if(fingerTrack != null) if(!fingerTrack.isFingerUp() && handler != null){
            	handler.removeMessages(ScrollHandler.UPDATE);
            }
        }

        // The messages below are sent only when both handler and fingerTrack are set.
        if(handler != null && fingerTrack != null) if(scrollState == OnScrollListener.SCROLL_STATE_FLING || !fingerTrack.isFingerUp()) {
            Message message = handler.obtainMessage(ScrollHandler.SHOW_TIP);
            handler.removeMessages(ScrollHandler.SHOW_TIP);
            handler.sendMessage(message);
        } else if(fingerTrack.isFingerUp()) {
            Message message = handler.obtainMessage(ScrollHandler.HIDE_TIP);
            handler.removeMessages(ScrollHandler.HIDE_TIP);
            handler.sendMessageDelayed(message, 500);
        }

        mScrollState = scrollState;


		if ((scrollState == OnScrollListener.SCROLL_STATE_IDLE)) {
			int lastIndex = view.getAdapter().getCount();
			// On idle, the next page is requested when the last visible index is within 5 rows of
			// the adapter count.
			if (lastIndex - 5 < visibleLastIndex) {
				if(footView != null) footView.setVisibility(View.VISIBLE);
				if(loader != null)loader.nextItems();
                mPendingCoversUpdate = false;
                if(handler != null) {
                    handler.removeMessages(ScrollHandler.UPDATE);
                }
			}
		}
	}

    public int getmScrollState() {
        return mScrollState;
    }

    public boolean ismPendingCoversUpdate() {
        return mPendingCoversUpdate;
    }

    public void setmPendingCoversUpdate(boolean val) {
        mPendingCoversUpdate = val;
    }

	public FingerTracker getFingerTrack() {
		return fingerTrack;
	}

	public void setFingerTrack(FingerTracker fingerTrack) {
		this.fingerTrack = fingerTrack;
	}

	public boolean isTheend() {
		return isTheend;
	}

	public void setTheend(boolean isTheend) {
		this.isTheend = isTheend;
	}
}
