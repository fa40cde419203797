/*
 * Shows an array of words as a list, one built-in single-line text row per word, with the position
 * as item id. The array is read directly, so it must not be null.
 */
package com.bravenix.otzhe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per suggested word; each row's tag is its word, which the click listener reads.
 */
public class SuggestWordAdapter extends BaseAdapter {
	private Context ctx;
	private String[] words;

	public SuggestWordAdapter(Context ctx, String[] words) {
		this.ctx = ctx;
		this.words = words;
	}

	@Override
	public int getCount() {
		return words.length;
	}

	@Override
	public Object getItem(int pos) {
		return words[pos];
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A recycled row is reused as it is, so it must be a TextView, as simple_list_item_1
		// gives.
		TextView v = (TextView) (view != null ? view : LayoutInflater.from(ctx).inflate(
				android.R.layout.simple_list_item_1, parent, false));
		v.setText(words[pos]);
		v.setTag(words[pos]);
		return v;
	}
}
