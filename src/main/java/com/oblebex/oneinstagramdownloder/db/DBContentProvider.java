package com.oblebex.oneinstagramdownloder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import timber.log.Timber;

/**
 * The history provider (authority dbItemNames.AUTHORITY) over DBSQLiteConnector. Every Uri maps to
 * the one history table, and every insert and delete notifies the Uri, so lists that watch it
 * refresh.
 */
public class DBContentProvider extends ContentProvider {

    DBSQLiteConnector connector;

    @Override
    public boolean onCreate() {
        Timber.d("DBContentProvider onCreate");
        connector = new DBSQLiteConnector(getContext());
        return true;
    }

    /**
     * Always returns every row of the table; projection, selection and sort order are ignored.
     * The caller closes the cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = connector.getAllItem();
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts the row, or updates the row with the same ItemId (see DBSQLiteConnector.insertItem),
     * and returns the Uri it was given.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean result = connector.insertItem(values);
        Timber.d("DBContentProvider insert > " + result);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /**
     * The selection is the row's _id as a string (HistoryAdapter passes it so); selectionArgs are
     * ignored. Reports 1 even when no row had that _id.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        connector.deletItem(Integer.parseInt(selection));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
