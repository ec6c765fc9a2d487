/*
 * Captures a photo with the system camera app and forwards it to SetupFace, then closes itself
 * whatever the result. When external storage is mounted, the camera is told to write the photo to
 * a fixed temp file, and that path is passed on. Otherwise SetupFace gets the Bitmap returned in
 * the result Intent's "data" extra. On the first run, a help dialog must be dismissed before the
 * camera starts.
 */
package com.renrelin.facelab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.renrelin.facelab.R;

import java.io.File;

import roboguice.activity.GuiceActivity;

public class CameraCapture extends GuiceActivity {
	private final static int DIALOG_WELCOME_HELP = 0;
	private final static int IMAGE_CAPTURE_REQUEST = 1;

	/**
	 * Holds the temp file the camera was asked to write, or null when no output file was
	 * requested. onActivityResult uses it to choose which extra to send.
	 */
	private String path = null;

	/**
	 * Set by the first onStart. onStart runs again when the camera returns, before the result
	 * arrives, and must not start a second capture then.
	 */
	private boolean started = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (started)
			return;
		started = true;
		// Check for help call
		SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), 0);
		boolean helpHasBeenShown = settings.getBoolean(getString(R.string.help_cameracapture_title), false);
		if (helpHasBeenShown == false) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.help_cameracapture_title), true);
			editor.commit();

			// When the help dialog appears, the camera starts only from its button, not from here.
			showDialog(DIALOG_WELCOME_HELP);
		} else
			startCamera();

	}

	void startCamera() {
		// invoke camera
		Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
		// calculate file path
		String state = Environment.getExternalStorageState();

		boolean mExternalStorageWriteable;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageWriteable = true;
		} else {
			// No read/write
			mExternalStorageWriteable = false;
		}
		// Resetting the path here keeps a path from an earlier launch from being forwarded when
		// storage is no longer mounted.
		path = null;
		
		if (mExternalStorageWriteable) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			path += "/Android/data/com.renrelin.facelab/cache";
			File tmpFile = new File(path);
			tmpFile.mkdirs();
			// Each capture reuses this same file name, which has no extension, and overwrites the
			// previous photo.
			path += "/tmp";
			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(path)));
		}

		cameraIntent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(cameraIntent, IMAGE_CAPTURE_REQUEST);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case DIALOG_WELCOME_HELP:

			builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so its button, which also starts the camera, is the
			// only way to continue.
			builder.setMessage(R.string.help_cameracapture_text).setIcon(R.drawable.icon).setCancelable(false).setTitle(
					R.string.help_cameracapture_title).setPositiveButton(R.string.help_cameracapture_buttontext,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							startCamera();
						}
					});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass result to SetupFace Activity
		if (resultCode == RESULT_OK && requestCode == IMAGE_CAPTURE_REQUEST) {
			Intent faceSetupIntent;
			faceSetupIntent = new Intent(this, SetupFace.class);
			// Prefer the file path when one was requested; only fall back to the Bitmap from the
			// returned Intent.
			if (path != null) {
				faceSetupIntent.putExtra("imagePath", path);
			} else {
				faceSetupIntent.putExtra("image", (Bitmap) data.getParcelableExtra("data"));
			}

			startActivity(faceSetupIntent);

		}
		// This also runs when capture is cancelled or fails, so the user goes back to the previous
		// screen.
		finish();
	}

}
