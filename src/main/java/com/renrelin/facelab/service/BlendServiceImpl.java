/*
 * Builds a composite face in place on a caller-supplied bitmap: it draws a stored head, overlays
 * the facehole resource, then pastes the eyes, mouth and nose regions of other stored faces. For
 * each part, drawBlendArea crops the same normalized rectangle from the part face, the current
 * canvas and a mask resource. It recolours the crop with a matrix from HistogramService, matches
 * its column brightness to the canvas crop in equalizeIntensity, and draws it with the mask's
 * alpha. Bitmaps handed to drawBlendArea are recycled there.
 */
package com.renrelin.facelab.service;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.inject.Inject;
import com.renrelin.facelab.R;
import com.renrelin.facelab.drawable.ScalingBitmapDrawable;

public class BlendServiceImpl implements BlendService {

	private RectF eyeBounds = new RectF(0.21909232f, 0.34791666f, 0.7793427f, 0.52916664f); //normalized rectangular region around eye

	static final RectF noseBounds = new RectF(0.3599374f, 0.40520832f, 0.65884197f, 0.61875f); //normalized rectangular region around nose

	private RectF mouthBounds = new RectF(0.3114241f, 0.5677083f, 0.69640064f, 0.7552083f); //normalized rectangular region around mouth


	private FaceDatabaseService faceDatabaseService;
	private BitmapService bitmapService;
	private Application application;
	private HistogramService histogramService;

	@Inject
	public BlendServiceImpl(FaceDatabaseService faceDatabaseService, BitmapService bitmapService, Application application, HistogramService histogramService) {
		this.faceDatabaseService = faceDatabaseService;
		this.application = application;
		this.bitmapService = bitmapService;
		// The face database is opened once here, and the loads in blend depend on it; nothing in
		// this class closes it.
		this.faceDatabaseService.open();
		this.histogramService = histogramService;
	}

	/*
	 * Calculates an estimate of the 'intensity' function along the horizontal axis of the 
	 * given bitmap.
	 */
	private double[] getHorizontalIntensityFunction(Bitmap sourceBitmap, Bitmap maskBitmap, int xScale, int yScale, int targetWidth) {
		//Calculate an intensity function across the source image
		int red;
		int green;
		int blue;
		int alpha;
		double alphaTotal;
		double colorTotal;

		// Both images are resampled to xScale by yScale, so bitmaps of different sizes give
		// profiles of equal length; at 20x20 each column averages 20 pixels.
		sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap,xScale, yScale, true);
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap,xScale, yScale, true);

		double[] x = new double[sourceBitmap.getWidth()];
		for(int i = 0; i < sourceBitmap.getWidth(); i++)
		{
			colorTotal = 0;
			alphaTotal = 0;
			for(int j = 0; j < sourceBitmap.getHeight(); j++)
			{
				int color = sourceBitmap.getPixel(i, j); //ARGB packed integer
				red = Color.red(color);
				green = Color.green(color);
				blue = Color.blue(color);
				alpha = Color.alpha(maskBitmap.getPixel(i, j));

				// Each column's value is the mask-alpha-weighted mean of red+green+blue, so it
				// ranges from 0 to 765 and masked-out pixels count for nothing. A column that
				// the mask hides entirely is 0 in both profiles, rather than 0/0.
				colorTotal += (red + green + blue)*alpha; //luminosity

				alphaTotal += alpha;

			}
			x[i] = (alphaTotal > 0) ? colorTotal/alphaTotal : 0; //normalize
		}		
		double[] y = x.clone();

		//Smooth with a 0.5/1/0.5 kernel, the edges are averaged with their neighbour

		for(int i = 1; i < xScale-1; i++)
		{
			// The weights 0.5, 1 and 0.5 sum to 2, so dividing by 2 keeps the level. This loop and
			// the edge lines assume at least two columns.
			y[i] = (0.5*x[i-1] + x[i] + 0.5*x[i+1])/2;
		}
		// The edges are averaged with the already smoothed neighbour from y, not the raw value
		// from x.
		y[xScale-1] = (y[xScale-1] + y[xScale-2])/2;
		y[0] = (y[0] + y[1])/2;

		//Linearly interpolate up to the target width
		double[] yNormalized = new double[targetWidth];

		for(int i = 0; i < targetWidth; i++)
		{
			// Maps output column i back to a fractional sample position. With xScale 20 and
			// targetWidth 100, i=37 gives n=7.4, which blends 0.6 of y[7] with 0.4 of y[8]. From
			// i=95 on, n reaches 19 and the last sample is repeated.
			double n = (double)xScale*i/(double)targetWidth;
			int w = (int) Math.floor(n);
			if(w< xScale-1)
			{
				double o = n - Math.floor(n);
				yNormalized[i] = y[w]*(1-o) + y[w+1]*o;
			}
			else
			{
				yNormalized[i] = y[xScale-1];
			}
		}
		sourceBitmap.recycle();
		return yNormalized;

	}

	/*
	 * Takes a color image that has had its color adjusted and corrects its 
	 * luminosity to match the target image, using the mask as its alpha channel.
	 */
	private Bitmap equalizeIntensity(Bitmap srcBitmap, Bitmap targetBitmap, Bitmap maskBitmap) {
		//Calculate average intensity function for source
		int a, r, g, b;
		int xScale = 20; //resolution
		int yScale = 20; //resolution
		int targetWidth = srcBitmap.getWidth();

		// Both profiles are stretched to the source width, so they line up column for column with
		// the pixels recoloured below.
		double[] sourceX = getHorizontalIntensityFunction(srcBitmap,maskBitmap,xScale, yScale, targetWidth);

		//Calculate an intensity function across the target image
		double[] targetX = getHorizontalIntensityFunction(targetBitmap, maskBitmap, xScale, yScale, targetWidth);



		//Get the normalized mask
		maskBitmap = Bitmap.createScaledBitmap(maskBitmap,srcBitmap.getWidth(), srcBitmap.getHeight(), true);
		//Calculate the transfer function.  Near-zero source values get a large fixed factor.
		double[] transferX = new double[targetWidth];
		for(int i = 0; i < targetWidth; i++)
		{
			// Each column's gain is target brightness over source brightness. A target of 300
			// against a source of 200 gives 1.5, so a red of 180 becomes 270 and is clamped to
			// 255. Near-zero source columns get 1000, which pushes any nonzero channel to 255.
			transferX[i] = (sourceX[i] < 0.0000001) ? 1000 : targetX[i]/sourceX[i];
		}

		//Transfer red, green, and blue intensities to the result bitmap

		Bitmap resultBitmap = Bitmap.createBitmap(srcBitmap);

		for(int i = 0; i < targetWidth; i++)
		{
			double transferValue = transferX[i];
			for(int j = 0; j < resultBitmap.getHeight(); j++)
			{
				//sourceColor is an ARGB packed integer
				int sourceColor = resultBitmap.getPixel(i, j);
				// Alpha comes from the mask resized to the source size, so the mask shape decides
				// where the pasted part shows when it is drawn over the canvas.
				a = Color.alpha(maskBitmap.getPixel(i, j));
				r = Math.min((int)(Color.red(sourceColor)*transferValue),255);
				g = Math.min((int)(Color.green(sourceColor)*transferValue),255);
				b = Math.min((int)(Color.blue(sourceColor)*transferValue),255);
				resultBitmap.setPixel(i, j, Color.argb(a, r, g, b));

			}
		}		
		maskBitmap.recycle();

		return resultBitmap;     

	}



	static Rect getScaledRect(Bitmap bitmap, RectF rect) {
		// Converts a normalized rectangle to pixels by truncation: eyeBounds on a bitmap 640 wide
		// gives left (int)(640*0.2191)=140.
		return new Rect((int)(bitmap.getWidth()*rect.left),(int)(bitmap.getHeight()*rect.top),(int)(bitmap.getWidth()*rect.right),(int)(bitmap.getHeight()*rect.bottom));
	}

	private Bitmap getBitmapRectF(Bitmap sourceBitmap, RectF areaBoundsRect) {
		Rect scaledAreaBoundsRect = getScaledRect(sourceBitmap, areaBoundsRect);
		// The crop is copied into a mutable ARGB_8888 bitmap, so it can be written pixel by pixel
		// and does not depend on the image it came from.
		return Bitmap.createBitmap(sourceBitmap, scaledAreaBoundsRect.left, scaledAreaBoundsRect.top, scaledAreaBoundsRect.right-scaledAreaBoundsRect.left, scaledAreaBoundsRect.bottom-scaledAreaBoundsRect.top).copy(Bitmap.Config.ARGB_8888, true);
	}


	/**
	 * Returns a Bitmap with its color adjusted with a color matrix
	 * @param originalImage Bitmap to be transformed
	 * @param colorMatrix The color matrix to apply to the image
	 * @return The color transformed bitmap
	 */
	private Bitmap getColorAdjustedBitmap(Bitmap originalImage, ColorMatrix colorMatrix) {

		Paint paint = new Paint(); 
		// Drawing through a ColorMatrixColorFilter onto a new bitmap of the same size and config
		// applies the matrix to every pixel. Filtering is off because nothing is scaled.
		Bitmap resultBitmap = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), originalImage.getConfig()); 
		Canvas resultCanvas = new Canvas(resultBitmap); 
		paint.setFilterBitmap(false); 
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix)); 

		resultCanvas.drawBitmap(originalImage, 0, 0, paint); 

		return resultBitmap;
	}

	/**
	 * Given two bitmaps, blends the second over the first using the provided mask and color transformation.
	 * @param bitmapUnder Bitmap whose intensity the result is matched to
	 * @param bitmapOver Bitmap positioned over the first bitmap (result is of the same dimensions)
	 * @param maskBitmap Mask whose alpha becomes the alpha of the result
	 * @param colorMatrix Color transformation applied to the second bitmap
	 * @return Bitmap blended area
	 */
	private Bitmap getBlendedArea(Bitmap bitmapUnder, Bitmap bitmapOver, Bitmap maskBitmap, ColorMatrix colorMatrix)
	{
		// Colour correction runs first and brightness matching second. The histogram matrix sets
		// the hue, and the under image sets the final brightness of each column.
		return equalizeIntensity(getColorAdjustedBitmap(bitmapOver, colorMatrix), bitmapUnder, maskBitmap);
	}

	private void drawBlendArea(Canvas cv, Bitmap bitmapUnder,
			Bitmap bitmapOver, Bitmap maskBitmap, RectF maskBoundsRect,
			ColorMatrix colorMatrix) {


		// Each image is cropped before it is recycled. The canvas bitmap is cropped after the
		// head, facehole and earlier parts are drawn, so later parts are matched against that
		// composite. The part crop and canvas crop can differ in size; the fixed 20x20 profiles
		// absorb this.
		Bitmap blendAreaOver = getBitmapRectF(bitmapOver, maskBoundsRect);
		bitmapOver.recycle();

		Bitmap blendAreaUnder = getBitmapRectF(bitmapUnder, maskBoundsRect);
		Bitmap maskAreaBitmap = getBitmapRectF(maskBitmap, maskBoundsRect);
		maskBitmap.recycle();

		Bitmap result = getBlendedArea(blendAreaUnder, blendAreaOver, maskAreaBitmap, colorMatrix);
		Paint paint = new Paint();
		// The result has the part face's crop size; the drawable stretches it to fill the same
		// rectangle on the canvas bitmap.
		ScalingBitmapDrawable drawable = new ScalingBitmapDrawable(result);
		drawable.setBounds(getScaledRect(bitmapUnder, maskBoundsRect));		
		drawable.setPaint(paint);
		drawable.draw(cv);
		result.recycle();

	}





	@Override
	public void blend(Bitmap bitmap, Long headId, Long eyesId, Long noseId, Long mouthId) {					
		// The longer side of the target is passed as maxSize when each face is loaded.
		int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
		Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		Canvas cv = new Canvas(bitmap); 		
		cv.drawColor(0xFF000000); //default is nice clean canvas

		SavedFace headFace = faceDatabaseService.load(headId, size);

		//draw face on canvas
		ScalingBitmapDrawable drawable = new ScalingBitmapDrawable(headFace.getBitmap());
		drawable.setBounds(bounds);			
		drawable.draw(cv);
		// The head bitmap is recycled here, but headFace is still read later for its nose
		// histogram balance.
		headFace.getBitmap().recycle();
		// These checks between stages let the thread stop early when interrupted; whatever was
		// already drawn stays in the bitmap.
		if(Thread.currentThread().isInterrupted()) {
			return;
		}

		// The facehole resource is drawn over the whole head, scaled to fit the same bounds as the
		// head.
		Bitmap faceHole = bitmapService.getScaledBitmap(application.getApplicationContext().getResources(), R.drawable.facehole, 960);
		drawable = new ScalingBitmapDrawable(faceHole);						
		drawable.setBounds(bounds);

		drawable.draw(cv);
		faceHole.recycle();

		if(Thread.currentThread().isInterrupted()) {
			return;
		}

		//eyes
		SavedFace eyesFace = faceDatabaseService.load(eyesId, size);
		// The colour matrix maps the part face's nose histogram balance toward the head face's.
		// The mouth and nose use the same pairing.
		ColorMatrix eyesColorMatrix = histogramService.calculateColorTransferMatrix(eyesFace.getNoseHistogramBalance(),headFace.getNoseHistogramBalance());
		Bitmap eyesMask = bitmapService.getScaledBitmap(application.getApplicationContext().getResources(), R.drawable.eyesmask, 960);
		this.drawBlendArea(cv, bitmap, eyesFace.getBitmap(), eyesMask, this.eyeBounds, eyesColorMatrix);							
		if(Thread.currentThread().isInterrupted()) {
			return;
		}

		//mouth
		SavedFace mouthFace = faceDatabaseService.load(mouthId, size);
		ColorMatrix mouthColorMatrix = histogramService.calculateColorTransferMatrix(mouthFace.getNoseHistogramBalance(),headFace.getNoseHistogramBalance());

		Bitmap mouthMask = bitmapService.getScaledBitmap(application.getApplicationContext().getResources(), R.drawable.mouthmask, 960);

		drawBlendArea(cv, bitmap, mouthFace.getBitmap(), mouthMask, this.mouthBounds, mouthColorMatrix);


		if(Thread.currentThread().isInterrupted()) {
			return;
		}

		//nose					
		SavedFace noseFace = faceDatabaseService.load(noseId, size);
		ColorMatrix noseColorMatrix = histogramService.calculateColorTransferMatrix(noseFace.getNoseHistogramBalance(),headFace.getNoseHistogramBalance());


		Bitmap noseMask = bitmapService.getScaledBitmap(application.getApplicationContext().getResources(), R.drawable.nosemask, 960);
		// The nose is pasted last, so it covers the parts of the eye and mouth rectangles that its
		// rectangle overlaps.
		drawBlendArea(cv, bitmap, noseFace.getBitmap(), noseMask, noseBounds, noseColorMatrix);
	}
}
