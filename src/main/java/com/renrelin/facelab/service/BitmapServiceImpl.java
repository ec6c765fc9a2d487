/*
 * Decodes images from a resource or a file path with power-of-two downsampling. A bounds-only
 * decode reads the size, findBestScalingFactor picks inSampleSize, and a second decode produces
 * the bitmap.
 */
package com.renrelin.facelab.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

public class BitmapServiceImpl implements BitmapService {

	/* (non-Javadoc)
	 * @see com.renrelin.facelab.service.BitmapService#getScaledBitmap(android.content.res.Resources, int, int)
	 */
	@Override
	public Bitmap getScaledBitmap(Resources resources, int resource, int maxSize) {
		Options options = new Options();
		// A maxSize of -1 skips the bounds pass and decodes at full size.
		if(maxSize != -1) {
			Options o = new Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, resource, o);
			int scale = findBestScalingFactor(maxSize, o);
			options.inSampleSize = scale;
		}
		return BitmapFactory.decodeResource(resources, resource, options);
	}
	

	/* (non-Javadoc)
	 * @see com.renrelin.facelab.service.BitmapService#getScaledBitmap(java.lang.String, int)
	 */
	@Override
	public Bitmap getScaledBitmap(String filePath, int maxSize) {
		Options options = new Options();
		if(maxSize != -1) {
			Options o = new Options();
			o.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(filePath, o);
			
			int scale = findBestScalingFactor(maxSize, o);
			options.inSampleSize = scale;
		}
		return BitmapFactory.decodeFile(filePath, options);
	}


	/**
	 * Divides the longer side by maxSize using integer division, then rounds down to a power of
	 * two. For 3000x2000 with maxSize 960, 3000/960=3 and floor(log2 3)=1, so scale is 2 and the
	 * decode is 1500x1000.
	 */
	private int findBestScalingFactor(int maxSize, Options o) {
		int scale = 1;
		if (o.outHeight > maxSize || o.outWidth > maxSize) {
		    scale = (int)Math.pow(2, (int) Math.floor(Math.log(Math.max(o.outHeight, o.outWidth) / maxSize) / Math.log(2)));
		}
		return scale;
	}

}
