/*
 * Grid screen for picking which stored faces take part in a blend. An inner adapter reads the face
 * id list from FaceDatabaseService on every count and view request, and draws each thumbnail
 * bright when selected and dimmed otherwise. Each thumbnail gets a FaceSelector, which toggles
 * selection on tap and asks to delete on long press; a confirmed deletion goes through
 * FaceRemover, which refreshes the grid. The database is opened in onCreate and onResume and
 * closed in onPause, and each callback reopens it before use.
 */
package com.renrelin.facelab.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.renrelin.facelab.R;
import com.renrelin.facelab.service.FaceDatabaseService;
import com.renrelin.facelab.service.SavedFace;

import java.util.List;

import roboguice.activity.GuiceActivity;
import roboguice.inject.InjectView;

public class SelectFaces extends GuiceActivity
{

	@InjectView(R.id.SelectFacesBlendButton) private Button blendButton;
	@InjectView(R.id.CameraButton) private Button cameraButton;
	@InjectView(R.id.GalleryButton) private Button galleryButton;
	@Inject private FaceDatabaseService faceDatabaseService;
	@Inject private Context context;

	/**
	 * Kept as a field so onResume and FaceRemover can tell the grid to reload after faces are
	 * added or removed.
	 */
	private ImageAdapter imageAdapter;
	private static final int DIALOG_WELCOME_HELP = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		faceDatabaseService.open();

		setContentView(R.layout.selectfaces);

		blendButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				final Intent intent= new Intent(SelectFaces.this, Blend.class);
				startActivity(intent);
			}
		});

		cameraButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				startActivity(new Intent(SelectFaces.this, CameraCapture.class));
			}
		});

		galleryButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{			
				final Intent intent= new Intent(SelectFaces.this, GallerySelection.class);
				startActivity(intent);
			}
		});

		GridView gridview = (GridView) findViewById(R.id.gridview);
		imageAdapter = new ImageAdapter(this);
		gridview.setAdapter(imageAdapter);		
	}



	@Override
	public void onStart() {
		super.onStart();
		// The activity is about to become visible.

		SharedPreferences settings = getSharedPreferences(getString(R.string.preferences_name), 0); // Do not allow other apps to read
		// Same show-once help as the main menu but under its own key, so each screen's help
		// appears independently.
		boolean helpHasBeenShown = settings.getBoolean(getString(R.string.help_selectfaces_title), false);
		if(!helpHasBeenShown)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(getString(R.string.help_selectfaces_title), true);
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
			builder.setMessage(R.string.help_selectfaces_text)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.help_selectfaces_title)
			.setPositiveButton(R.string.help_selectfaces_buttontext, new DialogInterface.OnClickListener() {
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


	@Override
	protected void onResume() {
		super.onResume();
		faceDatabaseService.open();
		// Returning from the camera, gallery or setup screens may have added faces, so the grid
		// re-queries its count and views.
		imageAdapter.notifyDataSetChanged();
	}



	@Override
	protected void onPause() {
		super.onPause();
		faceDatabaseService.close();
	}



	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		/**
		 * The count comes straight from the current id list; an empty list gives an empty grid.
		 */
		public int getCount() {
			faceDatabaseService.open();
			List<Long> faceList = faceDatabaseService.listAll();
			return faceList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position only; the face id is looked up again in getView.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a new ImageView for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			faceDatabaseService.open();
			List<Long> faceList = faceDatabaseService.listAll();
			
			// Recycled views keep their size and padding, while the bitmap, listeners and filter
			// are replaced below so no previous face's state leaks through.
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(200, 200));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setPadding(8, 8, 8, 8);
			}
			else {
				imageView = (ImageView) convertView;
			}
			// position indexes the freshly loaded id list; for example, position 2 with ids [5, 9,
			// 14] loads face 14.
			SavedFace face = faceDatabaseService.load(faceList.get(position), true);
			Bitmap faceBitmap = face.getBitmap();
			imageView.setImageBitmap(faceBitmap);
			
			// The selector captures the selection state at bind time and flips its own copy on
			// each tap, keeping in step with the database without reloading.
			FaceSelector faceSelector= new FaceSelector(face.getId(), face.isSelected());
			
			imageView.setOnClickListener(faceSelector);
			imageView.setOnLongClickListener(faceSelector);
			
			// Overrides the CENTER_CROP set for new views, so thumbnails are shown whole inside
			// the 200 by 200 cell.
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// A transparent colour under LIGHTEN leaves selected thumbnails unchanged; unselected
			// ones are darkened with mostly opaque black.
			if (face.isSelected())
				imageView.setColorFilter(0, PorterDuff.Mode.LIGHTEN);
			else
				imageView.setColorFilter(0xaa000000, PorterDuff.Mode.DARKEN);
			return imageView;
		}

	}
	
	
	
	private class FaceSelector implements View.OnClickListener, View.OnLongClickListener{

		private long ID;
		private boolean selected;
		
		public FaceSelector(long ID, boolean selected){
			this.ID = ID;
			this.selected = selected;
		}
		
		@Override
		public void onClick(View v) {
			ImageView imageView = (ImageView) v;
			
			// The local flag is flipped first, then written to the database, and the filter is
			// updated in place without a grid refresh.
			selected = !selected;
			
			faceDatabaseService.open();
			faceDatabaseService.setSelected(ID, selected);
			
			if (selected){
				imageView.setColorFilter(0, PorterDuff.Mode.LIGHTEN);
			}
			else{
				imageView.setColorFilter(0xaa000000, PorterDuff.Mode.DARKEN);
			}
			
			
		}

		@Override
		public boolean onLongClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Do you want to delete this face?")
			.setCancelable(false)
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton("Yes", new FaceRemover(this.ID));
			AlertDialog alert = builder.create();
			alert.show();
			// Returning true consumes the long press, so the tap listener does not also toggle
			// selection.
			return true;
		}
		
		
	}
	
	private class FaceRemover implements DialogInterface.OnClickListener{

		private long ID;
		
		public FaceRemover(long ID){
			this.ID = ID;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			faceDatabaseService.open();
			// On failure the grid is left as is and a toast explains; on success the adapter is
			// notified so the removed face disappears.
			if (!faceDatabaseService.remove(this.ID)){
				Toast.makeText(context, "The face could not removed. Make sure that the memory card is available.", Toast.LENGTH_LONG).show();
			} 
			else{
				imageAdapter.notifyDataSetChanged();
			}
			
		}
	}


}
