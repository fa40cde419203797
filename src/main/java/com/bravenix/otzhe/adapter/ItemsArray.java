/*
 * Keeps an ordered list of SingleItems, either in an ArrayList or, when a table name is given, in
 * a SQLite table with a bounded memory cache in front. In SQLite mode, index counts every item
 * added since the last setItems. Recent items stay in tmpItems, while older unmodified ones are
 * written to the table as text and parsed back with SingleItem.fromJsonString on get. Items
 * returned by get carry a listener that marks them modified and keeps them in memory.
 */
package com.bravenix.otzhe.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.bravenix.otzhe.utils.SingleItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ItemsArray {
  private ArrayList<SingleItem> items = new ArrayList<SingleItem>();
  private boolean useSQLite = false;
  private int index = 0;
  private String tbname;
  private SparseArray<SingleItem> tmpItems = new SparseArray<SingleItem>();
  /**
   * Number of cached items kept beyond the modified ones before add writes older items to the
   * table.
   */
  private int tmpsize = 100;
  private HashSet<Integer> modifiedItems = new HashSet<Integer>();
  SQLiteDatabase database;
  
  public interface ItemChangeListener {
    void itemchange(int ind, SingleItem item);
  };

  /**
   * When an item reports a change, it is put back in the cache under its index and marked
   * modified, so add never writes it out.
   */
  private ItemChangeListener listener = new ItemChangeListener() {
    @Override
    public void itemchange(int ind, SingleItem item) {
      tmpItems.put(ind, item);
      modifiedItems.add(ind);
    }
  };
  
  public static class AddItem {
    public int index;
    public SingleItem item;
  }
  
  public ItemsArray(String tbname, Context context) {
    this.tbname = tbname;
    useSQLite = (null != tbname);
    if (useSQLite) {
      database = SQLiteDBHelper.getInstance(context);
      // Each new instance starts from an empty table, dropping any earlier table of the same name.
      database.execSQL(String.format("DROP TABLE IF EXISTS %s", tbname));
      String sql = String.format("create table %s (_id integer primary key, value text not null);", tbname);
      database.execSQL(sql);
    }
  }
  
  private void delete() {
    database.delete(tbname, null, null);
  }
  
  private void add(ArrayList<SingleItem> items) {
    if (null == items) {
      return;
    }
    Iterator<SingleItem> iter = items.iterator();
    while (iter.hasNext()) {
      SingleItem item = iter.next();
      tmpItems.put(index, item);
      index++;
    }
    // Spills from index - tmpsize downward until the cache fits. Adding 150 items to an empty
    // array gives index 150 and removeind 50, so items 50 down to 1 are written out, leaving 100
    // cached.
    if (tmpItems.size() > tmpsize + modifiedItems.size()) {
      int removeind = index - tmpsize;
      for (int i = removeind; i > 0; i--) {
        if (!modifiedItems.contains(i)) {
          SingleItem item = tmpItems.get(i);
          tmpItems.remove(i);
          
          try {
            ContentValues values = new ContentValues();
            values.put("_id", i);
            values.put("value", item.toString());
            database.insert(tbname, null, values);
          } catch (Exception e) {
            e.printStackTrace();
          }
          
          if (tmpItems.size() <= tmpsize + modifiedItems.size()) {
            break;
          }
        }
      }
    }
  }
  
  public void setItems(ArrayList<SingleItem> items) {
	    if (useSQLite) {      
	      delete();
	      index = 0;
	      tmpItems.clear();
	      modifiedItems.clear();
	      add(items);
	    } else {
	      this.items.clear();
	      if (null != items) {
	        this.items.addAll(items);
	      }
	    }
	}
  
  public void addItems(ArrayList<SingleItem> items) {
    if (useSQLite) {      
      add(items);
    } else if (null != items) {
      this.items.addAll(items);
    }
  }
  
  public int count() {
    return useSQLite ? index : items.size();
  }
  
  public SingleItem get(int pos) {
    SingleItem item;
    if (useSQLite) {
      // Cache first; otherwise the row whose _id equals pos is read, and a missing row yields
      // null.
      if (null != tmpItems.get(pos)) {
        item = tmpItems.get(pos);
        item.index = pos;
        item.changelistener = listener;
      } else {
        String cols[] = {"_id", "value"};
        Cursor cursor = database.query(tbname, cols, String.format("_id=%d", pos), null, null, null, null);
        if (cursor.moveToNext()) {
          String json = cursor.getString(1);
          cursor.close();
          item = SingleItem.fromJsonString(json);
          item.index = pos;
          item.changelistener = listener;
        } else {
          cursor.close();
          item = null;
        }
      }
    } else {
      item = items.get(pos);
    }
    return item;
  }
}
