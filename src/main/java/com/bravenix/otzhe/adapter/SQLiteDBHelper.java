/*
 * Holds one lazily created helper shared across the process and hands out its writable database;
 * resetHelper drops it so the next getInstance builds a new one.
 */
package com.bravenix.otzhe.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteDBHelper extends SQLiteOpenHelper{
  private static final String DATABASE_NAME = "otzheDB";
  private static final int DATABASE_VERSION = 2;
  private static SQLiteDBHelper g_helper;
  
  public static void resetHelper() {
    g_helper = null;
  }

  public static SQLiteDatabase getInstance(Context context) {
    if(null == g_helper) {
      g_helper = new SQLiteDBHelper(context);
    }
    return g_helper.getWritableDatabase();
  }
  
  private SQLiteDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * No schema is made here; ItemsArray creates its own tables when constructed.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
