/*
 * Acts as a base content provider: onCreate keeps the subclass's SQLiteOpenHelper in openHelper,
 * and insert, update and delete go to the subclass's Internal methods. query and getType stay
 * abstract from ContentProvider. Subclasses call notifyChange after writes so observers re-query.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database. Subclasses give the helper and the insert, update
 * and delete bodies; this class forwards the ContentProvider calls to them.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /** The database helper, set from {@link #getDatabaseHelper(Context)} in onCreate. */
    protected SQLiteOpenHelper openHelper;

    /** Returns the database helper for the context. */
    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    /** Inserts values at the URI and returns the new row's URI. */
    public abstract Uri insertInternal(Uri uri, ContentValues values);

    /** Updates the rows at the URI and returns their count. */
    public abstract int updateInternal(Uri uri, ContentValues values, String where, String[] whereArgs);

    /** Deletes the rows at the URI and returns their count. */
    public abstract int deleteInternal(Uri uri, String where, String[] whereArgs);

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; SQLiteOpenHelper opens it on the first
        // readable or writable request.
        openHelper = getDatabaseHelper(getContext());
        // Returning true reports the provider as loaded successfully.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return insertInternal(uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        return updateInternal(uri, values, where, whereArgs);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return deleteInternal(uri, where, whereArgs);
    }

    /** Tells the observers of the URI that its data changed. */
    protected void notifyChange(Uri uri) {
        // A null observer means every registered observer of the URI is told, including the one
        // that made the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
