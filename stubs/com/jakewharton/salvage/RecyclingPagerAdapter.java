// Stand-in for the salvage library's RecyclingPagerAdapter: a PagerAdapter whose pages come from
// getView, handed a view released earlier through destroyItem when one is free.
package com.jakewharton.salvage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ArrayList<View> released = new ArrayList<View>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = released.isEmpty() ? null : released.remove(released.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	/** Lets the subclass's destroyItem(View, int, Object) take the page off, then keeps it for reuse. */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Unlike salvage, this does not remove the view from the container.
		super.destroyItem(container, position, object);
		released.add((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
