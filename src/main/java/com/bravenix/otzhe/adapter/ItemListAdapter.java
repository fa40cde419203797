/*
 * Shows SingleItem rows in a ListView using the horizontal_item layout. getView records in each
 * row's ItemTag whether its picture may load now, which is false while the list flings or a cover
 * update is pending, and Item.pullListItem fills the row. When the ScrollHandler delivers UPDATE,
 * updatePictures downloads pictures for the visible rows so marked and clears the pending flag on
 * the AutoScrollLoader. Every row shares one click and one long-click listener built in the
 * constructor.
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

import com.bravenix.applib.utils.OtzLog;
import com.bravenix.otzhe.R;
import com.bravenix.otzhe.http.Util;
import com.bravenix.otzhe.listener.AutoScrollLoader;
import com.bravenix.otzhe.listener.ItemClickListener;
import com.bravenix.otzhe.listener.ItemLongClickListener;
import com.bravenix.otzhe.listener.ScrollHandler;
import com.bravenix.otzhe.utils.Item;
import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;

public class ItemListAdapter extends ItemsAdapter {
	private Context ctx;
	private ArrayList<SingleItem> items;
	private ItemClickListener itemListener;
    private ItemLongClickListener itemLongListener;
	private LayoutInflater inflater;
	private ListView mListView;
    private AutoScrollLoader mScroll;
	private ItemType itemType;
	private ScrollHandler scrollHandler;

	static public enum ItemType {
		FAVORITE,
		REMIND
	}
	
	/**
	 * Per-row holder kept as the row view's tag; position and tag name the bound item, and
	 * updatePicture tells whether its picture has been requested.
	 */
	static public class ItemTag {
		public ImageView image, from;
		public TextView title, price, discount, orig_price, sales, fav, remindInterval1,
			remindHour, remindMinute, remindSecond, remindInterval2;
		public View remindView;
		public TextView lesstime;
		public TextView lessTitle;
		public int position;
		public boolean updatePicture;
		public SingleItem tag;
	}
	
	public ItemListAdapter(ListView listView, AutoScrollLoader scroll, ScrollHandler scrollHandler,
                               ArrayList<SingleItem> items, ItemType itemType, Object loadingContainer) {
		// The context comes from the list view, so the list must exist before the adapter.
		ctx = listView.getContext();
		if (items == null) {
			this.items = new ArrayList<SingleItem>();
		} else {
			this.items = items;
		}
		this.itemType = itemType;
		inflater = LayoutInflater.from(ctx);
		this.mListView = listView;
        this.mScroll = scroll;
        this.scrollHandler = scrollHandler;
        // scrollHandler must not be null; only UPDATE messages are acted on, and other codes are
        // ignored.
        this.scrollHandler.setmProc(new ScrollHandler.MessageProc() {
            @Override
            public void run(int what) {
            	OtzLog.i("update2");
                switch (what) {
                case ScrollHandler.UPDATE:
                    updatePictures();
                    break;
                }
            }
        });
        this.itemListener = new ItemClickListener(ctx, null, ItemClickListener.Type.LIST, loadingContainer);
        this.itemLongListener = new ItemLongClickListener(ItemLongClickListener.Type.LIST);
	}
	
	// loads the pictures of visible rows that were skipped while scrolling
	private void updatePictures() {
        if (mListView == null) {
            return;
        }
        // Only the children on screen are walked, so rows bound later go through getView instead.
        final int count = mListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mListView.getChildAt(i);
            final ItemListAdapter.ItemTag tag = (ItemListAdapter.ItemTag) v.getTag();
            if (tag != null && !tag.updatePicture) {
                // Pictures are requested as squares as wide as a list item.
                int width = Item.getListItemWidth(ctx);
                int height = width;
                Util.downloadImgBackground(ctx, tag.image, 
                		Item.getItemPicUrl(ctx, tag.tag, false),
                		false, width, height, true, tag.position, false);
                // Marked so a second UPDATE doesn't download the same row again.
                tag.updatePicture = true;
                ItemImageTag img_tag = (ItemImageTag) tag.image.getTag();
                img_tag.position = tag.position;
            }
        }
        mScroll.setmPendingCoversUpdate(false);
    }
	@Override
	public void addItems(ArrayList<SingleItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
    
    @Override
    public void setItems(ArrayList<SingleItem> items) {
        this.items = items;
        // This runs before notifyDataSetChanged, so the rebind sees every visible image tag with
        // lastupdatePosition reset to -1.
        final int count = mListView.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mListView.getChildAt(i);
            final ItemListAdapter.ItemTag tag = (ItemListAdapter.ItemTag) v.getTag();
            if (tag != null) {
                ItemImageTag img_tag = (ItemImageTag) tag.image.getTag();
                img_tag.lastupdatePosition = -1;
            }
        }
        notifyDataSetChanged();
    }

    @Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null; row data is reached through each row's ItemTag instead.
		return  null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup p) {
		View v = null;
		if (view == null) {
			v = inflater.inflate(R.layout.horizontal_item, null);
			v.setTag(Item.getItemTag(v));
		} else {
			v = view;
		}

        final boolean updatePicture;
        // updatePicture is false during a fling or while an update is still pending; without both
        // the list and the loader it is always true.
        if (mListView != null && mScroll != null &&
        		(mScroll.getmScrollState() == OnScrollListener.SCROLL_STATE_FLING || mScroll.ismPendingCoversUpdate())) {
            updatePicture = false;
        } else {
            updatePicture = true;
        }

		SingleItem o = items.get(pos);
		ItemListAdapter.ItemTag tag = (ItemListAdapter.ItemTag) v.getTag();
		tag.tag = o;
		tag.position = pos;
		// Stored so updatePictures can find this row later if its picture was held back.
		tag.updatePicture = updatePicture;
		((ItemImageTag) tag.image.getTag()).position = pos;
		// pullListItem fills the row from the tag for the given itemType, receiving the
		// updatePicture decision and the position.
		Item.pullListItem(ctx, tag, itemType, updatePicture, pos);
		v.setOnClickListener(itemListener);
		v.setOnLongClickListener(itemLongListener);
		return v;
	}
}
