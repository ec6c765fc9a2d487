/*
 * Walks from MainMenu to SelectFaces with two stored faces and checks the grid. Cells are bright
 * or dimmed by their selected flag, a tap selects a face and the choice survives a relaunch, and a
 * confirmed long press deletes a face from the store and the grid. Each of three buttons starts
 * its own activity while SelectFaces stays open.
 */
package com.renrelin.facelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.GridView;
import android.widget.ImageView;

import com.renrelin.facelab.activity.MainMenu;
import com.renrelin.facelab.activity.SelectFaces;
import com.renrelin.facelab.service.FaceDatabaseService;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SelectFacesTest extends AppTestCase {

	/**
	 * Expected filter on a selected cell: lightening with a fully transparent colour.
	 */
	private static final PorterDuffColorFilter BRIGHT = new PorterDuffColorFilter(0, PorterDuff.Mode.LIGHTEN);
	/**
	 * Expected filter on an unselected cell: darkening with a partly transparent black. Both
	 * filters are matched against the cells with equals.
	 */
	private static final PorterDuffColorFilter DIMMED = new PorterDuffColorFilter(0xaa000000, PorterDuff.Mode.DARKEN);

	@Test
	public void gridShowsFacesTapSelectsLongPressDeletesAndButtonsOpenScreens() throws Exception {
		FaceDatabaseService store = store();
		Bitmap face = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		Long first = store.save(face, true);
		Long second = store.save(face, false);

		MainMenu mainMenu = launch(new Intent(RuntimeEnvironment.getApplication(), MainMenu.class));
		mainMenu.findViewById(R.id.SelectFacesButton).performClick();
		SelectFaces selectFaces = follow(mainMenu);
		// Two dialogs have been shown by the time SelectFaces is up.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		GridView grid = (GridView) selectFaces.findViewById(R.id.gridview);
		assertEquals(2, grid.getChildCount());
		assertEquals(BRIGHT, cell(grid, 0).getColorFilter());
		assertEquals(DIMMED, cell(grid, 1).getColorFilter());

		// Tapping the unselected second cell selects it and brightens it at once.
		cell(grid, 1).performClick();
		assertEquals(BRIGHT, cell(grid, 1).getColorFilter());
		// A new SelectFaces reads the flags back from the store.
		selectFaces = launch(new Intent(selectFaces, SelectFaces.class));
		grid = (GridView) selectFaces.findViewById(R.id.gridview);
		assertEquals(BRIGHT, cell(grid, 1).getColorFilter());
		assertEquals(Arrays.asList(first, second), store.listAllSelected());
		// Launching SelectFaces again shows no further dialog.
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		cell(grid, 0).performLongClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this face?", shadowOf(question).getMessage().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete is confirmed through the dialog; idling lets the grid catch up before it is
		// counted.
		ShadowLooper.idleMainLooper();
		// The first face is gone, and only the second remains.
		assertEquals(Arrays.asList(second), store.listAll());
		assertEquals(1, grid.getChildCount());

		// Each button's expected activity, in the same order as the buttons array.
		List<String> opened = Arrays.asList("CameraCapture", "GallerySelection", "Blend");
		int[] buttons = { R.id.CameraButton, R.id.GalleryButton, R.id.SelectFacesBlendButton };
		for (int i = 0; i < buttons.length; i++) {
			selectFaces.findViewById(buttons[i]).performClick();
			assertEquals("com.renrelin.facelab.activity." + opened.get(i), nextStarted(selectFaces).getComponent().getClassName());
		}
		// Starting those screens does not close SelectFaces.
		assertFalse(selectFaces.isFinishing());
	}

	private static ImageView cell(GridView grid, int position) {
		// Idling the main looper first lets the grid lay out or refresh its cells.
		ShadowLooper.idleMainLooper();
		return (ImageView) grid.getChildAt(position);
	}
}
