/*
 * Contract for decoding a bitmap from a resource id or a file path, downsampled toward maxSize.
 */
package com.renrelin.facelab.service;

import android.content.res.Resources;
import android.graphics.Bitmap;

public interface BitmapService {
	public abstract Bitmap getScaledBitmap(Resources resources, int resource,
			int maxSize);

	public abstract Bitmap getScaledBitmap(String filePath, int maxSize);

}
