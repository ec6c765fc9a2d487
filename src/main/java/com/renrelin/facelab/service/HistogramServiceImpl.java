/*
 * The histogram balance of a region is its mean red, green and blue. The colour transfer matrix
 * scales each channel of the source by the target mean over the source mean, so a pasted part
 * takes the skin tone of the face it is pasted on. A channel whose source mean is 0 is kept.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.RectF;

public class HistogramServiceImpl implements HistogramService {

	@Override
	public float[] calculateHistogramBalance(Bitmap bitmap, RectF region) {
		// The normalized region is converted to pixels by truncation, as BlendServiceImpl does.
		int left = (int) (bitmap.getWidth() * region.left);
		int top = (int) (bitmap.getHeight() * region.top);
		int width = (int) (bitmap.getWidth() * region.right) - left;
		int height = (int) (bitmap.getHeight() * region.bottom) - top;
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, left, top, width, height);
		float[] balance = new float[3];
		for (int color : pixels) {
			balance[0] += Color.red(color);
			balance[1] += Color.green(color);
			balance[2] += Color.blue(color);
		}
		for (int i = 0; i < balance.length; i++) {
			balance[i] /= pixels.length;
		}
		return balance;
	}

	@Override
	public ColorMatrix calculateColorTransferMatrix(float[] sourceBalance, float[] targetBalance) {
		float[] scale = new float[3];
		for (int i = 0; i < scale.length; i++) {
			scale[i] = (sourceBalance[i] == 0) ? 1f : targetBalance[i] / sourceBalance[i];
		}
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setScale(scale[0], scale[1], scale[2], 1f);
		return colorMatrix;
	}

}
