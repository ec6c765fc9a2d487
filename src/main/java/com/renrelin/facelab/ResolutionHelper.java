/*
 * Fits a source rectangle into a target rectangle without distortion. The constructor picks one
 * uniform scale so the scaled source fills the target along one axis, and it records how much
 * target space is left over on the other axis. Everything is computed once in the constructor, and
 * the getters only read the stored results back.
 */
package com.renrelin.facelab;

/**
 * This class calculates the scaling factor and translation for a given source
 * resolution adapted to the target resolution while respecting the source
 * resolutions aspect ratio
 * 
 * 
 */
public class ResolutionHelper {

	private float sourceWidth, sourceHeight;
	private float targetWidth, targetHeight;
	/**
	 * Only the axis that is not filled gets a leftover value; the other one stays 0. Each value is
	 * the whole gap, not half of it.
	 */
	private float xDiff, yDiff;

	private float sourceAspect, targetAspect;
	private float scale;

	/**
	 * 
	 * @param sourceResolutionX
	 *            Source width resolution
	 * @param sourceResolutionY
	 *            Source height resolution
	 * @param targetResolutionX
	 *            Target width resolution
	 * @param targetResolutionY
	 *            Target height resolution
	 */
	public ResolutionHelper(float sourceResolutionX, float sourceResolutionY,
			float targetResolutionX, float targetResolutionY) {
		sourceWidth = sourceResolutionX;
		sourceHeight = sourceResolutionY;
		targetWidth = targetResolutionX;
		targetHeight = targetResolutionY;
		targetAspect = targetWidth / targetHeight;
		sourceAspect = sourceWidth / sourceHeight;

		// check aspect ratio
		if (sourceAspect >= targetAspect) {
			// scale corresponding to x
			scale = targetWidth / sourceWidth;
			// Example: fitting source 800x1200 into target 480x800 gives aspects 0.667 and 0.6.
			// The scale is then 480/800 = 0.6, and yDiff = 800 - 1200*0.6 = 80.
			yDiff = targetHeight - sourceHeight * scale;
		} else {
			// scale corresponding to y
			scale = targetHeight / sourceHeight;
			// Example: fitting source 400x800 into target 480x800 gives aspect 0.5 < 0.6. The
			// scale is then 800/800 = 1, and xDiff = 480 - 400 = 80.
			xDiff = targetWidth - sourceWidth * scale;
		}
	}

	/**
	 * 
	 * @return Target resolution x
	 */
	public float getTargetResolutionX() {
		return targetWidth;
	}

	/**
	 * 
	 * @return Target resolution y
	 */

	public float getTargetResolutionY() {
		return targetHeight;
	}

	/**
	 * 
	 * @return Source resolution x
	 */
	public float getSourceResolutionX() {
		return sourceWidth;
	}

	/**
	 * 
	 * @return Source resolution y
	 */
	public float getSourceResolutionY() {
		return sourceHeight;
	}

	/**
	 * 
	 * @return Scaling factor
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * 
	 * @return Translation in x direction
	 */
	public float getWidthDiff() {
		return xDiff;
	}

	/**
	 * 
	 * @return Translation in y direction
	 */
	public float getHeightDiff() {
		return yDiff;
	}

}
