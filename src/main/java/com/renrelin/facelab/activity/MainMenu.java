/*
 * Main menu screen that shows the installed version name and wires three tappable views to the
 * face-selection and blend screens. On every start it checks a stored flag so the welcome help
 * dialog appears only the first time. The flag is written before the dialog is requested, and
 * Android builds the dialog lazily through onCreateDialog.
 */
package com.renrelin.facelab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrelin.facelab.R;

import roboguice.activity.GuiceActivity;
import roboguice.inject.InjectView;

public class MainMenu extends GuiceActivity
  
{

	/**
	 * Injected views are only filled once setContentView has run, so onCreate must set the layout
	 * before touching any of them.
	 */
	@InjectView(R.id.SelectFacesButton) private Button selectFacesButton;

	@InjectView(R.id.goButton) private Button goButton;
	
	@InjectView(R.id.mainmenu_apparatus) private ImageView apparatus;

	@InjectView(R.id.VersionView) private TextView versionView;

	private static final int DIALOG_WELCOME_HELP = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainmenu);

		try {
			// Looks up this app's own package; if that fails, only a log line is written and the
			// version view keeps the layout's text.
			PackageInfo packageInfo = getPackageManager().getPackageInfo("com.renrelin.facelab", 0);
			versionView.setText("Version "+packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(MainMenu.class.getName(), "Could not retrieve version information");
		}
		
		bindButtons();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The activity is about to become visible.

		SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), 0); // Do not allow other apps to read
		// The help title string doubles as the preference key, so changing that string resource
		// makes the help show again.
		boolean helpHasBeenShown = settings.getBoolean(getString(R.string.help_mainmenu_title), false);
		if(!helpHasBeenShown)
		{
			SharedPreferences.Editor editor = settings.edit();
			// Stored and committed before the dialog opens, so the help is not repeated even if
			// the user leaves without pressing its button.
			editor.putBoolean(getString(R.string.help_mainmenu_title), true);
			editor.commit();

			showDialog(DIALOG_WELCOME_HELP);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_WELCOME_HELP:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.help_mainmenu_text)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.help_mainmenu_title)
			.setPositiveButton(R.string.help_mainmenu_buttontext, new DialogInterface.OnClickListener() {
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

	////////////////////////////////////////////
	// PRIVATE
	////////////////////////////////////////////

	private void bindButtons()
	{
		selectFacesButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final Intent intent= new Intent(MainMenu.this, SelectFaces.class);
				startActivity(intent);
			}
		});
		
		goButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final Intent intent= new Intent(MainMenu.this, Blend.class);
				startActivity(intent);
			}
		});
		
		// Tapping the apparatus image does the same as the go button.
		apparatus.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final Intent intent= new Intent(MainMenu.this, Blend.class);
				startActivity(intent);
			}
		});
	}

}
