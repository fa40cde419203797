/*
 * Click handler for item cells. It takes the SingleItem from the view's tag and passes it to
 * OnItemClick.onClick, or, when none was given, to Item.click with the stored context and loading
 * container.
 */
package com.bravenix.otzhe.listener;

import android.content.Context;
import android.view.View;

import com.bravenix.otzhe.adapter.ItemListAdapter;
import com.bravenix.otzhe.adapter.ItemListGridAdapter;
import com.bravenix.otzhe.utils.Item;
import com.bravenix.otzhe.utils.SingleItem;

public class ItemClickListener implements View.OnClickListener {
	
	private OnItemClick click;
	private Type typ = Type.GRID;
	private Context ctx;
	private Object loadingContainer;
	
	/**
	 * Leaves ctx and click null, so Item.click receives a null context.
	 */
	public ItemClickListener() {}
	
	public ItemClickListener(Context ctx, OnItemClick click) {
		this.ctx = ctx;
		this.click = click;
	}
	
	public ItemClickListener(Context ctx, OnItemClick click, Type typ) {
		this.ctx = ctx;
		this.click = click;
		this.typ = typ;
	}
	
	public ItemClickListener(Context ctx, OnItemClick click, Type typ, Object loadingContainer) {
		this.ctx = ctx;
		this.click = click;
		this.typ = typ;
		this.loadingContainer = loadingContainer;
	}

	@Override
	public void onClick(View view) {
		SingleItem t;
		// The tag class must match typ, which is GRID by default; a list tag read as a grid tag
		// throws ClassCastException.
		if(typ==Type.GRID) {
			ItemListGridAdapter.ItemTag tag = (ItemListGridAdapter.ItemTag) view.getTag();
			t = tag.tag;
		} else {
			ItemListAdapter.ItemTag tag = (ItemListAdapter.ItemTag)view.getTag();
			t = tag.tag;			
		}
		
		if(click!= null) 
			click.onClick(view, t);
		else 
			Item.click(ctx, t, loadingContainer);
	}
	
	public static enum Type {
		GRID, LIST
	}
}
