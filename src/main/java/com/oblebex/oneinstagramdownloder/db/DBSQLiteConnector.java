/*
 * Wraps a SQLite table of items keyed by a unique ItemId, with an insert-or-update, delete by row
 * id and several cursor queries. Methods reopen the database through the shared helper and keep
 * it, and the latest cursor, in fields. Query methods return open cursors for the caller to close,
 * while write methods close the database themselves. When an insert is rejected, insertItem falls
 * back to updateItemWithoutKnowHisId.
 */
package com.oblebex.oneinstagramdownloder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import timber.log.Timber;

public class DBSQLiteConnector {

    android.content.Context context;
    SQLiteDatabase database;
    Cursor cursor;
    DBSQLiteHelper helper;

    public DBSQLiteConnector(android.content.Context context) {

        this.context = context;
        Timber.d("FavSQLiteConnector(Context context) ");
        // Version 2 goes to the helper; raising it makes DBSQLiteHelper.onUpgrade drop and rebuild
        // the table on the next open.
        helper = new DBSQLiteHelper(context,
                dbItemNames.DB_NAME, null, 2);
        Timber.d(" after  FavSQLiteConnector(Context context) ");

    }

    ///***************** ----  Insert / Update  -------*************/
    public boolean insertItem(ContentValues Item) {
        // Returns true both for a new row and for the update fallback; only an exception yields
        // false. The database is closed before the fallback because the update opens its own
        // connection.
        database = helper.getWritableDatabase();
        try {
            Long result = database.insert(dbItemNames.TABLE,
                    null, Item);
            database.close();
            if (result != -1) {
                return true;
            } else {
                // the item already exists, update it instead
                updateItemWithoutKnowHisId(Item);
                return true;
            }

        } catch (Exception ex) {
            database.close();

            return false;
        }
    }

    /**
     * Finds the row whose ItemId matches the incoming values and updates it by its _id. If the
     * stored ItemState is non-zero, the incoming ItemId, state and type are written but the stored
     * ItemName is kept: stored name a.mp4 with incoming b.mp4 leaves a.mp4. If the stored state is
     * 0, all incoming values are written, name included.
     */
    public void updateItemWithoutKnowHisId(ContentValues values) {

        Timber.d("updateItem > enter ");

        String itemId = values.getAsString(dbItemNames.ITEM_ID);
        Timber.d("itemId > " + itemId);

        cursor = getItemByItemId(itemId);
        int id;
        String currentItemName;
        int valueItem;
        if (cursor.getCount() > 0) {
            Timber.d("enter if  > ");
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex(dbItemNames.ID));
            valueItem = cursor.getInt(cursor.getColumnIndex(dbItemNames.ITEM_STATE));

            if (valueItem != 0) {
                // keep the stored item name when the item already has a state
                Timber.d("enter if  2 > ");
                currentItemName = cursor.getString(cursor.getColumnIndex(dbItemNames.ITEM_NAME));

                Timber.d("values > " + values.toString());
                Timber.d("values-ITEM_STATE > " + values.getAsString(dbItemNames.ITEM_STATE));
                ContentValues modifyValues = new ContentValues();
                modifyValues.put(dbItemNames.ITEM_ID, values.getAsString(dbItemNames.ITEM_ID));
                modifyValues.put(dbItemNames.ITEM_STATE, values.getAsBoolean(dbItemNames.ITEM_STATE));
                modifyValues.put(dbItemNames.ITEM_TYPE, values.getAsBoolean(dbItemNames.ITEM_TYPE));
                modifyValues.put(dbItemNames.ITEM_NAME, currentItemName);
                Timber.d("values > " + values.toString());

                values = modifyValues;
            }
            Timber.d("values > " + values.toString());

            SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();

            // The clause matches the integer primary key read from the cursor, not the text
            // ItemId.
            sqLiteDatabase.update(dbItemNames.TABLE, values,
                    dbItemNames.ID + " = " + id, null);
            cursor.close();
            sqLiteDatabase.close();

        } else {
            // With no matching row nothing is updated, and the cursor and connection opened by
            // getItemByItemId are closed.
            cursor.close();
            database.close();
        }
        Timber.d("updateItem > out ");
    }

    ///***************** ----  delete  -------*************/
    public void deletItem(int id) {
        database = helper.getWritableDatabase();
        // Deletes by the _id primary key, not by ItemId; an unknown id deletes nothing and logs 0.
        int deletedRows = database.delete(dbItemNames.TABLE,
                dbItemNames.ID + " = " + id, null);
        Timber.d("deledte result >>> " + deletedRows);
        database.close();
    }

    ///***************** ----  select  -------*************/
    public Cursor getAllItem() // select all Item
    {
        Timber.d("BEFORE getAllPhotos()  ");
        database = helper.getReadableDatabase();
        Timber.d("MIDEL getAllPhotos()  ");
        // Selects every column of every row; the returned cursor is left open for the caller to
        // close.
        cursor = database.query(dbItemNames.TABLE, null, null,
                null, null, null, null);
        Timber.d("AFTER getAllPhotos()  ");
        return cursor;
    }

    public Cursor getOneItem(int id) {      // select one Item from db
        database = helper.getReadableDatabase();
        cursor = database.query(dbItemNames.TABLE, null, dbItemNames.ID + "=" + id,
                null, null, null, null);
        return cursor;
    }

    public Cursor getItemId() // select the ItemId of all Items
    {
        database = helper.getReadableDatabase();


        String[] coloms = {dbItemNames.ITEM_ID};
        cursor = database.query(dbItemNames.TABLE, coloms, null, null, null, null, null);
        return cursor;
    }

    public Cursor getItemId(String id) {      // select one Item from db
        database = helper.getReadableDatabase();

        String[] coloms = {dbItemNames.ITEM_ID};
        // Selects only the ItemId column; String.valueOf on a null argument gives the text "null",
        // so a null id searches for that literal.
        cursor = database.query(dbItemNames.TABLE, coloms, dbItemNames.ITEM_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        return cursor;
    }

    public Cursor getItemByItemId(String id) {      // select one Item from db
        database = helper.getReadableDatabase();


        // The bound parameter selects all columns of the row with this ItemId, and the UNIQUE
        // constraint allows at most one such row.
        cursor = database.rawQuery("SELECT " +
                " " + " * " + " " +
                " FROM " + " " + dbItemNames.TABLE + " " +
                "WHERE" + " " + dbItemNames.ITEM_ID + "= ?", new String[]{String.valueOf(id)});
        return cursor;

    }

    ///***************** ----  close  -------*************/
    public void close() {
        if (helper != null) {
            helper.close();
        }
    }

}
