/*
 * Handles a favorite-button click. With an OnItemClick set, it passes the view's tag, which must
 * be a SingleItem, to onFav; otherwise it hands the view to Favorite.favorite with displayCount,
 * which defaults to true.
 */
package com.bravenix.otzhe.listener;

import android.view.View;

import com.bravenix.otzhe.utils.Favorite;
import com.bravenix.otzhe.utils.SingleItem;

public class FavClickListener implements View.OnClickListener {

	private OnItemClick click;
	private boolean displayCount;
	
	public FavClickListener() {
		this.displayCount = true;
	}
	
	public FavClickListener(OnItemClick click) {
		this.click = click;
		this.displayCount = true;
	}
	
	public FavClickListener(OnItemClick click, boolean displayCount) {
		this.click = click;
		this.displayCount = displayCount;
	}
	
	@Override
	public void onClick(View view) {
		if(click != null) {
			click.onFav((SingleItem)view.getTag());
		} else {
			Favorite.favorite(view, displayCount);
		}
	}

}
