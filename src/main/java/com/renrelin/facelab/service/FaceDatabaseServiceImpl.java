/*
 * Stores faces in an SQLite table of ids, image files and selected flags, with each face's bitmap
 * as a PNG file in the app's folder on external storage. Loaded faces get the colour balance of
 * their nose region from HistogramService.
 */
package com.renrelin.facelab.service;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a table of faces in step with their PNG files on external storage: save writes the file
 * and then inserts its row, while remove deletes the file and then the row. Listing, saving,
 * loading, removing and selecting all use the database field, which only open sets, so open must
 * come first. Loading scales the stored bitmap and works out the colour balance of its nose
 * region.
 */
public class FaceDatabaseServiceImpl implements FaceDatabaseService {

	private static final String DATABASE_NAME = "faces.db";
	private static final String TABLE = "faces";
	private static final String STORAGE_PATH = "/Android/data/com.renrelin.facelab/files/";
	/**
	 * Longest side of a grid thumbnail; the grid cells are 200 by 200.
	 */
	private static final int THUMBNAIL_SIZE = 200;

	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;
	private BitmapService bitmapService;
	private HistogramService histogramService;

	@Inject
	public FaceDatabaseServiceImpl(Application application, BitmapService bitmapService, HistogramService histogramService) {
		this.bitmapService = bitmapService;
		this.histogramService = histogramService;
		helper = new SQLiteOpenHelper(application, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, file TEXT NOT NULL, selected INTEGER NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	@Override
	public synchronized void open() {
		// Repeated open calls reuse the connection, and one that has been closed is fetched again.
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}

	@Override
	public synchronized void close() {
		helper.close();
		// Clearing the field makes the next open fetch a fresh writable database.
		database = null;
	}

	@Override
	public List<Long> listAll() {
		return listIds(null, null);
	}

	@Override
	public List<Long> listAllSelected() {
		// The selected column holds 1 for true, because save and setSelected store a Boolean,
		// which SQLite keeps as 1 or 0.
		return listIds("selected = ?", new String[] { "1" });
	}

	private List<Long> listIds(String selection, String[] selectionArgs) {
		List<Long> ids = new ArrayList<Long>();
		// Ordering by the autoincrement key returns ids in the order the faces were saved.
		Cursor cursor = database.query(TABLE, new String[] { "_id" }, selection, selectionArgs, null, null, "_id");
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	@Override
	public Long save(Bitmap bitmap, boolean selected) throws IOException {
		File directory = new File(Environment.getExternalStorageDirectory(), STORAGE_PATH);
		directory.mkdirs();
		// createTempFile picks a new unique name on every save, so faces never overwrite one
		// another's files.
		File file = File.createTempFile("face", ".png", directory);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				throw new IOException("Could not write " + file);
			}
		} finally {
			out.close();
		}
		// The row is only inserted once the PNG has been written and its stream closed.
		ContentValues values = new ContentValues();
		values.put("file", file.getAbsolutePath());
		values.put("selected", selected);
		// Android's insert returns the new row id, or -1 if the row could not be inserted.
		return database.insert(TABLE, null, values);
	}

	@Override
	public SavedFace load(Long id, int maxSize) {
		Cursor cursor = database.query(TABLE, new String[] { "file", "selected" }, "_id = ?", new String[] { id.toString() }, null, null, null);
		try {
			// An id with no row gives null rather than a face.
			if (!cursor.moveToFirst()) {
				return null;
			}
			Bitmap bitmap = bitmapService.getScaledBitmap(cursor.getString(0), maxSize);
			// The balance is taken from the scaled bitmap, so a thumbnail and a full load each get
			// the balance of their own pixels.
			float[] balance = histogramService.calculateHistogramBalance(bitmap, BlendServiceImpl.noseBounds);
			return new SavedFace(id, bitmap, cursor.getInt(1) != 0, balance);
		} finally {
			cursor.close();
		}
	}

	@Override
	public SavedFace load(Long id, boolean thumbnail) {
		return load(id, thumbnail ? THUMBNAIL_SIZE : -1);
	}

	@Override
	public boolean remove(Long id) {
		String[] args = new String[] { id.toString() };
		Cursor cursor = database.query(TABLE, new String[] { "file" }, "_id = ?", args, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return false;
			}
			File file = new File(cursor.getString(0));
			// An already missing file doesn't block removal. A failed delete keeps the row, so the
			// row never outlives its file.
			if (file.exists() && !file.delete()) {
				return false;
			}
		} finally {
			cursor.close();
		}
		return database.delete(TABLE, "_id = ?", args) > 0;
	}

	@Override
	public boolean setSelected(Long id, boolean selected) {
		ContentValues values = new ContentValues();
		values.put("selected", selected);
		// Returns false when no row has this id.
		return database.update(TABLE, values, "_id = ?", new String[] { id.toString() }) > 0;
	}

}
