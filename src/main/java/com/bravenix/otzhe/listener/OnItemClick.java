/*
 * Callbacks for tapping an item's view and for favouriting an item.
 */
package com.bravenix.otzhe.listener;

import android.view.View;

import com.bravenix.otzhe.utils.SingleItem;

public abstract class OnItemClick {

	public abstract void onClick(View v, SingleItem t);
	public abstract void onFav(SingleItem t);
}
