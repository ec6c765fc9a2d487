/*
 * Shows a random composite face built from the face, eyes, nose and mouth of different selected
 * faces, and lets the user re-roll it or share it. A worker thread asks BlendService to draw into
 * a shared target bitmap, then posts messages to a UI-thread Handler, which swaps between the
 * progress bar and fading image animations. The bitmap is created in onCreate/onResume and
 * recycled in onStop, and onResume starts a blend every time the screen returns. In the free
 * version, some blend requests open the Ad activity instead of blending.
 */
package com.renrelin.facelab.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.inject.Inject;
import com.renrelin.facelab.R;
import com.renrelin.facelab.service.BlendService;
import com.renrelin.facelab.service.FaceDatabaseService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import roboguice.activity.GuiceActivity;
import roboguice.inject.InjectView;

public class Blend extends GuiceActivity {

	@Inject
	private FaceDatabaseService faceDatabaseService;
	@Inject
	private BlendService blendService;
	@InjectView(R.id.NewBlendButton)
	private Button newBlendButton;
	@InjectView(R.id.ShareButton)
	private Button shareButton;
	@InjectView(R.id.BlendImage)
	private ImageView blendImageView;
	@InjectView(R.id.BlendProgressBar)
	private ProgressBar blendProgressBar;

	/**
	 * targetBitmap is written by the blend thread and displayed by the UI thread. oldTargetBitmap
	 * is a frozen copy shown during the fade-out and recycled once the new result is on screen.
	 */
	private Bitmap targetBitmap;
	private Bitmap oldTargetBitmap;

	private static final int DIALOG_WELCOME_HELP = 0;
	/**
	 * In the free version, an ad is due on every third blend request once more than ten requests
	 * have been counted.
	 */
	static private int AD_FREQUENCY = 3;
	static private int AD_FREE_BLENDS = 10;

	private Random generator;
	/**
	 * When true, blend() picks new part indices. When false, it redraws the previous combination,
	 * which is used after a share or a pause.
	 */
	private boolean blendRandom = true;

	/**
	 * These are indices into the list of selected face ids. They persist between blends so a
	 * non-random blend can reproduce the last result.
	 */
	private Integer faceIndex = Integer.valueOf(0);
	private Integer eyesIndex = Integer.valueOf(0);
	private Integer noseIndex = Integer.valueOf(0);
	private Integer mouthIndex = Integer.valueOf(0);

	/**
	 * That's the thread to blend the face together
	 */
	Thread blendThread = null;
	/**
	 * Handler to show blend progress and errors
	 */
	private Handler handler;
	Activity thisActivity = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity is now running, since we get a context.
		faceDatabaseService.open();
		// save current activity
		thisActivity = this;
		// set the actual view
		setContentView(R.layout.blend);

		// seed the pseudo random generator with the current time
		generator = new Random(System.currentTimeMillis());

		// we must calculate the target bitmap. we must do it here because of
		// the orientation changes

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// This does nothing if the bitmap survived, and it creates a new one after onStop recycled
		// and cleared it.
		initTargetBitmap(dm);

		newBlendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blendRandom = true;
				startBlend();
			}

		});

		blendImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blendRandom = true;
				startBlend();
			}

		});

		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				blendRandom = false;
				// Sharing is only allowed after a blend thread exists and has finished, so the
				// bitmap holds a complete result.
				if ((blendThread != null) && (blendThread.isAlive() != true)) {
					// share
					share();
				}
			}

		});

		// make sure image and blend progressbar are not visible
		blendImageView.setVisibility(View.GONE);
		blendProgressBar.setVisibility(View.GONE);

		// Define the handler for messages
		handler = new Handler() {
			// This Handler was created on the UI thread, so these view changes run there even
			// though the messages come from the blend thread. Keys that are missing from the
			// bundle read as false.
			@Override
			public void handleMessage(Message msg) {
				// process incoming messages here

				// check for errors
				if (msg.getData().getBoolean("no_faces")) {

					// This message comes from blend() when fewer than two faces are selected; in
					// that case no bitmap work happened.
					Toast.makeText(thisActivity,
							"You need to select at least two faces.",
							Toast.LENGTH_LONG).show();
				} else {

					// check for starting a blend process
					if (msg.getData().getBoolean("processing")) {
						// show old image
						blendImageView.setImageBitmap(oldTargetBitmap);

						// switch visibile content
						blendProgressBar.setVisibility(View.VISIBLE);

						// start fade out of image
						Animation blendOut = AnimationUtils.loadAnimation(
								thisActivity, R.anim.blendout);
						// The image view is hidden only after the fade-out finishes, so the old
						// picture stays visible while it fades.
						blendOut.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationEnd(Animation animation) {
								blendImageView.setVisibility(View.GONE);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}

						});
						blendImageView.startAnimation(blendOut);

					} else {

						// switch progressbar/image-view
						blendProgressBar.setVisibility(View.GONE);
						blendImageView.setImageBitmap(targetBitmap);

						// The copy can be recycled here because the view has already been switched
						// to targetBitmap.
						oldTargetBitmap.recycle();

						// start fade in of image
						Animation blendIn = AnimationUtils.loadAnimation(
								thisActivity, R.anim.blendin);
						blendIn.setAnimationListener(new Animation.AnimationListener() {

							public void onAnimationEnd(Animation animation) {

							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
								// The view becomes visible when the fade-in starts, since the
								// fade-out left it GONE.
								blendImageView.setVisibility(View.VISIBLE);
							}

						});

						blendImageView.startAnimation(blendIn);

					}
				}

			}
		};

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Check for help call
		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preferences_name), 0);
		// The help title string doubles as the preference key. The flag is saved before the dialog
		// appears, so the help shows only once per installation.
		boolean helpHasBeenShown = settings.getBoolean(
				getString(R.string.help_blend_title), false);
		if (helpHasBeenShown == false) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.help_blend_title), true);
			editor.commit();

			showDialog(DIALOG_WELCOME_HELP);
		}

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
			builder.setMessage(R.string.help_blend_text)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.help_blend_title)
					.setPositiveButton(R.string.help_blend_buttontext,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

								}
							});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		default:
			// Any id other than the help dialog yields no dialog.
			dialog = null;
		}
		return dialog;
	}

	/**
	 * In the free version, each call increments a request counter that persists across launches.
	 * Example: counts 12, 15, 18 return true, while 3, 6 and 9 do not because they are not above
	 * 10.
	 */
	private boolean timeToShowAd() {
		String blendsKey = "blends";

		if (this.getResources().getBoolean(R.bool.free_version)) {
			// Update the number of blends we currently have
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.preferences_name), 0);
			int blends = settings.getInt(blendsKey, 0);
			blends++;
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(blendsKey, blends);
			editor.commit();

			if ((blends % AD_FREQUENCY) == 0 && blends > AD_FREE_BLENDS) {
				// It's time to show an ad
				return true;
			}
		}

		return false;

	}

	private void startBlend() {
		// Taps that arrive while a blend thread is still running are ignored, so only one thread
		// ever writes the bitmap.
		if (blendThread == null || blendThread.isAlive() != true) {
			if (timeToShowAd()) {
				// start ad activity
				Intent ad = new Intent(this, Ad.class);
				// The ad replaces this blend request. When the user returns, onResume calls
				// startBlend again.
				startActivity(ad);
			} else {
				blendThread = new Thread() {
					public void run() {
						blend();
					}
				};
				blendThread.start();
			}
		}

	}

	private void initTargetBitmap(DisplayMetrics dm) {
		if (targetBitmap == null) {
			// The default canvas is 800x1200, a 2:3 ratio. Smaller screens shrink it to the screen
			// height while keeping that ratio.
			int requestedHeight = 1200;
			int requestedWidth = 800;

			// Example: heightPixels 800 gives height 800 and width 800*800/1200 = 533.
			if (dm.heightPixels < 1200) {
				requestedHeight = dm.heightPixels;
				requestedWidth = ( requestedHeight * 800) / 1200;
			}
			targetBitmap = Bitmap.createBitmap(requestedWidth,
					requestedHeight, Bitmap.Config.ARGB_8888);
			// set the content of this empty bitmap to our image view
			blendImageView.setImageBitmap(targetBitmap);

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// After resuming, onResume's blend then redraws the same combination into the new bitmap
		// instead of picking a new random face.
		blendRandom = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		faceDatabaseService.open();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		initTargetBitmap(dm);

		// Because onStop recycles the bitmap, every return to this screen has to draw it again.
		startBlend();
	}

	/**
	 * The view is detached first so it never draws a recycled bitmap. The bitmap is recycled only
	 * when no blend thread can still be writing to it.
	 */
	private void tryToCleanUp() {

		// remove bitmap before it gets recycled
		blendImageView.setImageBitmap(null);

		if (targetBitmap != null) {
			// check for blend thread
			if (blendThread != null) {
				// is it active
				if (blendThread.isAlive()) {
					// wait for thread
					blendThread.interrupt();
					try {
						// This waits at most 2.5 s for the interrupted blend to end.
						blendThread.join(2500);
					} catch (InterruptedException e) {
						return;
					}
				}

				// ok thread is gone?
				if (blendThread.isAlive()) {
					// If the thread is still running, the bitmap is left alive and not nulled, so
					// initTargetBitmap will reuse it later.
					return;
				}

			}
			// destroy it
			targetBitmap.recycle();
			// Setting this to null lets initTargetBitmap allocate a fresh bitmap on the next
			// onResume.
			targetBitmap = null;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		tryToCleanUp();
	}

	private void blend() {
		Message msg;
		Bundle b;
		// Runs on the blend thread. The ids come from the faces the user marked as selected.
		List<Long> faces = faceDatabaseService.listAllSelected();

		b = new Bundle();

		// Check for at least 2 faces
		if (faces.size() < 2) {
			// With zero or one face there is nothing to mix. The UI is told and no processing
			// message follows.
			msg = handler.obtainMessage();
			b.putBoolean("no_faces", true);
			msg.setData(b);
			handler.sendMessage(msg);
			return;
		}

		// only refresh if requested
		if (blendRandom == true) {
			// This re-rolls until the parts come from at least two different faces and the base
			// face differs from the last one. Example: with two faces and faceIndex 0, only draws
			// with faceIndex 1 are accepted.
			int oldFaceIndex = faceIndex;
			do {
				faceIndex = generator.nextInt(faces.size());
				eyesIndex = generator.nextInt(faces.size());
				noseIndex = generator.nextInt(faces.size());
				mouthIndex = generator.nextInt(faces.size());

				// prevent only the same face for a complete blend
			} while (((faceIndex == eyesIndex) && (eyesIndex == noseIndex) && (noseIndex == mouthIndex))
					|| (faceIndex == oldFaceIndex));
		}

		// show we are working on it !
		msg = handler.obtainMessage();
		// The copy is taken before the UI is told, so the handler can show the previous picture
		// while blendService overwrites targetBitmap.
		oldTargetBitmap = targetBitmap.copy(targetBitmap.getConfig(), false);

		b.putBoolean("processing", true);
		msg.setData(b);
		handler.sendMessage(msg);

		// Do it!
		blendService.blend(targetBitmap, faces.get(faceIndex), faces.get(eyesIndex),
				faces.get(noseIndex), faces.get(mouthIndex));

		// show we are finished!
		msg = handler.obtainMessage();
		// This signals completion, and the handler then shows targetBitmap and recycles the copy. A
		// new Bundle leaves the 'processing' message as it was sent.
		b = new Bundle();
		b.putBoolean("processing", false);
		msg.setData(b);
		handler.sendMessage(msg);

		// after a share we should blend all face parts randomly
		blendRandom = true;

	}

	/**
	 * Writes the current bitmap as a PNG to a fixed file in app storage on external storage and
	 * hands its file Uri to a share chooser. Each call overwrites the previous file.
	 */
	private boolean share() {
		// save actual bitmap to cache and use it as attachment
		String storage_path = "/Android/data/com.renrelin.facelab/files/";
		String fileName = "facelabshare.png";
		FileOutputStream fOut = null;
		File file;

		try {
			File directory = new File(
					Environment.getExternalStorageDirectory(),
					storage_path);
			directory.mkdirs();

			// save a file to prevent gallery from picking our share content
			File noMediafile = new File(directory, ".nomedia");
			// This marker file keeps the gallery from indexing the share image. If it already
			// exists, the call just returns false.
			noMediafile.createNewFile();

			file = new File(directory, fileName);

			fOut = new FileOutputStream(file);
			targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();

		} catch (FileNotFoundException e) {
			// On any failure, the method returns false without starting the share.
			return false;
		} catch (IOException e) {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			return false;
		}

		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("image/png");
		Uri uri = Uri.fromFile(file);

		it.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(it, getString(R.string.share_heading)));

		return true;

	}

}
