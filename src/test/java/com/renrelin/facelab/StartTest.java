/*
 * Starts the app from its launcher intent. Splash must hand over to MainMenu after at least 800 ms
 * and finish. MainMenu shows the version text and a help dialog, and a second MainMenu shows no
 * new dialog.
 */
package com.renrelin.facelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.renrelin.facelab.activity.MainMenu;
import com.renrelin.facelab.activity.Splash;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestCase {

	@Test
	public void launcherShowsSplashThenMainMenuWithVersionAndHelpOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof FaceLabApplication);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Start time, used to check that the splash lasted at least 800 ms.
		long started = System.currentTimeMillis();
		Splash splash = launch(launcher);

		MainMenu mainMenu = follow(splash);
		assertTrue(System.currentTimeMillis() - started >= 800);
		assertTrue(splash.isFinishing());
		assertEquals("Version 1.0", ((TextView) mainMenu.findViewById(R.id.VersionView)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		launch(new Intent(app, MainMenu.class));
		// Still one shown dialog: help appears only once.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
