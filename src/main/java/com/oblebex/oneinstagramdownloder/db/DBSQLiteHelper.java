/*
 * Creates the item table from dbItemNames.DATABASE_CREATE on first open. When the version number
 * changes, it drops the table and runs the same creation again.
 */
package com.oblebex.oneinstagramdownloder.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

public class DBSQLiteHelper extends SQLiteOpenHelper {

    public DBSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    ///***************** ----  Create - upgrade  -------*************/
    @Override
    public void onCreate(SQLiteDatabase db) {
        Timber.d("onCreate(SQLiteDatabase db) ");
        db.execSQL(dbItemNames.DATABASE_CREATE);
        Timber.d("onCreate(SQLiteDatabase db) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

        Timber.w("Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        Timber.d("onUpgrade(SQLiteDatabase db) ");
        // Every stored row is lost here; onCreate then rebuilds an empty table, so no data
        // survives an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + dbItemNames.TABLE);
        Timber.d("onUpgrade(SQLiteDatabase db) ");
        onCreate(db);
    }
}
