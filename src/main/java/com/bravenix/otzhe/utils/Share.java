/*
 * Wraps the library share calls for three social apps and SMS, adding two analytics events per
 * share. Each item overload copies the item picture to external storage at the requested size and
 * builds a title from the price, the item title as text and a product URL, then calls the matching
 * text overload. The text overloads first check that the target app is installed and return 1 if
 * it is not; otherwise they log events and return whatever LibShare returns. SMS sharing has no
 * install check and returns nothing.
 */
package com.bravenix.otzhe.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bravenix.applib.http.FileCache;
import com.bravenix.applib.stats.AppClickAgent;
import com.bravenix.applib.utils.LibShare;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class Share {

	public static String getShareUrl(String item_id) {
		return "http://item.shop.example/item.htm?id=" + item_id;
	}

	public static int shareToQQ(Activity activity,String title, String text, String picUrl, String url){
		// The install check comes first, so a missing app records no share event.
		if(!isPackageInstalled(activity,"com.tencent.mobileqq")) {
			return 1;
		}
		try{
			MobclickAgent.onEvent(activity, Event.SHARE_BY_QQ);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(activity, ServerConfigPrefrence.getInstance(activity));
			analytics.onClickEvent(Event.SHARE_BY_QQ);
		}catch(Exception e) {
		}
		return LibShare.shareToQQ(activity, title, text, picUrl, url,activity.getString(R.string.app_name));
	}
	
	public static int shareToQQ(Activity activity,SingleItem item, int width, int height,boolean isGrid){
		File f = FileCache.copy_to_external(activity, Item.getItemPicUrl(activity, item,isGrid), width, height);
		// Only the file path is passed on, so the picUrl parameter of the text overload receives
		// this local path.
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		// The title fills the share-title format from resources with the price string, and the
		// item title becomes the body text.
		String title = String.format(activity.getString(R.string.item_share_title), item.price);
		String text = item.title;
		String url = getShareUrl(item.item_id);

		return shareToQQ(activity,title, text, path, url);
	}
	
	public static int shareToWeixin(Context context,String title, String text, String picPath, String url, String typ) {
		if(!isPackageInstalled(context,"com.tencent.mm")) {
			return 1;
		}
		try{
			// typ chooses which of the two MobclickAgent names is sent; any other value sends none
			// but still reaches LibShare.
			if(typ.equals("Wechat")){
				MobclickAgent.onEvent(context, Event.SHARE_BY_WEIXIN);
			}
			else if(typ.equals("WechatMoments")){
				MobclickAgent.onEvent(context, Event.SHARE_BY_MOMENTS);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(context, ServerConfigPrefrence.getInstance(context));
			// This event uses SHARE_BY_WEIXIN for every typ.
			analytics.onClickEvent(Event.SHARE_BY_WEIXIN);
		}catch(Exception e) {
		}
		return LibShare.shareToWeixin(context,title, text, picPath, url, typ);
	}
	
	public static int shareToWeixin(Context context,SingleItem item, String typ,int width, int height,boolean isGrid) {
		File f = FileCache.copy_to_external(context, Item.getItemPicUrl(context, item,isGrid), width, height);
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		String title = String.format(context.getString(R.string.item_share_title), item.price);
		String text = item.title;
		String url = getShareUrl(item.item_id);

		return shareToWeixin(context,title, text, path, url, typ);
	}
	
	public static int shareToWeibo(Context context,String title, String text, String picUrl, String url) {
		if(!isPackageInstalled(context,"com.sina.weibo")) {
			return 1;
		}
		/* send stats event */
		try {
			MobclickAgent.onEvent(context, Event.SHARE_BY_WEIBO);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(context, ServerConfigPrefrence.getInstance(context));
			analytics.onClickEvent(Event.SHARE_BY_WEIBO);
		}catch(Exception e) {
		}
		return LibShare.shareToWeibo(context, title, text, picUrl, url);
	}
	
	public static int shareToWeibo(Context context,SingleItem item, int width, int height,boolean isGrid) {
		File f = FileCache.copy_to_external(context, Item.getItemPicUrl(context, item,isGrid), width, height);
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		String title = String.format(context.getString(R.string.item_share_title), item.price);
		// Unlike the other item overloads, the product link is also appended to the text after
		// three spaces, so it appears in the body as well as in the url argument.
		String text = item.title + "   " + getShareUrl(item.item_id);
		String url = getShareUrl(item.item_id);

		return shareToWeibo(context,title, text, path, url);
	}
	
	public static void shareToSms(Activity activity,String message) {
		// The share starts before the events are logged.
		LibShare.shareToSms(activity, message);
		/* send stats event */
		try{
			MobclickAgent.onEvent(activity, Event.SHARE_BY_SMS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(activity, ServerConfigPrefrence.getInstance(activity));
			analytics.onClickEvent(Event.SHARE_BY_SMS);
		}catch(Exception e) {
		}
	}
	
	/**
	 * Asking for the package info and catching NameNotFoundException is the installed test;
	 * GET_META_DATA only widens what is fetched.
	 */
	public static boolean isPackageInstalled(Context context,String pkgname) 
	{
	    PackageManager packageManager = context.getPackageManager();

	    try {
	        packageManager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }

	    return true;
	}
}
