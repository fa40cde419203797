/*
 * Feeds a ViewPager with one ImageView per Item, recycled through RecyclingPagerAdapter, and can
 * present the list as an endless loop. getView maps the pager position back into the list and
 * fills the holder stored as the view's tag. It then shows an optional placeholder and starts the
 * background download. A click on the image is logged and passed to the ItemClick given at
 * construction, if any.
 */
package com.bravenix.otzhe.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.jakewharton.salvage.RecyclingPagerAdapter;
import com.bravenix.applib.http.WebUtil;
import com.bravenix.otzhe.http.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class GalleryAdapter extends RecyclingPagerAdapter {
    private Context ctx;
    private ArrayList<Item> datalist;

    public GalleryAdapter(Context act, ArrayList<Item> datalist) {
        this.ctx = act;
        // A null list becomes an empty one so getSize and getCount can read it.
        if (datalist != null) {
            this.datalist = datalist;
        } else {
            this.datalist = new ArrayList<Item>();
        }
    }
    private ItemClick click;
    public GalleryAdapter(Context act, ArrayList<Item> datalist, ItemClick click) {
        ctx = act;
        this.click=click;
        if (datalist != null) {
            this.datalist = datalist;
        } else {
            this.datalist = new ArrayList<Item>();
        }
	}
	public void addItem(ArrayList<Item> items) {
        this.datalist.addAll(items);
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<Item> items) {
        this.datalist = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list gives 0 even in loop mode; otherwise loop mode reports Integer.MAX_VALUE
        // pages so the user can keep swiping, and getView wraps the position.
        return getSize() > 0 ? isInfiniteLoop() ? Integer.MAX_VALUE : getSize() : 0;
    }

    public int getSize() {
        return this.datalist.size();
    }

    @Override
    public void destroyItem(View collection, int pos, Object view) {
        ((ViewPager) collection).removeView((ImageView) view);
    }

    public static class ViewHolder {
        public ImageView imageView;
        public JSONObject tag;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
    	ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The ImageView itself is the page view; the holder rides on its tag so a recycled
            // view keeps its image reference.
            convertView = holder.imageView = new ImageView(ctx);
            holder.imageView.setScaleType(ScaleType.FIT_XY);
            convertView.setTag(holder);
            
            holder.imageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					Log.d("gallery", view.getTag().toString());
					if (click != null) {
						// The clicked ImageView is passed on; its tag is the holder, whose tag
						// field is the JSON of the item bound to it last.
						click.click(view);
					}
				}
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Wraps loop positions into the list: with 3 items, page 7 shows item 1.
        int pos = position % getSize();
        holder.tag = datalist.get(pos).getTag();
		String url=this.datalist.get(pos).getUrl();
		// show the placeholder resource only while the picture is not cached yet
		if (WebUtil.isPictureInCache(this.ctx, url, 0, 0)) {
		}else if(this.datalist.get(pos).getResourceId()!=-1){
			// The Item default resourceId of -1 means no placeholder, so a recycled view keeps its
			// previous picture until the download sets a new one.
			holder.imageView.setImageResource(this.datalist.get(pos).getResourceId());
		}
		// The download is started every time, cached or not, with the item's forceRefresh flag
		// passed along.
		Util.downloadImgBackground(this.ctx, 
				holder.imageView, 
				url,
				this.datalist.get(pos).isForceRefresh());
        
        return convertView;
    }

    public boolean isInfiniteLoop() {
        return infiniteLoop;
    }

    public void setInfiniteLoop(boolean infiniteLoop) {
        // Doesn't call notifyDataSetChanged, so the new page count is seen only after the next
        // refresh.
        this.infiniteLoop = infiniteLoop;
    }

    private boolean infiniteLoop = false;

    public static abstract class ItemClick {
    	public abstract void click(View view);
    }
    public static class Item {
        private String _url;
        private String _desc;
        private JSONObject _tag;
        private int resourceId=-1;
        /**
         * forceRefresh starts false and is handed to the image download in getView.
         */
        private boolean forceRefresh = false;
        public void setUrl (String val) { _url = val; }
        public String getUrl () { return _url; }
        public void setDesc (String val) { _desc = val; }
        public String getDesc () { return _desc; }
        public void setTag (JSONObject tag) {
            this._tag = tag;
        }
        public JSONObject getTag () {
            return this._tag;
        }
		public boolean isForceRefresh() {
			return forceRefresh;
		}
		public void setForceRefresh(boolean forceRefresh) {
			this.forceRefresh = forceRefresh;
		}
		public int getResourceId() {
			return resourceId;
		}
		public void setResourceId(int resourceId) {
			this.resourceId = resourceId;
		}
    }
}
