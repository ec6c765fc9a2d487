/*
 * Reads an image's file path from the media store's DATA column through the ContentResolver.
 */
package com.renrelin.facelab.service;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.inject.Inject;

public class MediaStoreServiceImpl implements MediaStoreService {

	private Application application;

	@Inject
	public MediaStoreServiceImpl(Application application) {
		this.application = application;
	}

	@Override
	public String getImagePath(Uri imageUri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = application.getContentResolver().query(imageUri, projection, null, null, null);
		try {
			// No row means the media store doesn't know the image.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

}
