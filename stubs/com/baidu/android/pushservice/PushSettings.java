// Stand-in for the Baidu push SDK's PushSettings: the debug switch (PushManager logs when on).
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	static boolean debugMode = false;

	public static void enableDebugMode(Context context, boolean debug) {
		debugMode = debug;
	}
}
