/*
 * Contract for the colour balance of a face region and the colour matrix that moves one face's
 * balance toward another's.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.RectF;

public interface HistogramService {

	public abstract float[] calculateHistogramBalance(Bitmap bitmap, RectF region);

	public abstract ColorMatrix calculateColorTransferMatrix(float[] sourceBalance, float[] targetBalance);

}
