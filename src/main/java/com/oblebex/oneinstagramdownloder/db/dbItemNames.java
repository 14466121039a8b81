/*
 * Holds the table, column and database names shared by the helper and the connector, the create
 * statement built from them, and a content URI for the item path.
 */
package com.oblebex.oneinstagramdownloder.db;

import android.net.Uri;

public class dbItemNames {
    public static final String CHECK_DB_ERROR = "CHEK_DB_ERROR";
    public static final String TABLE =  "ItemTable";
    public static final String ID = "_id";
    public static final String ITEM_ID = "ItemId";
    public static final String ITEM_NAME = "ItemName";
    public static final String ITEM_TYPE = "ItemType";
    public static final String ITEM_STATE = "ItemState";
    /**
     * ItemId is NOT NULL and UNIQUE, so an insert with a duplicate ItemId is rejected; the
     * connector's insertItem relies on this to switch to an update.
     */
    public static final String DATABASE_CREATE = "CREATE TABLE " + dbItemNames.TABLE + " ( " +
            dbItemNames.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            dbItemNames.ITEM_ID + " TEXT NOT NULL UNIQUE," +
            dbItemNames.ITEM_NAME + "  TEXT," +
            dbItemNames.ITEM_TYPE + " BOOLEAN," +
            dbItemNames.ITEM_STATE + " BOOLEAN" + ");";
    public static final String DB_NAME =  "ItemDB.db";
    // DB provider
    public static final String AUTHORITY = "com.oblebex.oneinstagramdownloder.db.provider";
    public static final String  SCHEME = "content://";
    public static final String DB_URI_STRING = SCHEME + AUTHORITY + "/item";
    public static final Uri URI_DB_PROVIDER = Uri.parse(DB_URI_STRING);

}
