/*
 * The histogram balance of a region is its mean red, green and blue. The colour transfer matrix
 * scales each channel of the source by the target mean over the source mean, so a pasted part
 * takes the skin tone of the face it is pasted on. A channel whose source mean is 0 is kept.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Rect;
import android.graphics.RectF;

public class HistogramServiceImpl implements HistogramService {

	@Override
	public float[] calculateHistogramBalance(Bitmap bitmap, RectF region) {
		Rect rect = BlendServiceImpl.getScaledRect(bitmap, region);
		int[] pixels = new int[rect.width() * rect.height()];
		bitmap.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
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
