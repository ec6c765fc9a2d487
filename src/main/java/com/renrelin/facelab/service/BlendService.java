/*
 * Contract for compositing a face into a bitmap from four stored face ids.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;

public interface BlendService {

	public abstract void blend(Bitmap bitmap, Long headId, Long eyesId, Long noseId, Long mouthId);

}
