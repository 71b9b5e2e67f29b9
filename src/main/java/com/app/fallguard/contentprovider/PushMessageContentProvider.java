/*
 * Content provider that maps resolver calls onto PushettaDatabaseHelper's push table. Every call
 * ignores the Uri's path and works on that one table. query, insert and delete pass the caller's
 * arguments straight through, while update changes nothing and returns 0.
 */
package com.app.fallguard.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.app.fallguard.database.PushettaDatabaseHelper;

/**
 * Serves the stored pushes from PushettaDatabaseHelper's push table.
 */
public class PushMessageContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.app.fallguard.pushes";
    /**
     * FragmentPushes and the tests query and insert through this Uri. The path segment is the push
     * table's name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PushettaDatabaseHelper.TABLE_PUSH);

    private PushettaDatabaseHelper pushettaDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database opens on the first getReadableDatabase or
        // getWritableDatabase call.
        pushettaDatabaseHelper = new PushettaDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return pushettaDatabaseHelper.getReadableDatabase().query(PushettaDatabaseHelper.TABLE_PUSH, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = pushettaDatabaseHelper.getWritableDatabase().insert(PushettaDatabaseHelper.TABLE_PUSH, null, values);
        // SQLite returns -1 when the insert fails, and that -1 then becomes the last segment of
        // the returned Uri.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every push row. The returned count is the number of rows
        // removed.
        return pushettaDatabaseHelper.getWritableDatabase().delete(PushettaDatabaseHelper.TABLE_PUSH, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
