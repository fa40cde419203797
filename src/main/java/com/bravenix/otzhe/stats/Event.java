/*
 * Holds the string names that Favorite and Share pass as event identifiers to both analytics
 * calls. The fields are static but not final, so an assignment anywhere changes the name that
 * every later event uses.
 */
package com.bravenix.otzhe.stats;

public class Event {
	// Event names
	public static String EVENT_GOTO_TAOBAO = "GotoTaobao";
	public static String EVENT_USE_TAOKE = "UseTaoke";
	public static String EVENT_FAVORITE = "FavoriteItem";
	public static String EVENT_REMIND = "RemindItem";
	public static String EVENT_OPEN = "Open";
	
	/**
	 * One share name for each channel that Share records.
	 */
	public static String SHARE_BY_QQ = "ShareByQQ";
	public static String SHARE_BY_WEIXIN = "ShareByWeixin";
	public static String SHARE_BY_MOMENTS = "ShareByWeixinMoments";
	public static String SHARE_BY_WEIBO = "ShareByWeibo";
	public static String SHARE_BY_SMS = "ShareBySms";
	
	public static String EVENT_99 = "Index99";
	public static String EVENT_20 = "Index20";
	public static String EVENT_BK = "IndexBk";
	public static String EVENT_TM = "IndexTm";
	public static String EVENT_GOTO_TAOKE = "GotoTaoke";
	
}
