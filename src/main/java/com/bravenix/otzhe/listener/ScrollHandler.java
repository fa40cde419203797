/*
 * Handler that passes each message's what code, such as UPDATE, HIDE_TIP or SHOW_TIP, on to the
 * MessageProc set on it.
 */
package com.bravenix.otzhe.listener;

import android.os.Handler;
import android.os.Message;

public class ScrollHandler extends Handler {
	private MessageProc mProc;
	public static final int UPDATE = 0;
	public static final int HIDE_TIP = 1;
	public static final int SHOW_TIP = 2;
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive while no proc is set are dropped.
		if(mProc != null) {
			mProc.run(msg.what);
		}
	}
	public static abstract class MessageProc {
		public abstract void run(int what);
	}
	public MessageProc getmProc() {
		return mProc;
	}
	public void setmProc(MessageProc mProc) {
		this.mProc = mProc;
	}
}
