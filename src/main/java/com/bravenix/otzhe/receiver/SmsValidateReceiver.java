/*
 * Listens for incoming SMS broadcasts. When the body of the first PDU mentions the app's name, it
 * pushes the first six-digit run in that body into the CheckCodeView given to the constructor.
 */
package com.bravenix.otzhe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.component.CheckCodeView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsValidateReceiver extends BroadcastReceiver {

	private CheckCodeView mView;

	public SmsValidateReceiver(CheckCodeView view) {
		mView = view;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle pudsBundle = intent.getExtras();
		if (pudsBundle != null) {
			Object[] pdusObjects = (Object[]) pudsBundle.get("pdus");
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdusObjects[0]);
			String text = message.getMessageBody();
			// Messages that don't mention the app name are ignored, so unrelated texts holding six
			// digits never fill the field.
			if(text.contains(context.getString(R.string.app_name))) {
				// extract the six-digit check code from the message
				Pattern p = Pattern.compile("(\\d{6})");
				Matcher m = p.matcher(text);
				// find() takes the first match; for a run such as 12345678 it yields 123456.
				if (m.find()) {
					String checkcode = m.group(1); 
					if(mView != null) {
						mView.setCheckCodeText(checkcode);
					}
				}
			}
		}
	}

}
