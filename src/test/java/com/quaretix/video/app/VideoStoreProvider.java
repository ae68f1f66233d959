package com.quaretix.video.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's MediaStore video table for tests: an in-memory SQLite table that answers queries
 * with the caller's projection, selection and sort order; a uri ending in an id selects that row.
 */
public class VideoStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT,"
                + " duration INTEGER, width INTEGER, height INTEGER, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query("video", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
