package com.om.mahalaxmi.namo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, the host's part: Robolectric has none. Audio and image rows live in
 * an in-memory database; register with Robolectric.setupContentProvider(TestMediaProvider.class,
 * "media").
 */
public class TestMediaProvider extends ContentProvider {
    private SQLiteDatabase db;
    /** Every cursor handed out, so that a test can tell whether the app closed it. */
    final List<Cursor> cursors = new ArrayList<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table audio(_id integer primary key autoincrement, _data text, title text, mime_type text,"
                + " _size integer, artist text, is_ringtone integer, is_notification integer, is_alarm integer, is_music integer)");
        db.execSQL("create table images(_id integer primary key autoincrement, _data text)");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPath().contains("/images/") ? "images" : "audio";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursors.add(cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
