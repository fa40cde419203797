/*
 * Builds intents that open the category browser or the category-items screen. startSearchActivity
 * maps a Category to extras by its type and id: channels pass a tag, parents and "all" entries
 * search by category name, the "bag" entry and non-numeric ids search by word, and numeric ids
 * pass the id itself. showBanner copies optional fields from a JSON object, and startKeywordSearch
 * runs a plain word search. Every item-screen launch uses grid layout with clear-top and
 * single-top flags, so an instance already in the task is brought forward and receives the new
 * intent.
 */
package com.bravenix.otzhe.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.activity.CategoryActivity;
import com.bravenix.otzhe.activity.CategoryItemsActivity;
import com.bravenix.otzhe.model.Category;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUtils {
	
	public static void startSearchActivity(Context context, Category cat) {
		Intent intent = new Intent();
		// A null category opens the category list instead, with no extras or flags.
		if(cat == null) {
			intent.setClass(context, CategoryActivity.class);
			context.startActivity(intent);
		}
		else {
			intent.setClass(context, CategoryItemsActivity.class);
			OtzLog.d(cat.toString());
			if(cat.getType().equals("channel")) {
				intent.putExtra("tag", cat.getCid());
			}
			else {
				// Looked up for every non-channel category, but read only by the "all",
				// non-numeric and one fixed-id branches.
				Category p_cat = CategoryUtils.getCategoryById(cat.getParentId());
				if(cat.isParent()) {
					intent.putExtra("categoryName", cat.getName());
					intent.putExtra("type", CategoryItemsActivity.CATEGORY);
				}
				else if(cat.getCid().indexOf("all") >= 0) {
					intent.putExtra("categoryName", p_cat.getName());
					intent.putExtra("type", CategoryItemsActivity.CATEGORY);
				}
				else if(cat.getCid().equals("bag")) {
					intent.putExtra("word", cat.getName());
					intent.putExtra("type", CategoryItemsActivity.WORD);
				}
				else if(!TextUtils.isDigitsOnly(cat.getCid())) {
					intent.putExtra("categoryName", p_cat.getName());
					intent.putExtra("word", cat.getName());
					intent.putExtra("type", CategoryItemsActivity.WORD);
				}
				else {
					// Numeric ids go through as categoryId with no type extra; only the one listed
					// id also carries its parent's name.
					intent.putExtra("categoryId", cat.getCid());
					if(cat.getCid().equals("50006846")) {
						intent.putExtra("categoryName", p_cat.getName());
					}
				}
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			intent.putExtra("layout", CategoryItemsActivity.GRID);
			context.startActivity(intent);
		}
	}
	public static void showBanner(Context context, JSONObject param) {
		Intent intent = new Intent();
		intent.setClass(context, CategoryItemsActivity.class);
		// A null param starts nothing.
		if(param != null) {

			OtzLog.d("banner param " + param.toString());
			// Each field has its own try, so a missing key drops only that extra.
			try {
				intent.putExtra("categoryName", param.getString("categoryName"));
			} catch (JSONException e2) {
			}
			try {
				intent.putExtra("price", param.getString("price"));
			} catch (JSONException e1) {
			}
			try {
				intent.putExtra("discount", param.getString("discount"));
			} catch (JSONException e1) {
			}
			try {
				intent.putExtra("title", param.getString("title"));
			} catch (JSONException e) {
			}
			intent.putExtra("type", CategoryItemsActivity.CATEGORY);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("layout", CategoryItemsActivity.GRID);
			context.startActivity(intent);
		}
		
	}
	
	public static void startKeywordSearch(Context mContext, String query) {
		Intent intent = new Intent();
		intent.setClass(mContext, CategoryItemsActivity.class);
		intent.putExtra("word", query);
		intent.putExtra("type", CategoryItemsActivity.WORD);
		intent.putExtra("layout", CategoryItemsActivity.GRID);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mContext.startActivity(intent);
	}
}
