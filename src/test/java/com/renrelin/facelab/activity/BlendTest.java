/*
 * Checks Blend through its package-visible blendThread, joining the thread and idling the main
 * looper before reading the screen. One case builds a composite from a striped face and a plain
 * one and checks where each face's pixels land and their tint. Another shows that fewer than two
 * selected faces draw nothing. Sharing writes a PNG and opens a chooser. Requests counted in the
 * shared "blends" preference bring up the Ad screen on the 12th and 15th.
 */
package com.renrelin.facelab.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.renrelin.facelab.AppTestCase;
import com.renrelin.facelab.R;
import com.renrelin.facelab.service.FaceDatabaseService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BlendTest extends AppTestCase {

	/**
	 * Plain skin tone of the second face, which the head and the share checks look for.
	 */
	private static final int SKIN = Color.rgb(200, 150, 120);

	@Test
	public void blendPutsPartsOfOneFaceOnTheHeadOfAnotherInItsTone() throws Exception {
		FaceDatabaseService store = store();
		// Rows of light and dark blue; the first blend never takes its head from the first face.
		Bitmap striped = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		striped.eraseColor(Color.rgb(100, 160, 200));
		Paint dark = new Paint();
		dark.setColor(Color.rgb(50, 80, 100));
		for (int y = 0; y < 1200; y += 32) {
			new Canvas(striped).drawRect(0, y, 800, y + 16, dark);
		}
		store.save(striped, true);
		store.save(plainFace(), true);

		MainMenu mainMenu = launch(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		mainMenu.findViewById(R.id.goButton).performClick();
		Blend blend = follow(mainMenu);
		Bitmap composite = finish(blend);
		int w = composite.getWidth(), h = composite.getHeight();
		// The corner pixel is expected to be the same grey, whatever the faces hold.
		assertEquals(Color.rgb(48, 48, 48), composite.getPixel(2, 2));
		// A quarter of the way down the middle, the plain face's skin must show, so the head came
		// from the plain face.
		assertEquals(SKIN, composite.getPixel(w / 2, h / 4));
		int lightest = 0, darkest = 255;
		// In the middle band the striped face's rows must still show: green varies by more than
		// 40. The original stripes have more blue than red, so red at least equal to blue means
		// the part was tinted toward the plain face's tone.
		for (int y = (int) (h * 0.35); y < h * 0.75; y++) {
			int color = composite.getPixel(w / 2, y);
			lightest = Math.max(lightest, Color.green(color));
			darkest = Math.min(darkest, Color.green(color));
			assertTrue(Color.red(color) >= Color.blue(color));
		}
		assertTrue(lightest - darkest > 40);

		// Tapping the picture starts another blend; now the head comes from the striped face, so
		// the skin tone is gone.
		blend.findViewById(R.id.BlendImage).performClick();
		composite = finish(blend);
		assertNotEquals(SKIN, composite.getPixel(composite.getWidth() / 2, composite.getHeight() / 4));
	}

	@Test
	public void fewerThanTwoSelectedFacesDrawNothing() throws Exception {
		store().save(plainFace(), true);
		Blend blend = launch(new Intent(RuntimeEnvironment.getApplication(), Blend.class));
		// Join first: the toast and hiding the image happen only after the blend thread ends and
		// its posted work runs.
		blend.blendThread.join();
		ShadowLooper.idleMainLooper();
		assertEquals("You need to select at least two faces.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, blend.findViewById(R.id.BlendImage).getVisibility());
	}

	@Test
	public void shareWritesTheBlendAndOpensTheChooser() throws Exception {
		FaceDatabaseService store = store();
		store.save(plainFace(), true);
		store.save(plainFace(), true);
		Blend blend = launch(new Intent(RuntimeEnvironment.getApplication(), Blend.class));
		finish(blend);
		// Share is clicked only after the blend has finished.
		blend.findViewById(R.id.ShareButton).performClick();

		File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renrelin.facelab/files");
		File shared = new File(folder, "facelabshare.png");
		// The share folder is expected to hold a .nomedia file beside the shared PNG.
		assertTrue(new File(folder, ".nomedia").exists());
		// Both faces are plain skin, so any pixel of the shared file must be that tone.
		assertEquals(SKIN, android.graphics.BitmapFactory.decodeFile(shared.getPath()).getPixel(100, 100));
		Intent chooser = nextStarted(blend);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(blend.getString(R.string.share_heading), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a send intent whose stream is the shared file's Uri.
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void adTakesTheTwelfthBlendRequestAndMaybeLaterGoesOnBlending() throws Exception {
		// With 10 stored requests, opening Blend is request 11 and runs a blend.
		preferencesWithBlends(10);
		ActivityController<Blend> controller = Robolectric.buildActivity(Blend.class).setup();
		Blend blend = controller.get();
		blend.blendThread.join();
		Thread eleventh = blend.blendThread;

		// Request 12 shows the ad instead of blending, so blendThread is still the same thread.
		blend.findViewById(R.id.NewBlendButton).performClick();
		Ad ad = follow(blend);
		assertEquals(eleventh, blend.blendThread);
		ad.findViewById(R.id.MaybeLaterButton).performClick();
		assertTrue(ad.isFinishing());

		// Coming back from the ad resumes Blend, which starts a new blend and counts it: 10 + 3 =
		// 13.
		controller.pause().resume();
		assertNotEquals(eleventh, blend.blendThread);
		assertEquals(13, preferencesWithBlends(-1));
	}

	@Test
	public void adComesOnEveryThirdRequestAfterTen() throws Exception {
		Blend blend = launch(new Intent(RuntimeEnvironment.getApplication(), Blend.class));
		List<Integer> ads = new ArrayList<Integer>();
		// Opening Blend was request 1; these clicks are requests 2 to 16. Each new blend waits for
		// the one before it to end.
		for (int request = 2; request <= 16; request++) {
			blend.blendThread.join();
			blend.findViewById(R.id.NewBlendButton).performClick();
			Intent started = shadowOf(blend).getNextStartedActivity();
			if (started != null) {
				assertEquals(Ad.class.getName(), started.getComponent().getClassName());
				ads.add(request);
			}
		}
		// Ads come at 12 and 15, every third request after ten.
		assertEquals(Arrays.asList(12, 15), ads);
	}

	private static Bitmap plainFace() {
		Bitmap face = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		face.eraseColor(SKIN);
		return face;
	}

	/** Sets the stored count of blend requests when count is not negative, and returns it. */
	private static int preferencesWithBlends(int count) {
		// The same private preference file Blend counts requests in, named by a string resource.
		android.content.SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.preferences_name), 0);
		if (count >= 0) {
			// commit writes the count at once, so Blend sees it when it is set up.
			preferences.edit().putInt("blends", count).commit();
		}
		// Returns the stored count; it is 0 when no count is stored.
		return preferences.getInt("blends", 0);
	}

	/** Waits for the running blend and returns the picture shown when it is done. */
	private static Bitmap finish(Blend blend) throws InterruptedException {
		blend.blendThread.join();
		// After the thread ends, idling runs the UI update it posted; only then is the progress
		// bar hidden and the picture set.
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, blend.findViewById(R.id.BlendProgressBar).getVisibility());
		return ((BitmapDrawable) ((ImageView) blend.findViewById(R.id.BlendImage)).getDrawable()).getBitmap();
	}
}
