/*
 * Draws a bitmap scaled uniformly to fit inside its bounds, keeping the aspect ratio and centring
 * it on the axis that has room to spare. setBounds stores the origin and size and recomputes the
 * scale and leftover space. draw then builds a matrix from those values plus an optional extra
 * matrix. Bounds must be set before draw, because scale starts at 0.
 */
package com.renrelin.facelab.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ScalingBitmapDrawable extends Drawable {
	private int targetWidth;
	private int targetHeight;
	private int sourceWidth;
	private int sourceHeight;
	private int top;
	private int left;
	private float xDiff;
	private float yDiff;

	private Bitmap bitmap;
	private float scale;
	private Paint paint = null;
	private Matrix tmpMatrix;
	private Matrix matrix = null;
	private float targetAspect;
	private float sourceAspect;


	public ScalingBitmapDrawable(Bitmap bitmap) {
		this.bitmap = bitmap;
		sourceWidth = bitmap.getWidth();
		sourceHeight = bitmap.getHeight();
		tmpMatrix = new Matrix();
	}
	
	/**
	 * Fits maxWidth by maxHeight into the bounds instead of the bitmap's own size, so the bitmap
	 * is scaled as if it had those dimensions.
	 */
	public ScalingBitmapDrawable(Bitmap bitmap, int maxWidth, int maxHeight) {
		this.bitmap = bitmap;
		sourceWidth = maxWidth;
		sourceHeight = maxHeight;
		tmpMatrix = new Matrix();		
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		tmpMatrix.reset();
		tmpMatrix.preTranslate(left + xDiff/2, top + yDiff / 2);
		tmpMatrix.preScale(scale, scale);
		if (matrix != null) {
			tmpMatrix.preConcat(matrix);
		}
		canvas.setMatrix(tmpMatrix);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		targetWidth = right - left;
		targetHeight = bottom - top;
		calculateScalingAndTranslation();
	}

	/**
	 * Picks the limiting axis. For a 100x50 source in 200x200 bounds, sourceAspect 2 is at least
	 * targetAspect 1, so scale is 2 and yDiff is 200-100=100, which centres the image 50 pixels
	 * down. Any non-positive size keeps the previous values.
	 */
	private void calculateScalingAndTranslation() {
		if(targetWidth > 0 && targetHeight > 0 && sourceWidth > 0 && sourceHeight > 0) {
			targetAspect = (float)targetWidth/(float)targetHeight;
			sourceAspect = (float)sourceWidth/(float)sourceHeight;
			if (sourceAspect >= targetAspect) {
				scale = targetWidth / (float)sourceWidth;
				yDiff = targetHeight - sourceHeight*scale;
				xDiff = 0f;
			} else {
				scale = targetHeight / (float)sourceHeight;
				xDiff = (targetWidth - sourceWidth*scale);
				yDiff = 0f;
			}
		}
	}

	@Override
	public void setBounds(Rect bounds) {
		setBounds(bounds.left,bounds.top,bounds.right,bounds.bottom);
	}

	public void setPaint(Paint paint) {
		this.paint = paint;		
	}


}
