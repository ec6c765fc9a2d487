/*
 * Contract for finding the file behind an image that the media store names by a Uri.
 */
package com.renrelin.facelab.service;

import android.net.Uri;

public interface MediaStoreService {

	public abstract String getImagePath(Uri imageUri);

}
