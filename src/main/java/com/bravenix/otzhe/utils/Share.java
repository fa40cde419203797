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

	/**
	 * Returns 1 when the package checked here is not installed; otherwise returns what LibShare
	 * returns.
	 */
	public static int shareToQQ(Activity v,String title, String text, String picUrl, String url){
		if(!isPackageInstalled(v,"com.tencent.mobileqq")) {
			return 1;
		}
		try{
			MobclickAgent.onEvent(v, Event.SHARE_BY_QQ);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(v, ServerConfigPrefrence.getInstance(v));
			analytics.onClickEvent(Event.SHARE_BY_QQ);
		}catch(Exception e) {
		}
		return LibShare.shareToQQ(v, title, text, picUrl, url,v.getString(R.string.app_name));
	}
	
	/**
	 * Copies the item picture to external storage first and passes its local path as the picture
	 * to share.
	 */
	public static int shareToQQ(Activity v,SingleItem item, int width, int height,boolean isGrid){
		File f = FileCache.copy_to_external(v, Item.getItemPicUrl(v, item,isGrid), width, height);
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		// The title format string receives the price as its argument.
		String title = String.format(v.getString(R.string.item_share_title), item.price);
		String text = item.title;
		String url = getShareUrl(item.item_id);

		return shareToQQ(v,title, text, path, url);
	}
	
	public static int shareToWeixin(Context v,String title, String text, String picPath, String url, String typ) {
		if(!isPackageInstalled(v,"com.tencent.mm")) {
			return 1;
		}
		try{
			// Any typ other than "Wechat" or "WechatMoments" sends no Umeng event.
			if(typ.equals("Wechat")){
				MobclickAgent.onEvent(v, Event.SHARE_BY_WEIXIN);
			}
			else if(typ.equals("WechatMoments")){
				MobclickAgent.onEvent(v, Event.SHARE_BY_MOMENTS);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(v, ServerConfigPrefrence.getInstance(v));
			// Both Wechat variants are counted as one event in this agent, while Umeng tells them
			// apart by typ.
			analytics.onClickEvent(Event.SHARE_BY_WEIXIN);
		}catch(Exception e) {
		}
		return LibShare.shareToWeixin(v,title, text, picPath, url, typ);
	}
	
	public static int shareToWeixin(Context v,SingleItem item, String typ,int width, int height,boolean isGrid) {
		File f = FileCache.copy_to_external(v, Item.getItemPicUrl(v, item,isGrid), width, height);
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		String title = String.format(v.getString(R.string.item_share_title), item.price);
		String text = item.title;
		String url = getShareUrl(item.item_id);

		return shareToWeixin(v,title, text, path, url, typ);
	}
	
	public static int shareToWeibo(Context v,String title, String text, String picUrl, String url) {
		if(!isPackageInstalled(v,"com.sina.weibo")) {
			return 1;
		}
		/* send stats event */
		try {
			MobclickAgent.onEvent(v, Event.SHARE_BY_WEIBO);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(v, ServerConfigPrefrence.getInstance(v));
			analytics.onClickEvent(Event.SHARE_BY_WEIBO);
		}catch(Exception e) {
		}
		return LibShare.shareToWeibo(v, title, text, picUrl, url);
	}
	
	public static int shareToWeibo(Context v,SingleItem item, int width, int height,boolean isGrid) {
		File f = FileCache.copy_to_external(v, Item.getItemPicUrl(v, item,isGrid), width, height);
		String path = Uri.fromFile(f).getPath();
		OtzLog.d("path", path);

		String title = String.format(v.getString(R.string.item_share_title), item.price);
		// The item link goes into the text as well as the url, three spaces after the title.
		String text = item.title + "   " + getShareUrl(item.item_id);
		String url = getShareUrl(item.item_id);

		return shareToWeibo(v,title, text, path, url);
	}
	
	/**
	 * Unlike the other share targets, no app check is made and the stats are sent after sharing.
	 */
	public static void shareToSms(Activity v,String message) {
		LibShare.shareToSms(v, message);
		/* send stats event */
		try{
			MobclickAgent.onEvent(v, Event.SHARE_BY_SMS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		try {
			AppClickAgent analytics = AppClickAgent.getInstance(v, ServerConfigPrefrence.getInstance(v));
			analytics.onClickEvent(Event.SHARE_BY_SMS);
		}catch(Exception e) {
		}
	}
	
	/**
	 * Returns true only when the package manager knows the package.
	 */
	public static boolean isPackageInstalled(Context v,String pkgname) 
	{
	    PackageManager packageManager = v.getPackageManager();

	    try {
	        packageManager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }

	    return true;
	}
}
