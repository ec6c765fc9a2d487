/*
 * Lets the user scale and rotate an incoming picture so the face fits a frame, then renders it to
 * a fixed-size bitmap and stores it through FaceDatabaseService. The picture arrives as an
 * optional extra, either a file path or a bitmap, and initImage hands whichever is present to the
 * ScaleAndRotateView. The OK button renders, saves and closes the screen, which stays open when the
 * save fails. The database is opened in onCreate and onResume and closed in onPause.
 */
package com.renrelin.facelab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.inject.Inject;
import com.renrelin.facelab.R;
import com.renrelin.facelab.service.FaceDatabaseService;
import com.renrelin.facelab.view.ScaleAndRotateView;

import java.io.IOException;

import roboguice.activity.GuiceActivity;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class SetupFace extends GuiceActivity
{

	/**
	 * Both extras are optional; when both are present the path wins, and when neither is, the view
	 * gets no image.
	 */
	@InjectExtra(value="imagePath", optional=true) private String imagePath;
	@InjectExtra(value="image", optional=true) private Bitmap image;
	@Inject private FaceDatabaseService faceDatabaseService;

	@InjectView(R.id.scaleandrotate) private ScaleAndRotateView scaleAndRotateView;
	@InjectView(R.id.OkButton) private Button okButton;
	
	private static final int DIALOG_WELCOME_HELP = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		faceDatabaseService.open();

		setContentView(R.layout.setupface);

		initImage();

		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveFaceAndStartBlend();
			}
		});
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// The activity is about to become visible.

		SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), 0); // Do not allow other apps to read
		// The first visit shows the help dialog; later visits show a short toast hint instead.
		boolean helpHasBeenShown = settings.getBoolean(getString(R.string.help_setupface_title), false);
		if(!helpHasBeenShown)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.help_setupface_title), true);
			editor.commit();

			showDialog(DIALOG_WELCOME_HELP);
		}
		else{
			Toast.makeText(this, "Position the eyes so the face matches the frame", Toast.LENGTH_LONG).show();
		}
	}	



	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_WELCOME_HELP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.help_setupface_text)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.help_setupface_title)
			.setPositiveButton(R.string.help_setupface_buttontext, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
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


	// INIT
	private void initImage()
	{
		if(imagePath!=null)
		{
			scaleAndRotateView.setImagePath(imagePath);
		}
		else if(image!=null)
		{
			scaleAndRotateView.setImage(image);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		faceDatabaseService.open();
	}


	@Override
	protected void onPause() {
		super.onPause();
		faceDatabaseService.close();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	private void saveFaceAndStartBlend()
	{
		// The output is always 800 by 1200 ARGB pixels whatever the source size, and drawFace gets
		// the same dimensions to map the user's placement onto it.
		Bitmap faceBitmap = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888); 
		Canvas faceCanvas = new Canvas(faceBitmap);
		scaleAndRotateView.drawFace(faceCanvas, 800, 1200);
		try{
			//Save it
			faceDatabaseService.save(faceBitmap, true);
		}  catch (IOException e) {
			// A failed save is logged and shown, and the screen stays open so the user can try again.
			Log.e("SetupFace", "Couldn't store face.\n" + e.getMessage());
			Toast.makeText(this, "Couldn't store face.", Toast.LENGTH_LONG).show();
			faceBitmap.recycle();
			return;
		}
		
		// Recycled once save returns, so save must be done with the pixels by then.
		faceBitmap.recycle();

		// finish() only schedules the close, so freeing the view's memory afterwards still runs in
		// this call.
		finish();

		scaleAndRotateView.freeMemory();
	}

}
