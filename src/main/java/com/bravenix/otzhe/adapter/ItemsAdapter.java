/*
 * Base for item adapters that callers can refill or append to; ItemImageTag is the tag a cell's
 * image view carries, holding row positions.
 */
package com.bravenix.otzhe.adapter;

import android.widget.BaseAdapter;

import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;

public abstract class ItemsAdapter extends BaseAdapter {
    public static class ItemImageTag {
        public int position;
        public int lastupdatePosition;
        public Object tag;
    }

    public abstract void setItems(ArrayList<SingleItem> arraylist);
    public abstract void addItems(ArrayList<SingleItem> arraylist);
}
