package com.renrelin.facelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.renrelin.facelab.activity.SetupFace;
import com.renrelin.facelab.service.FaceDatabaseService;
import com.renrelin.facelab.service.SavedFace;
import com.renrelin.facelab.view.ScaleAndRotateView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SetupFaceTest extends AppTestCase {

	@Test
	public void draggingAnEyeTurnsTheFaceAboutTheOtherAndOkSavesItSelected() throws Exception {
		// The photo is red above its middle and blue below.
		Bitmap photo = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(photo).drawRect(0, 300, 400, 600, blue);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupFace.class);
		intent.putExtra("imagePath", writeImage(photo));
		SetupFace setupFace = launch(intent);
		ScaleAndRotateView view = (ScaleAndRotateView) setupFace.findViewById(R.id.scaleandrotate);

		// The template's eyes lie at (228, 424) and (409, 424) of 640 x 960, fitted into the view.
		float scale = view.getHeight() / 960f;
		float left = (view.getWidth() - 640 * scale) / 2f;
		float leftEyeX = left + 228 * scale, rightEyeX = left + 409 * scale, eyeY = 424 * scale;
		// A cancelled drag changes nothing and leaves the markers free to drag again.
		touch(view, MotionEvent.ACTION_DOWN, leftEyeX, eyeY);
		touch(view, MotionEvent.ACTION_MOVE, leftEyeX - 40, eyeY + 40);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, leftEyeX - 40, eyeY + 40, 0));
		// The right eye goes straight below the left one, as far as it was: a quarter turn.
		touch(view, MotionEvent.ACTION_DOWN, rightEyeX, eyeY);
		touch(view, MotionEvent.ACTION_MOVE, leftEyeX, eyeY + rightEyeX - leftEyeX);
		touch(view, MotionEvent.ACTION_UP, leftEyeX, eyeY + rightEyeX - leftEyeX);
		setupFace.findViewById(R.id.OkButton).performClick();
		assertTrue(setupFace.isFinishing());

		FaceDatabaseService store = store();
		List<Long> ids = store.listAllSelected();
		assertEquals(1, ids.size());
		SavedFace face = store.load(ids.get(0), -1);
		assertEquals(800, face.getBitmap().getWidth());
		assertEquals(1200, face.getBitmap().getHeight());
		// The left eye sits at (285, 530) of the face; the blue half now lies to its right.
		assertEquals(Color.RED, face.getBitmap().getPixel(100, 530));
		assertEquals(Color.BLUE, face.getBitmap().getPixel(400, 530));
		assertEquals(1, new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.renrelin.facelab/files").list((d, n) -> n.endsWith(".png")).length);
	}

	@Test
	public void okKeepsTheScreenAndSaysSoWhenTheFaceCannotBeStored() throws Exception {
		// A file stands where the faces' folder should be, so nothing can be stored.
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.renrelin.facelab/files");
		folder.getParentFile().mkdirs();
		assertTrue(folder.createNewFile());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupFace.class);
		intent.putExtra("imagePath", writeImage(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
		SetupFace setupFace = launch(intent);
		setupFace.findViewById(R.id.OkButton).performClick();
		assertFalse(setupFace.isFinishing());
		assertEquals("Couldn't store face.", ShadowToast.getTextOfLatestToast());

		assertTrue(folder.delete());
		setupFace.findViewById(R.id.OkButton).performClick();
		assertTrue(setupFace.isFinishing());
		assertEquals(1, store().listAllSelected().size());
	}

	private static void touch(ScaleAndRotateView view, int action, float x, float y) {
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
	}
}
