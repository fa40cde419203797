/*
 * Builds category cells for a list or grid in one of five layouts picked by showType when the
 * adapter is made, and marks one position as selected through cur_pos. getView inflates the layout
 * for the mode and fills the name, plus a picture in the two image modes. It then applies
 * selection colors in the parent and filter modes on every call, whether the view is new or
 * reused. Neither setCurpos overload refreshes the list itself, so a new selection appears only
 * after the list redraws its cells.
 */
package com.bravenix.otzhe.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.prefrence.ServerConfigPrefrence;
import com.bravenix.otzhe.utils.CategoryUtils;

import java.util.ArrayList;

@SuppressLint("ResourceAsColor")
public class CategoryGridAdapter extends BaseAdapter {
	public static final float CATEGORY_TEXT_SIZE =18.0f;
	/**
	 * These are the showType values, one for each branch in getView; any other value leaves no
	 * layout to fill.
	 */
	public static final int CATEGORY_ITEM=2;
	public static final int CATEGORY_CHILD=1;
	public  static final int CATEGORY_PARENT=0;//首页显示一级分类
	public static final int CATEGORY_FILTER = 4;//refine list
	public static final int CATEGORY_ITEM_CHILD = 3;
	private Context context;
	private ArrayList<Item> items;
	private int showType=0;
	/**
	 * Selected position; it starts at 0, so the first cell is highlighted until a caller changes
	 * it, and -1 means no selection.
	 */
	private int cur_pos;
	public static class Item {
		private String _id;
		private String _name;
		private String _url;
		private int _resourceId;
		private Category _tag;
		public void setId (String val) { _id = val; }
		public String getId () { return _id; }
		public void setName (String val) { _name = val; }
		public String getName () { return _name; }
		public void setUrl (String val) { _url = val; }
		public String getUrl () { return _url; }
		public void setTag (Category category) { _tag = category; }
		public Category getTag () { return _tag; }
		public void setResourceId (int val) { _resourceId = val; }
		public int getResourceId () { return _resourceId; }
	}
	public CategoryGridAdapter(Activity ctx, ArrayList<Item> mlist,int showType) {
		context = ctx;
		items = mlist;
		this.showType=showType;
	}
	public CategoryGridAdapter(Context ctx, ArrayList<Item> mlist,int showType) {
		context = ctx;
		items = mlist;
		this.showType=showType;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, so callers read the Item from the list they passed in rather than through
		// the adapter.
		return null;
	}
	public void setCurpos(int pos){
		cur_pos=pos;
	}
	public int getCurpos(){
		return cur_pos;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int pos, View view, ViewGroup p) {
		View v = null;
		// a recycled view is only reused when no position is selected and it already shows this item
		if (view == null || cur_pos >= 0 || view.getTag() != items.get(pos)) {
			LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Item o = items.get(pos);
			TextView tv = null;
			if (showType==CATEGORY_PARENT) {
				v = inflater.inflate(R.layout.category_parent, p, false);
				tv = (TextView) v.findViewById(R.id.category_parent_name);
			}else if (showType==CATEGORY_CHILD) {
				v = inflater.inflate(R.layout.category_adapter_child, p, false);
				tv = (TextView) v.findViewById(R.id.tv_category_name);
			}else if(showType==CATEGORY_ITEM){
				// In this mode the picture comes from a local resource looked up by the category
				// id.
				v = inflater.inflate(R.layout.category_item, null);
				tv = (TextView) v.findViewById(R.id.category_name);
				ImageView img = (ImageView) v.findViewById(R.id.category_pic);
				img.setScaleType(ScaleType.FIT_XY);
				img.setImageResource(CategoryUtils.getResourceId(o.getId(), context));
			}else if(showType==CATEGORY_ITEM_CHILD){
				v = inflater.inflate(R.layout.category_item_child, null);
				tv = (TextView) v.findViewById(R.id.category_name);
				ImageView img = (ImageView) v.findViewById(R.id.category_pic);
				img.setScaleType(ScaleType.FIT_XY);
				Category cat=CategoryUtils.getCategoryById(o.getId());
				// The image key joins parent id and own id, so category 12 under parent 3 gives
				// 3_12, which is then put into the URL template from the server config.
				String resourceId= cat.getParentId()+"_"+o.getId();
				String url= String.format(ServerConfigPrefrence.getCategoryImgUrl(), resourceId);
				Util.downloadImgBackground(context, img, url, false);
			}else if(showType==CATEGORY_FILTER){
				v = inflater.inflate(R.layout.category_filter, null);
				tv = (TextView) v.findViewById(R.id.tv_category_name);
			}
			// tv is set only by the five branches above, so showType must equal one of the
			// constants.
			tv.setText(o.getName());
			v.setTag(o);
		} else {
			v = view;
		}
		// This runs for fresh and reused views alike, so a changed cur_pos shows on the next
		// redraw.
		if (showType==CATEGORY_PARENT) {
			View cpos=v.findViewById(R.id.current_pos);
			TextView name = (TextView) v.findViewById(R.id.category_parent_name);
			if (pos==cur_pos) {
				cpos.setVisibility(View.VISIBLE);
				ColorStateList csl=context.getResources().getColorStateList(R.color.category_parent_sel);
				name.setTextColor(csl);
			}else {
				// INVISIBLE rather than GONE keeps the indicator's space, so cells don't shift
				// when the selection moves.
				cpos.setVisibility(View.INVISIBLE);
				ColorStateList csl=context.getResources().getColorStateList(R.color.category_parent_nor);
				name.setTextColor(csl);
			}
		}else if (showType==CATEGORY_FILTER) {
			TextView tv = (TextView) v.findViewById(R.id.tv_category_name);
			// These are the unselected defaults; the selected color and background replace them
			// only when pos equals cur_pos.
			int textColor= R.color.category_filter_name;
			int bg= R.drawable.category_filter_nor;
			if (pos==cur_pos) {
				textColor= R.color.actionbar_bg;
				bg= R.drawable.category_filter_sel;
			}
			ColorStateList csl=context.getResources().getColorStateList(textColor);
			tv.setBackgroundResource(bg);
			tv.setTextColor(csl);
		}
		return v;
	}
	public void setCurpos(String tabLabel) {
		// Picks the first item whose Category tag has this name, and every item needs a tag for
		// the comparison. If none matches, cur_pos keeps its old value. An empty or null label
		// sets -1, which is also the only way getView will reuse a matching recycled view.
		if (!TextUtils.isEmpty(tabLabel)) {
			for (int i = 0; i < items.size(); i++) {
				if (tabLabel.equals(items.get(i).getTag().getName())) {
					cur_pos= i;
					return;
				}
			}
		}else{
			cur_pos=-1;
		}
	}
}
