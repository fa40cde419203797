/*
 * Drives a once-per-second countdown in three hour, minute and second text views inside the given
 * view. Message 0 redraws and reschedules itself, and message 1 cancels pending ticks. Before
 * timestamp it counts down to timestamp, then to endtimestamp if one is set, and otherwise it
 * shows dashes.
 */
package com.bravenix.otzhe.listener;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.bravenix.otzhe.R;

public class BestTimeHandler extends Handler{
	private long timestamp;
	/**
	 * -1 means no end time, so once timestamp passes the countdown shows dashes.
	 */
	private long endtimestamp = -1;
	private View view;
	private int hour;
	
	
	public BestTimeHandler(View view) {
		this.view = view;
	}

	public long getEndtimestamp() {
		return endtimestamp;
	}

	public void setEndtimestamp(long endtimestamp) {
		this.endtimestamp = endtimestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0:
			long currentTime = System.currentTimeMillis();
			int remaining = -1;
			if(timestamp-currentTime > 0) {
				// Remaining milliseconds are cast to int, which holds about 24 days. E.g.
				// 3,725,000 ms is 3725 s, shown as 01:02:05.
				remaining = (int) (timestamp-currentTime);
			} else if(endtimestamp != -1) {
				remaining = (int) (endtimestamp - currentTime);
			}
			
			if(remaining > 0) {
				remaining = remaining/1000;
				int h = remaining/3600;
			    int m = (remaining%3600)/60;
				int s = remaining%60;
				((TextView)view.findViewById(R.id.best_header_hour)).setText(String.format("%02d", h));
				((TextView)view.findViewById(R.id.best_header_minute)).setText(String.format("%02d", m));
				((TextView)view.findViewById(R.id.best_header_seconds)).setText(String.format("%02d", s));

			} else {
				((TextView)view.findViewById(R.id.best_header_hour)).setText("--");
				((TextView)view.findViewById(R.id.best_header_minute)).setText("--");
				((TextView)view.findViewById(R.id.best_header_seconds)).setText("--");
			}
			// Each start call begins its own repeating chain of ticks; stop removes every queued
			// tick.
			this.sendEmptyMessageDelayed(0, 1000);
			super.handleMessage(msg);
			break;
		case 1:
			this.removeMessages(0);
			break;
		}
	}
	
	public void start() {
		start(1000);
	}
	
	public void start(int delay) {
	    this.sendEmptyMessageDelayed(0, delay);
    }
	
	public void stop() {
		this.sendEmptyMessageDelayed(1, 0);
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}
}
