/*
 * Shows a flat list of SingleItems as a ListView of two-cell rows, with the items kept in an
 * ItemsArray that is in memory or, when a table name is given, backed by SQLite. getView maps row
 * p to items 2p and 2p+1, and pull_data binds each cell's ItemTag and listeners. While the list
 * flings or a cover update is pending, cells are bound without pictures and marked updatePicture
 * false. A ScrollHandler UPDATE message then runs updatePictures, which fetches those pictures for
 * the visible rows and clears the pending flag. SHOW_TIP and HIDE_TIP show or hide a browse-time
 * tip taken from the top row.
 */
package com.bravenix.otzhe.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.FavClickListener;
import com.bravenix.otzhe.listener.ItemClickListener;
import com.bravenix.otzhe.listener.ItemLongClickListener;
import com.bravenix.otzhe.listener.OnItemClick;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.utils.Item;
import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;

public class ItemListGridAdapter extends ItemsAdapter {
	/**
	 * Only NORMAL turns on the favorite area (showfav in pull_data); BEST and BROWSE_LIST bind
	 * cells with it off.
	 */
	public enum Item_Type{NORMAL, BEST, BROWSE_LIST};
	
    /**
     * Tag of each row view: position is the row index, and left and right are the two cell views,
     * each carrying its own ItemTag.
     */
    public static class RowTag{
		    public int position;
		    public View left, right;
    };    
    /**
     * Per-cell view holder. tag is the SingleItem shown, and updatePicture false means
     * updatePictures must still start the picture download.
     */
    public static class ItemTag {
      public boolean showRecord;
      public SingleItem tag;
    	public ImageView image;
    	public boolean updatePicture;
    	public TextView title;
    	public TextView price;
    	public TextView discount;
    	public TextView orig_price;
    	public View fav_area, favView;
    	public TextView fav;
    	public TextView sales;  
    	public TextView browseTip;
    	public ImageView from;
    	public ImageView remind;
    	public View line3;
    	}; 
    
   private AutoScrollLoader mScroll;
	 private Context ctx;
	 private ListView mListView;
	 private ItemsArray  itemsArray;
	private FavClickListener favListener;
	private ItemClickListener itemListener;
	private ItemLongClickListener longClickListener;
	private  LayoutInflater inflater;
  private TextView browseTip;
	private Item_Type itemType;
	private ScrollHandler scrollHandler;
	private OnItemClick click;

	/**
	 * With no table name, items are held in memory.
	 */
	public ItemListGridAdapter(ListView parent, final AutoScrollLoader autoScroll, ScrollHandler scrollhandler, ArrayList<SingleItem> arrayList, Item_Type type, TextView browseTip, Object loadingCallback)
	{
		init(parent, autoScroll, scrollhandler, arrayList, type, browseTip, loadingCallback, null);
	}
	/**
	 * A non-null tbname makes ItemsArray drop and recreate a SQLite table of that name to hold the
	 * items.
	 */
	public ItemListGridAdapter(ListView parent, final AutoScrollLoader autoScroll, ScrollHandler scrollhandler, ArrayList<SingleItem> arrayList, Item_Type type, TextView browseTip, Object loadingCallback, String tbname)
	{
		init(parent, autoScroll, scrollhandler, arrayList, type, browseTip, loadingCallback, tbname);
	}
	private void init(ListView parent, final AutoScrollLoader autoScroll, ScrollHandler scrollhandler, ArrayList<SingleItem> arrayList, Item_Type type, TextView browseTip, Object loadingCallback, String tbname)
	{
		ctx = parent.getContext();
		itemsArray = new ItemsArray(tbname, ctx);
		itemsArray.setItems(arrayList);
		itemType = type;
		inflater = LayoutInflater.from(ctx);
		mListView = parent;
		
		mScroll = autoScroll;
		scrollHandler = scrollhandler;
		// Routes the handler's messages into this adapter; other message codes are ignored.
		scrollHandler.setmProc(new ScrollHandler.MessageProc(){
			public void run(int what) {
				switch(what)
				{
				case ScrollHandler.UPDATE:
					updatePictures();
					break;
				case ScrollHandler.HIDE_TIP:
					hideBrowse();
					break;
				case ScrollHandler.SHOW_TIP:
					showBrowse();
				break;
				}
			}});
		
		// One set of listeners is shared by every cell; setOnItemClick replaces them.
		itemListener = new ItemClickListener(ctx, null, ItemClickListener.Type.GRID, loadingCallback);
		longClickListener = new ItemLongClickListener(ItemLongClickListener.Type.GRID);
    favListener = new FavClickListener(null);
    this.browseTip = browseTip;
	}
	
	private void hideBrowse()
	{
    if(browseTip!= null)
      browseTip.setVisibility(View.GONE);
	}
	
	private void showBrowse()
	{
		// Needs a tip view and at least one attached row; the text comes from the first visible
		// row's left item.
		if(browseTip != null && mListView.getChildCount() > 0)
  		{
  			View v = mListView.getChildAt(0);
  			RowTag rt = (RowTag)v.getTag();
  	    if(rt != null){
  	        ItemTag tag = (ItemTag)rt.left.getTag();
            String tipstr = Item.get_browse_time_str(tag.tag);

            browseTip.setText(tipstr);
          browseTip.setVisibility(View.VISIBLE);
  	    	}
  		
  		}
	}
	
	/**
	 * Walks only the rows now attached to the ListView and starts a square width-by-width download
	 * for each cell still flagged. It then sets updatePicture so a repeated UPDATE does not fetch
	 * again. An empty right cell is already set true in pull_data, so it is skipped.
	 */
	private void updatePictures()
	{
		if(mListView == null)
			 return;
	
      int count = mListView.getChildCount();
      for(int i = 0; i < count; ++i)
      {
    	  View v = mListView.getChildAt(i);
				RowTag rt = (RowTag)v.getTag();
				if(rt != null){
				  // left tag
				    ItemTag tag = (ItemTag)rt.left.getTag();
				    if(!tag.updatePicture)
				    {
				    	int width = Item.getGridItemWidth(ctx);
				    	int height = width;
				    	Util.downloadImgBackground(ctx, tag.image,  Item.getItemPicUrl(ctx, tag.tag, true), false, width, height, true, rt.position, false) ;
				    	tag.updatePicture = true;
	            ItemsAdapter.ItemImageTag img_tag = (ItemsAdapter.ItemImageTag) tag.image.getTag();
		          img_tag.position = rt.position;
				    }
				    // right tag
				    tag = (ItemTag)rt.right.getTag();
            if(!tag.updatePicture)
            {
              int width = Item.getGridItemWidth(ctx);
              int height = width;
              Util.downloadImgBackground(ctx, tag.image,  Item.getItemPicUrl(ctx, tag.tag, true), false, width, height, true, rt.position, false) ;
              tag.updatePicture = true;
              ItemsAdapter.ItemImageTag img_tag = (ItemsAdapter.ItemImageTag) tag.image.getTag();
              img_tag.position = rt.position;
            }
						
			  }
			  
      }
      // Clearing the pending flag lets pull_data load pictures directly again, unless the list is
      // flinging.
      mScroll.setmPendingCoversUpdate(false);
	}
	
	public void setOnItemClick(OnItemClick onclick)
	{
		click = onclick;
	  // Cells that already have an ItemTag keep their old listeners, because pull_data attaches
	  // listeners only when a cell's tag is null.
	  itemListener = new ItemClickListener(ctx, click);
	  favListener = new FavClickListener(click);
	}
  @Override
	public void addItems(ArrayList<SingleItem> item_arraylist) {
      itemsArray.addItems(item_arraylist);
	    notifyDataSetChanged();
	}
  @Override
	public void setItems(ArrayList<SingleItem> item_arraylist) {
      // Sets lastupdatePosition to -1 on each visible cell's image tag, a value that matches no
      // row position, before the list rebinds.
      itemsArray.setItems(item_arraylist);
      int count = mListView.getChildCount();
      for(int i = 0; i < count; ++i)
      {
          View v = mListView.getChildAt(i);
		      RowTag rt = (RowTag)v.getTag();
		      if(rt != null){
		          ItemTag tag = (ItemTag)rt.left.getTag();
		          ItemImageTag img_tag = (ItemsAdapter.ItemImageTag) tag.image.getTag();
		          img_tag.lastupdatePosition = -1;
		          tag = (ItemTag)rt.right.getTag();
		          img_tag = (ItemsAdapter.ItemImageTag) tag.image.getTag();
		          img_tag.lastupdatePosition = -1;
		      }
		  }
		  notifyDataSetChanged();
	}

    @Override
    public int getCount() {
    	int datasize = itemsArray.count();
      // Rows hold two items, rounded up: 5 items give 5/2 + 5%2 = 2 + 1 = 3 rows, and 0 items give
      // 0 rows.
      return (datasize/2) + (datasize%2);
    }

    @Override
    public Object getItem(int position) {
        // A row stands for up to two items, so no single object is returned.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Rows themselves are not selectable; taps reach the per-cell click and long-click
        // listeners set in pull_data.
        return false;
    }

	  @Override
	  public boolean isEnabled(int position) {
	      return false;
	  }
	
	
	
	private void processBrowse()
	{
		// The tip shows while the list flings or the finger is still down.
		if(mScroll.getmScrollState() == OnScrollListener.SCROLL_STATE_FLING || !mScroll.getFingerTrack().isFingerUp())
		{
			showBrowse();
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		  View v;
        // A new row gets only its RowTag here; the cells' ItemTags are created on first bind in
        // pull_data.
        if(convertView == null){
            v = inflater.inflate(R.layout.list_grid_item, null);
            RowTag tag = new RowTag();
            tag.left = v.findViewById(R.id.list_grid_left);

            tag.right = v.findViewById(R.id.list_grid_right);
            v.setTag(tag);
        } else {
            v = convertView;
        }

        // With 5 items, row 2 binds item 4 on the left, and since 5 is not below 5, the right item
        // is null.
        SingleItem item1 = itemsArray.get(position * 2), item2;
        if((position * 2 + 1) < itemsArray.count()) {
        	item2 = itemsArray.get(position * 2 + 1);
        } else {
        	item2 = null;
        }
        

        pull_data(v, item1, item2, position);

        return v;
    }

	/**
	 * Binds one row. The left cell always gets o1, and the right cell gets o2 or is blanked.
	 * Picture loading is deferred when the list is flinging or a cover update is pending.
	 */
	private void pull_data(View v, SingleItem o1, SingleItem o2, int position) {
		final boolean showfav = itemType == Item_Type.NORMAL;

		// When true, cells are bound with updatePicture false so the next updatePictures fetches
		// their pictures.
		boolean pendingcoversupdate = mScroll.getmScrollState() == OnScrollListener.SCROLL_STATE_FLING ||mScroll.ismPendingCoversUpdate();
		RowTag rt = (RowTag) v.getTag();
		rt.position = position;
		if(rt.left.getTag() == null)
		{
			ItemTag t = Item.getItemTag(rt.left, true);
			rt.left.setTag(t);
			rt.left.setOnClickListener(itemListener);
			rt.left.setOnLongClickListener(longClickListener);
		}
		ItemTag itag = (ItemTag)rt.left.getTag();
		// Marks the item's side of the row for whatever reads is_left_align when the cell is
		// drawn.
		o1.is_left_align = true;
		itag.tag = o1;
    itag.updatePicture = !pendingcoversupdate;
    ItemImageTag img_tag = (ItemsAdapter.ItemImageTag) itag.image.getTag();
    img_tag.position = position;
		if(itemType == Item_Type.BROWSE_LIST)
		{
		}
		Item.pullListGridItem(ctx, itag, favListener, showfav, !pendingcoversupdate, position);
		if(rt.right.getTag() ==  null)
		{			
			ItemTag t = Item.getItemTag(rt.right, false);
			rt.right.setTag(t);
			rt.right.setOnClickListener(itemListener);
			rt.right.setOnLongClickListener(longClickListener);
		}
		ItemTag itag1 = (ItemTag)rt.right.getTag();
		if(o2 != null)
		{
			if(rt.right.getVisibility() != View.VISIBLE)
				rt.right.setVisibility(View.VISIBLE);
			o2.is_left_align = false;
			itag1.tag = o2;
		  itag1.updatePicture = !pendingcoversupdate;
			ItemImageTag img_tag1 = (ItemsAdapter.ItemImageTag) itag1.image.getTag();
      img_tag1.position = position;
			Item.pullListGridItem(ctx, itag1, favListener, showfav, !pendingcoversupdate, position);
		}
		else{
			// INVISIBLE keeps the row's layout width. updatePicture true stops updatePictures from
			// touching the empty cell, and line3 still follows showfav.
			itag1.tag = null;
			itag1.updatePicture = true;
			rt.right.setVisibility(View.INVISIBLE);
	      	itag1.line3.setVisibility(showfav? View.VISIBLE:View.GONE);
		}
		// Runs after every bind so the tip tracks the top row during a fling or drag.
		processBrowse();
	}

}
