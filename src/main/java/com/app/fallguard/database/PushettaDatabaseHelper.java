/*
 * SQLite helper for the app's single database file, at version 1, which creates a channel table
 * and a push table on first open. Besides the open helper, it offers three name-based reads of the
 * channel table. Each read opens its own cursor and closes it before returning. Both tables use an
 * autoincrement _id, which FragmentPushes relies on to order pushes newest first.
 */
package com.app.fallguard.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.fallguard.model.ModelChannelData;

import java.util.ArrayList;
import java.util.List;

/**
 * The local store: the channel table that the home screen syncs from Backendless, and the push
 * table that PushMessageContentProvider serves.
 */
public class PushettaDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared with PushMessageContentProvider, which builds its Uri and runs all its queries on
     * this name.
     */
    public static final String TABLE_PUSH = "push";

    public PushettaDatabaseHelper(Context context) {
        // Version 1 with an empty onUpgrade. Raising the version would run no migration and keep
        // the existing tables.
        super(context, "fallguard.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column except _id is text, including objectid. The tests store the literal text
        // "null" in image for a channel without a picture.
        db.execSQL("create table channel (_id integer primary key autoincrement, name text, description text, image text, objectid text)");
        db.execSQL("create table " + TABLE_PUSH + " (_id integer primary key autoincrement, body text, channel_name text, channel_icon_image text, date_created text, preview_url text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Names of every channel in the local table.
     */
    public List<String> getAllSubcribe() {
        List<String> names = new ArrayList<>();
        // No order is given, so the names come back in whatever order SQLite returns them.
        Cursor cursor = getReadableDatabase().query("channel", new String[] {"name"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * The _id of the channel with this name, or null when there is none.
     */
    public String isChannelexist(String name) {
        // Matching is exact and, under SQLite's default collation, case-sensitive. If a name
        // appears on several rows, only the first row found is used.
        Cursor cursor = getReadableDatabase().query("channel", new String[] {"_id"}, "name=?", new String[] {name}, null, null, null);
        String id = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return id;
    }

    /**
     * The channel with this name, or null when there is none.
     */
    public ModelChannelData getChannelByname(String name) {
        // Columns are read by position in projection order. A name with several rows returns only
        // the first.
        Cursor cursor = getReadableDatabase().query("channel", new String[] {"name", "description", "image", "objectid"}, "name=?", new String[] {name}, null, null, null);
        ModelChannelData channel = null;
        if (cursor.moveToFirst()) {
            channel = new ModelChannelData();
            channel.setChannelName(cursor.getString(0));
            channel.setDescription(cursor.getString(1));
            channel.setImage(cursor.getString(2));
            channel.setObjectId(cursor.getString(3));
        }
        cursor.close();
        return channel;
    }
}
