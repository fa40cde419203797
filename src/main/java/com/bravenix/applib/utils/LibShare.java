package com.bravenix.applib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Shares by handing title, text, link and picture to the target app with ACTION_SEND. The share
 * methods answer 0 when handed on and 1 when the target app is not installed or takes no share.
 */
public class LibShare {

	/**
	 * Nothing to set up: no share SDK is used.
	 */
	public static void init(Context context) {
	}

	/**
	 * typ "WechatMoments" posts to Moments; any other typ ("Wechat") sends to a friend.
	 */
	public static int shareToWeixin(Context context, String title, String text, String picPath, String url, String typ) {
		Intent intent = shareIntent("com.tencent.mm", title, text, picPath, url);
		// setClassName after setPackage picks the exact activity. The check is on the literal, so
		// a null typ sends to a friend.
		intent.setClassName("com.tencent.mm", "WechatMoments".equals(typ) ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI");
		return send(context, intent);
	}

	public static int shareToWeibo(Context context, String title, String text, String picPath, String url) {
		return send(context, shareIntent("com.sina.weibo", title, text, picPath, url));
	}

	/**
	 * appName is what QQ's own SDK shows as the source; a share intent names its sender itself.
	 */
	public static int shareToQQ(Activity activity, String title, String text, String picPath, String url, String appName) {
		return send(activity, shareIntent("com.tencent.mobileqq", title, text, picPath, url));
	}

	public static void shareToSms(Activity activity, String message) {
		// No number after smsto: leaves the recipient to the user. Without an SMS app,
		// startActivity throws ActivityNotFoundException to the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", message);
		activity.startActivity(intent);
	}

	/**
	 * The link is appended to the text unless the text holds it already; a picture whose file
	 * does not exist is left out and the share goes as text.
	 */
	private static Intent shareIntent(String pkg, String title, String text, String picPath, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(pkg);
		// Needed because shareToWeixin and shareToWeibo may get a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// With a url, text must not be null. Text "abc" and url "u" give "abc u"; text "abc u"
		// stays as it is.
		intent.putExtra(Intent.EXTRA_TEXT, url == null || text.contains(url) ? text : text + " " + url);
		if (picPath != null && new File(picPath).exists()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picPath)));
		} else {
			intent.setType("text/plain");
		}
		return intent;
	}

	private static int send(Context context, Intent intent) {
		try {
			// The installed check comes first, so a missing app answers 1 without a start attempt.
			// ActivityNotFoundException covers an installed app that takes no such share.
			context.getPackageManager().getPackageInfo(intent.getPackage(), 0);
			context.startActivity(intent);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		} catch (ActivityNotFoundException e) {
			return 1;
		}
	}
}
