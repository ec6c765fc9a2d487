/*
 * Splash screen that opens the face database on a background thread, waits about a second, then
 * closes itself and starts the main menu.
 */
package com.renrelin.facelab.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.renrelin.facelab.R;
import com.renrelin.facelab.service.FaceDatabaseService;

import roboguice.activity.GuiceActivity;

/*****************************************************************
 * Splash - This is the splash screen
 ****************************************************************/
public class Splash extends GuiceActivity
{
	
	protected boolean active = true;
	protected int splashTime = 1000; // Time to display the splash screen in ms
	protected boolean dbOpened = false;
	protected Activity thisSplash;
	@Inject private FaceDatabaseService faceDatabaseService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Save reference to current activity to be used inside runnable
		thisSplash = this;

		Thread splashThread = new Thread()
		{
			@Override
			public void run() {
				try
				{
					faceDatabaseService.open();
					int waited = 0;
					// Sleeps in 100 ms steps, so with splashTime 1000 the loop runs ten times;
					// clearing active ends the wait early.
					while(active && (waited < splashTime))
					{
						sleep(100);
						if(active) {
							waited += 100;
						}
					}
				} catch(InterruptedException e) {
					return;
				} finally {
					// Being in finally, this also runs when the sleep is interrupted, so the main
					// menu opens either way.
					finish();
					startActivity(new Intent(thisSplash, MainMenu.class));
				}
			}
		};
		splashThread.start();
	}

}
