/*
 * A face as the store loads it: its id, its bitmap, its selected flag and the colour balance of
 * its nose region, which is worked out when the face is loaded.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;

public class SavedFace {

	private Long id;
	private Bitmap bitmap;
	private boolean selected;
	private float[] noseHistogramBalance;

	public SavedFace(Long id, Bitmap bitmap, boolean selected, float[] noseHistogramBalance) {
		this.id = id;
		this.bitmap = bitmap;
		this.selected = selected;
		this.noseHistogramBalance = noseHistogramBalance;
	}

	public Long getId() {
		return id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isSelected() {
		return selected;
	}

	public float[] getNoseHistogramBalance() {
		return noseHistogramBalance;
	}

}
