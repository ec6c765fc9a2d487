/*
 * Checks HistogramServiceImpl, as built by the app's injector, on hand-made numbers.
 */
package com.renrelin.facelab;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.renrelin.facelab.service.HistogramService;

import org.junit.Test;

public class ColorTransferTest extends AppTestCase {

	private final HistogramService histogramService = ((FaceLabApplication) org.robolectric.RuntimeEnvironment.getApplication()).getInjector().getInstance(HistogramService.class);

	@Test
	public void balanceIsTheMeanColourOfTheRegionOnly() {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		bitmap.setPixel(4, 4, Color.rgb(40, 80, 120));
		bitmap.setPixel(5, 4, Color.rgb(0, 0, 0));
		// Of the 10 by 10 bitmap, the region takes only pixels (4, 4) and (5, 4), so the mean is
		// ((40 + 0) / 2, (80 + 0) / 2, (120 + 0) / 2) = (20, 40, 60). None of the white pixels are
		// counted.
		assertArrayEquals(new float[] { 20, 40, 60 }, histogramService.calculateHistogramBalance(bitmap, new RectF(0.4f, 0.4f, 0.6f, 0.5f)), 0.001f);
	}

	@Test
	public void eachChannelIsScaledByHeadOverPartAndAZeroChannelIsKept() {
		// Red scales 200 / 100 = 2. Green's source mean is 0, so green keeps 1. Blue scales 25 /
		// 50 = 0.5. The 4 by 5 matrix is row-major, so these scales land on its diagonal.
		float[] matrix = histogramService.calculateColorTransferMatrix(new float[] { 100, 0, 50 }, new float[] { 200, 80, 25 }).getArray();
		assertArrayEquals(new float[] { 2, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0.5f, 0, 0, 0, 0, 0, 1, 0 }, matrix, 0.001f);
	}
}
