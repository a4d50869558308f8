/*
 * Maps each DownloadingFile to a row of one SQLite table and back. insert adds a row and returns
 * the id SQLite picks, save rewrites the row with the record's id, delete drops it, and loadAll
 * rebuilds every record in id order.
 */
package com.cynorel.android.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download records in SQLite, one row a record.
 */
public class DownloadStore extends SQLiteOpenHelper {

	private static final String TABLE = "downloads";

	public DownloadStore(Context context) {
		super(context, "downloads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: loadAll reads by position, so id is 0 and file_name is 8.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT,"
				+ " type TEXT, length INTEGER, progress INTEGER, parent_path TEXT, status INTEGER, file_name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long insert(DownloadingFile file) {
		// SQLiteDatabase.insert gives -1 when the row cannot be added; the caller must copy the
		// returned id into the record before save or delete can find it.
		return getWritableDatabase().insert(TABLE, null, values(file));
	}

	public void save(DownloadingFile file) {
		getWritableDatabase().update(TABLE, values(file), "id = ?",
				new String[] { String.valueOf(file.getId()) });
	}

	public void delete(int id) {
		getWritableDatabase().delete(TABLE, "id = ?", new String[] { String.valueOf(id) });
	}

	public List<DownloadingFile> loadAll() {
		List<DownloadingFile> files = new ArrayList<DownloadingFile>();
		// Ordering by id gives records in the order they were inserted, since AUTOINCREMENT never
		// reuses or lowers ids.
		Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				files.add(new DownloadingFile(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3), cursor.getInt(4),
						cursor.getInt(5), cursor.getString(6), cursor.getInt(7),
						cursor.getString(8)));
			}
		} finally {
			cursor.close();
		}
		return files;
	}

	private ContentValues values(DownloadingFile file) {
		ContentValues values = new ContentValues();
		values.put("name", file.getName());
		values.put("url", file.getUrl());
		values.put("type", file.getType());
		values.put("length", file.getLength());
		values.put("progress", file.getProgress());
		values.put("parent_path", file.getParentPath());
		values.put("status", file.getStatus());
		values.put("file_name", file.getFileName());
		return values;
	}
}
