/*
 * Picks a photo with the system gallery and forwards its file path to SetupFace, then closes
 * itself whatever the result.
 */
package com.renrelin.facelab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.inject.Inject;
import com.renrelin.facelab.service.MediaStoreService;

import roboguice.activity.GuiceActivity;

public class GallerySelection extends GuiceActivity {
	private final static int IMAGE_PICK_REQUEST = 1;

	@Inject private MediaStoreService mediaStoreService;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, IMAGE_PICK_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass result to SetupFace Activity
		if (resultCode == RESULT_OK && requestCode == IMAGE_PICK_REQUEST) {
			Intent faceSetupIntent = new Intent(this, SetupFace.class);
			faceSetupIntent.putExtra("imagePath", mediaStoreService.getImagePath(data.getData()));
			startActivity(faceSetupIntent);
		}
		finish();
	}

}
