/*
 * Shows categories as an expandable list: each group row shows a Category name and an arrow, and
 * an expanded group shows a single child row. That row holds a grid of all the group's
 * sub-categories. Tapping a grid cell opens a search for that cell's Category through SearchUtils.
 */
package com.bravenix.otzhe.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.adapter.CategoryGridAdapter.Item;
import com.bravenix.otzhe.component.ScrollGridView;
import com.bravenix.otzhe.model.Category;
import com.bravenix.otzhe.utils.SearchUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class CategoryExpandAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	private List<Item> mGroupList;
	/**
	 * Parallel to mGroupList: the list at index g holds the sub-category items for group g.
	 */
	private ArrayList<ArrayList<Item>> mChildList;

	public CategoryExpandAdapter(Context context, ArrayList<Item> parents,
			ArrayList<ArrayList<Item>> childs) {
		mContext = context;
		mGroupList = parents;
		mChildList = childs;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Because each group has at most one child row, this is always 0 in practice; ids are
		// positions, hence hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, and convertView is ignored. The whole child list
		// goes to one grid, so childPosition is not used.
		View lv = LayoutInflater.from(mContext).inflate(
				R.layout.category_expand_children, null);
		ArrayList<Item> cats = mChildList.get(groupPosition);

		final ScrollGridView categoryView = (ScrollGridView) lv
				.findViewById(R.id.category_gridview);
		categoryView.setAdapter(new CategoryGridAdapter(mContext, cats, CategoryGridAdapter.CATEGORY_CHILD));
		categoryView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Expects each grid cell's tag to be an Item carrying a Category.
						Item item = (Item) view.getTag();
						Category cat = item.getTag();
						SearchUtils.startSearchActivity(view.getContext(), cat);
					}
				});
		return lv;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// at most one child row: the grid holding all sub-categories
		return mChildList.get(groupPosition).size() > 0 ? 1 : 0;
	}

	@Override
	public Object getGroup(int position) {
		return mGroupList.get(position);
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public long getGroupId(int position) {
		return position;
	}

	@Override
	public View getGroupView(int location, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View groupView = LayoutInflater.from(this.mContext).inflate(
				R.layout.category_expand_group, parent, false);
		Item item = mGroupList.get(location);
		Category cat = item.getTag();

		TextView nameView = (TextView) groupView
				.findViewById(R.id.tv_category_name);
		nameView.setText(cat.getName());

		ImageView img = (ImageView) groupView.findViewById(R.id.category_drop);
		// Non-parent categories and the one with cid "other" always get the side arrow. Other
		// groups show up or down depending on whether they are expanded.
		if (!cat.isParent() || cat.getCid().equals("other")) {
			img.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.category_left));
		} else if (isExpanded) {
			img.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.category_dropup));
		} else {
			img.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.category_dropdown));
		}

		// The row carries its Category as a tag for code that handles clicks on the group.
		groupView.setTag(cat);
		return groupView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
