/*
 * Binds product JSON objects to grid cells of the normal_item layout. Each cell shows title,
 * price, struck-through original price, discount, a fixed sales label and a picture loaded in the
 * background from pic_url. Views are reused when the grid hands one back, and each cell's tag
 * holds the JSON object it last showed.
 */
package com.bravenix.otzhe.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Global;
import com.bravenix.otzhe.http.Util;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemGridAdapter extends BaseAdapter {
	private Activity ctx;
	private ArrayList<JSONObject> items;
	private GridView gridview;
	public ItemGridAdapter(Activity ctx, ArrayList<JSONObject> items, GridView gridview) {
		this.ctx = ctx;
		// A null list becomes empty so getCount can be read and addItems can append.
		if (items == null) {
		    this.items = new ArrayList<JSONObject>();
        }
        else {
		    this.items = items;
        }
		this.gridview = gridview;
	}
	/**
	 * Appends to the current list and refreshes; setItems instead swaps in the caller's list.
	 */
	public void addItems(ArrayList<JSONObject> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    
    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return  items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup p) {
		OtzLog.d("getView", String.valueOf(pos));
		LinearLayout v = null;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) 
				ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = (LinearLayout) inflater.inflate(R.layout.normal_item, null);
		} else {
			v = (LinearLayout) view;
		}

		JSONObject o = items.get(pos);
		TextView title = (TextView) v.findViewById(R.id.grid_item_title);
		TextView price = (TextView) v.findViewById(R.id.grid_item_price);
		TextView orig_price = (TextView) v.findViewById(R.id.grid_item_orig_price);
		TextView discount = (TextView) v.findViewById(R.id.grid_item_discount);
		TextView sales = (TextView) v.findViewById(R.id.grid_item_sales);
		ImageView img = (ImageView) v.findViewById(R.id.grid_item_image);
		try {
		    if (view != null) {
                JSONObject tag = (JSONObject)v.getTag();
                String url = tag.optString("pic_url");
                Bitmap bm = Global.maps.get(gridview.toString() + url);
                if (bm != null) {
                	Log.d("recyle", "");
                }
            }
			// getString throws JSONException when a key is missing, so fields after the missing
			// one keep whatever the reused view showed; the catch only prints the trace and the
			// cell is still returned.
			title.setText(o.getString("title"));
			price.setText(o.getString("price"));
			orig_price.setText(o.getString("orig_price"));
			// The strike-through flag is added to the paint's other flags.
			orig_price.setPaintFlags(orig_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			discount.setText(o.getString("discount"));
			// The sales label is a fixed string, not read from the JSON.
			sales.setText("n人购买");
			img.setScaleType(ScaleType.FIT_XY);
			Util.downloadImgBackground(ctx, img, o.getString("pic_url"), false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set after binding, so the next call that reuses this view finds the previous item's JSON
		// here.
		v.setTag(o);
		return v;
	}

	public void onScroll(int visibleFirstItem, int lastVisible, int visibleCount) {

	}
}
