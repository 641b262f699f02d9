package com.lanriro.ixnezo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The battery log: one row of time (milliseconds) and level (percent) each time the background
 * service logs the level, kept in SQLite.
 */
public class BatteryLevelProvider extends ContentProvider {

	public static final String AUTHORITY = "com.lanriro.ixnezo.database.BatteryLevelProvider";
	private static final String TABLE = "battery_level";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

	public static final String ID = "_id";
	public static final String TIME = "time";
	public static final String LEVEL = "level";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// This is version 1 of battery_level.db; onCreate makes the table on first open, and the
		// empty onUpgrade leaves an existing table unchanged.
		helper = new SQLiteOpenHelper(getContext(), "battery_level.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ TIME + " INTEGER NOT NULL, " + LEVEL + " INTEGER NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Appends the new row's id to CONTENT_URI; SQLiteDatabase.insert returns -1 when the row
		// cannot be inserted, and that -1 is appended in the same way.
		return ContentUris.withAppendedId(CONTENT_URI, helper.getWritableDatabase().insert(TABLE, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// A dir type, because the URI names the whole table rather than one row.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY;
	}
}
