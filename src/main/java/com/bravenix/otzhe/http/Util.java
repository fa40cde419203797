/*
 * Static helpers shared by the app's screens. They route an item click to an in-app web page or
 * the Taobao app, start background image downloads, turn network error codes into toasts, keep two
 * strings in default shared preferences, and parse a JSON list of second-based timestamps into
 * hour slots sorted by JuCompare. startItemUrl is the main entry: it checks whether the Taobao
 * package is installed and new enough, then calls startTaokeUrl, startTaobaoByUrl or
 * startIntentByUrl. The class keeps no state of its own; saved values live in shared preferences.
 */
package com.bravenix.otzhe.http;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravenix.applib.http.ResponseCallback;
import com.bravenix.applib.http.Utils;
import com.bravenix.applib.utils.DensityUtil;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.applib.utils.PackageUtils;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.activity.OtzheActivity;
import com.bravenix.otzhe.activity.TaokeActivity;
import com.bravenix.otzhe.fragment.OtzheFragment;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.prefrence.UserConfigPrefrence;
import com.bravenix.otzhe.stats.Event;
import com.bravenix.otzhe.utils.SingleItem;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Lint's API-level check is silenced for the class; executeOnExecutor in downloadImgBackground is
 * guarded by an SDK_INT >= 11 check.
 */
@SuppressLint("NewApi")
public class Util {
	final private static String TAG = "OTZ-util";
    /**
     * Orders getJuTimes entries by element 1, the hour as a decimal string, ascending; equal hours
     * compare as 0. For hours "9" and "14" it returns -1, so 9:00 sorts first. A non-numeric
     * element 1 throws NumberFormatException out of the sort.
     */
    public static class JuCompare implements Comparator<String []> {

		@Override
		public int compare(String[] lhs, String[] rhs) {
			int rel = 1;
			int hour1 = Integer.parseInt(lhs[1]);
			int hour2 = Integer.parseInt(rhs[1]);
			
			if(hour1 == hour2) {
				rel = 0;
			} else if(hour1 <= hour2)
					rel = -1;
			return rel;
		}
    	
    }

    public static String makeAppTaobaoUrlById(String id) {
        return String.format("taobao://item.taobao.com/item.htm?id=%s", id);
    }

    /**
     * The http form is used both for a new-enough Taobao app and for the in-app web page fallback.
     */
    public static String makeTaobaoUrlById(String id) {
        return String.format("http://item.taobao.com/item.htm?id=%s", id);
    }

    /**
     * Opens TaokeActivity on the link and item id, then logs an analytics event. The event call is
     * wrapped so an analytics failure is only printed; the activity has already been started by
     * then.
     */
    public static void startTaokeUrl(Context context, String url, String item_id) {
        Intent intent = new Intent();
        intent.setClass(context, TaokeActivity.class);
        intent.putExtra("taoke_link", url);
        intent.putExtra("item_id", item_id);
        context.startActivity(intent);
        try {
        	MobclickAgent.onEvent(context, Event.EVENT_USE_TAOKE);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static void startItemUrl(Context context, String taokeUrl, String item_id, Object loadingCallback) {
        boolean isTaobaoInstalled = PackageUtils.isTaobaoAppInstalled(context, ServerConfigPrefrence.getInstance(context));
        int tbVersion = PackageUtils.getTaobaoVersion(context, ServerConfigPrefrence.getInstance(context));
        // The supported version is stored as a float and truncated to int; e.g. 4.9 becomes 4, so
        // an installed version 4 counts as supported.
        int spttbVersion = (int) ServerConfigPrefrence.getInstance(context).getFloatKey(ServerConfigPrefrence.TAOBAO_SUPPORT_VERSION, ServerConfigPrefrence.DEFAULT_TAOBAO_SUPPORT_VERSION);
        boolean isSupportVersion = tbVersion >= spttbVersion;

        if(!TextUtils.isEmpty(taokeUrl) && !taokeUrl.equals("null")) {
            startTaokeUrl(context, taokeUrl, item_id);
        } else {
            if(isTaobaoInstalled && isSupportVersion) {
            	ProgressDialog progress = null;
            	// A progress dialog is shown only when loadingCallback is an OtzheFragment or
            	// OtzheActivity, and it is stored on that owner so it can be reached after this
            	// method returns; any other non-null object is ignored.
            	if(loadingCallback != null) {
            		if(loadingCallback instanceof OtzheFragment) {
            			progress = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading_goto_taobao));
            			OtzheFragment f = (OtzheFragment)loadingCallback;
            			f.setProgressDialog(progress);
            		} else if(loadingCallback instanceof OtzheActivity) {
            			progress = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading_goto_taobao));
            			OtzheActivity f = (OtzheActivity)loadingCallback;
            			f.setProgressDialog(progress);
            		}
            	}

                try {
                    startTaobaoByUrl(context, makeTaobaoUrlById(item_id));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // On a failed launch the dialog is dismissed here and the owner's reference is
                    // cleared, so the owner doesn't keep a dismissed dialog.
                    if(progress != null) {
                    	progress.dismiss();
                		if(loadingCallback instanceof OtzheFragment) {
                			((OtzheFragment)loadingCallback).setProgressDialog(null);
                		} else if(loadingCallback instanceof OtzheActivity) {
                			((OtzheActivity)loadingCallback).setProgressDialog(null);
                		}
                    }
                    Toast.makeText(context, R.string.goto_taobao_failure, Toast.LENGTH_SHORT).show();
                }
            } else if(isTaobaoInstalled) {
                try {
                    startTaobaoByUrl(context, makeAppTaobaoUrlById(item_id));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    startIntentByUrl(context, makeTaobaoUrlById(item_id));
                }
            } else {
                startIntentByUrl(context, makeTaobaoUrlById(item_id));
            }
        }

    }

    /**
     * Same target as startTaokeUrl, but without the item id extra or the analytics event.
     */
    public static void startIntentByUrl(Context context, String url){
        Intent intent = new Intent();
        intent.setClass(context, TaokeActivity.class);
        intent.putExtra("taoke_link", url);
        context.startActivity(intent);
    }

    /**
     * Sends a VIEW intent restricted to the default Taobao package; NEW_TASK lets a non-Activity
     * context start it. If nothing in that package handles the URL, startActivity throws
     * ActivityNotFoundException, which the callers in startItemUrl catch. Reaching the end always
     * returns true.
     */
    public static boolean startTaobaoByUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData( Uri.parse(url));
        intent.setPackage(ServerConfigPrefrence.DEFAULT_TAOBAO_PACKAGE);
        OtzLog.d(url);
        context.startActivity(intent);
        return true;
    }



    public static void downloadImgBackground(final Context act,
            final ImageView img, final String url, final boolean force) {
        // A width and height of 0, no memory cache and position -1 come from this overload.
        downloadImgBackground(act, img, url, force, 0, 0, false, -1);
    }

    /**
     * Passes isForce as true; every other argument goes through unchanged.
     */
    public static void downloadImgBackground(final Context act,
            final ImageView img, final String url, final boolean force,
            final int width, final int height, boolean memCache, int position) {
        downloadImgBackground(act, img, url, force, width, height, memCache, position, true);
    }

    public static void downloadImgBackground(final Context act,
            final ImageView img, final String url, final boolean force,
            final int width, final int height, boolean memCache, int position, boolean isForce) {

        AsyncImageDownload download = new AsyncImageDownload(act, url, img, force, memCache, position, isForce);
        download.setXY(width, height);
        // From API 11 the task runs on AsyncImageDownload's shared pool; older systems use plain
        // execute.
        if (Build.VERSION.SDK_INT >= 11) {
            ExecutorService threadPool = AsyncImageDownload.getThreadPool();
            download.executeOnExecutor(threadPool, "");
        } else {
            download.execute("");
        }
    }

    /**
     * Only NET_ERROR and SERVER_ERROR show a toast; any other code is only logged.
     */
    public static void toastMsg(int code, Context context) {
        OtzLog.d("error", String.valueOf(code));
        switch (code) {
        case ResponseCallback.NET_ERROR:
            Toast.makeText(context, context.getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
            break;
        case ResponseCallback.SERVER_ERROR:
            Toast.makeText(context, context.getString(R.string.server_error),
                    Toast.LENGTH_SHORT).show();
            break;
        }
    }
    
    public static void toastMsg(String msg, Context context) {
    	Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns an empty string when no version has been saved.
     */
    public static String getActivityVersion(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString("otzhe_activity_version", "");
    }

    public static void setActivityVersion(Context context, String ver) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("otzhe_activity_version", ver);
        // commit writes to disk before returning.
        editor.commit();
    }
    
    /**
     * Returns the filled or empty favorite icon according to item.is_favorite. Bounds are set to
     * the pixel sizes of the two dimens, so callers can draw it without sizing it.
     */
    public static Drawable getFavIcon(Context ctx, SingleItem item) {
    	int o_width = ctx.getResources()
                .getDimensionPixelSize(R.dimen.item_fav_icon_width);
        int o_height = ctx.getResources().getDimensionPixelSize(
                R.dimen.item_fav_icon_height);
        
        int width = DensityUtil.px2dip(ctx, o_width);
        int height = DensityUtil.px2dip(ctx, o_height);

        int iconRes = item.is_favorite ? R.drawable.item_fav : R.drawable.item_unfav;
        Drawable imgicon = ctx.getResources().getDrawable(iconRes);
        imgicon.setBounds(0, 0, o_width, o_height);
        
        return imgicon;
    }
    
    /**
     * Stored under its own key in the default preferences; getLastUpdate returns an empty string
     * until this is called.
     */
    public static void setLastUpdate(Context context, String val) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("otzhe_newest_lastupdate", val);
        editor.commit();
    }
    
    public static String getLastUpdate(Context context) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(context);
        return sp.getString("otzhe_newest_lastupdate", "");
    }

    /**
     * Appends a 430x430 suffix to any URL without ".jpg_", including non-jpg ones. E.g. "…/a.jpg"
     * becomes "…/a.jpg_430x430q90.jpg", while "…/a.jpg_200x200.jpg" is returned unchanged. A null
     * URL comes back as null.
     */
    public static String getItemPicUrl(String url) {
        String endswith = "_430x430q90.jpg";
        if(url != null) {
            if(url.indexOf(".jpg_") == -1) {
                url += endswith;
            }
        }
        return url;
    }
    
    /**
     * Parses a JSON array of Unix times in seconds into [label, hour, original string] triples
     * sorted by hour. Each value is multiplied by 1000 to get milliseconds, and the hour is read
     * in the device's default time zone. Entries that aren't numbers are skipped, and malformed
     * JSON yields an empty list.
     */
    public static List<String []> getJuTimes(String content) {
    	List<String []> items = new ArrayList<String[]>();
    	String[] field;
    	JSONTokener tokener = new JSONTokener(content);
    	try {
            JSONArray array = new JSONArray(tokener);
            for (int i = 0; i < array.length(); i++) {
            	try {
            		String t = array.getString(i);
            		Date dt = Utils.timestampToDate(Long.parseLong(t) * 1000);
            		Calendar cld = Calendar.getInstance();
            		cld.setTime(dt);
            		int hour = cld.get(Calendar.HOUR_OF_DAY);
            		// E.g. a time whose local hour is 10 yields the label "10:00 开抢", then "10",
            		// then the input string; element 1 is what JuCompare sorts on.
            		field = new String[] { String.format("%d:00 开抢", hour), String.valueOf(hour), t};
            		items.add(field);
            	} catch (Exception e) {
            	}
            }
    	} catch (JSONException e) {
    	}

    	// Collections.sort is stable, so entries with equal hours keep the array's order.
    	Collections.sort(items, new JuCompare());
    	return items;
    }
    
    /**
     * Returns the text between the last dot and the first "@", as in a default Object.toString:
     * "a.b.MainUI@41f2" gives "MainUI". Throws StringIndexOutOfBoundsException when there is no
     * "@" or it comes before the last dot.
     */
    public static String getUIName(String o) {
    	int start = o.lastIndexOf(".");
    	int end = o.indexOf("@");
    	return o.substring(start + 1, end);
    }

    /**
     * Encodes with the platform default charset.
     */
    public static InputStream string2InputStream(String content)  {  
        return new ByteArrayInputStream(content.getBytes());
    }
    
    /**
     * Reads the user's boolean stored under NETWORK_KEY.
     */
    public static boolean getNoPictureMode(Context context) {
    	return UserConfigPrefrence.getInstance(context).getBooleanKey(UserConfigPrefrence.NETWORK_KEY);
   }
}
