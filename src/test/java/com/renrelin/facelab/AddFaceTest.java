/*
 * Drives the two ways a photo enters the app, camera and gallery, as Robolectric activities,
 * following each started intent with the AppTestCase helpers. The camera case runs three times:
 * with storage mounted it checks the output-file request and the path handed to SetupFace, with
 * storage removed the returned bitmap reaches SetupFace, and on a cancel nothing starts. The
 * gallery case puts a real PNG into the media store, picks it, and checks that SetupFace gets a
 * path to an existing file; a cancelled pick starts nothing.
 */
package com.renrelin.facelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.renrelin.facelab.activity.CameraCapture;
import com.renrelin.facelab.activity.SelectFaces;
import com.renrelin.facelab.activity.SetupFace;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AddFaceTest extends AppTestCase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cameraAsksForItsFileOrHandsOnItsBitmapToSetupFace() throws Exception {
		// With mounted storage CameraCapture is expected to ask the camera to write to a file in
		// the app's cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<CameraCapture> controller = Robolectric.buildActivity(CameraCapture.class, new Intent(app, CameraCapture.class)).setup();
		CameraCapture camera = controller.get();
		// Nothing starts until the help dialog's positive button is clicked.
		assertNull(shadowOf(camera).getNextStartedActivity());
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent capture = nextStarted(camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		String path = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renrelin.facelab/cache/tmp").getPath();
		assertEquals(Uri.fromFile(new File(path)), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera covers the screen; coming back, onStart runs before the result arrives.
		controller.pause().stop().restart();
		// The empty result intent carries no bitmap, so the only way the photo can reach SetupFace
		// is through the file path.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		assertEquals(path, nextStarted(camera).getStringExtra("imagePath"));
		// Exactly one activity, SetupFace, follows a successful capture.
		assertNull(shadowOf(camera).getNextStartedActivity());

		// Without storage there is no file to write to, so the camera must send its photo back in
		// the "data" extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Unlike the first launch, the capture intent starts here without any help click.
		camera = launch(new Intent(app, CameraCapture.class));
		capture = nextStarted(camera);
		assertFalse(capture.hasExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		SetupFace setupFace = follow(camera);
		assertFalse(setupFace.isFinishing());
		// SetupFace stays open and shows its scale-and-rotate view, so it accepted the bitmap it
		// was handed.
		assertEquals(View.VISIBLE, setupFace.findViewById(R.id.scaleandrotate).getVisibility());

		camera = launch(new Intent(app, CameraCapture.class));
		// A cancelled capture with null data must only finish the activity.
		shadowOf(camera).receiveResult(nextStarted(camera), Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());
		assertNull(shadowOf(camera).getNextStartedActivity());
	}

	@Test
	public void galleryHandsOnThePickedImagesPathToSetupFace() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "face.png");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserting through the content resolver gives the image a row in the media store;
		// MediaStoreServiceImpl reads the path from that row.
		Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = app.getContentResolver().openOutputStream(image)) {
			Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		SelectFaces selectFaces = launch(new Intent(app, SelectFaces.class));
		selectFaces.findViewById(R.id.GalleryButton).performClick();
		// The Gallery button starts GallerySelection, which immediately starts the system picker.
		Activity gallery = follow(selectFaces);
		Intent pick = nextStarted(gallery);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(gallery.isFinishing());
		Intent setup = nextStarted(gallery);
		// The forwarded path must name a file that really exists, not just a Uri string.
		assertTrue(new File(setup.getStringExtra("imagePath")).isFile());
		SetupFace setupFace = launch(setup);
		assertFalse(setupFace.isFinishing());

		// A fresh GallerySelection, so its own pick request can be cancelled.
		gallery = launch(new Intent(app, gallery.getClass()));
		shadowOf(gallery).receiveResult(nextStarted(gallery), Activity.RESULT_CANCELED, null);
		assertTrue(gallery.isFinishing());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
