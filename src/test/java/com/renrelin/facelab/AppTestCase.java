package com.renrelin.facelab;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renrelin.facelab.service.FaceDatabaseService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Follows the app from screen to screen as Android would: each started intent is resolved and set up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Waits up to five seconds for the activity to start another one, as a worker thread may. */
	protected static Intent nextStarted(Activity from) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no activity was started by " + from);
	}

	/** Creates, starts and resumes the activity that the intent names. */
	protected static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		assertNotNull(intent.getComponent());
		@SuppressWarnings("unchecked")
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app's own face store, as its injector builds it, opened. */
	protected static FaceDatabaseService store() {
		FaceDatabaseService store = ((FaceLabApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(FaceDatabaseService.class);
		store.open();
		return store;
	}

	/** Writes a bitmap as a PNG file, as a camera or gallery photo, and returns its path. */
	protected static String writeImage(Bitmap bitmap) throws IOException {
		File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}

	/** Follows the next activity that from starts. */
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		return launch(nextStarted(from));
	}
}
