/*
 * Exercises FaceDatabaseServiceImpl through the injector-built store against real PNG files in the
 * app's external folder. It covers id order and selected flags across reopening, removal and
 * lookups of a missing id, thumbnail and full loads with their nose balance, and a save whose file
 * cannot be created.
 */
package com.renrelin.facelab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.renrelin.facelab.service.FaceDatabaseService;
import com.renrelin.facelab.service.SavedFace;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class FaceStoreTest extends AppTestCase {

	/**
	 * The folder where save writes each face's PNG file.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.renrelin.facelab/files");

	@Test
	public void listsKeepSaveOrderAndFlags() throws Exception {
		FaceDatabaseService store = store();
		Bitmap face = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
		// Three saves of the same bitmap get three ids in increasing order.
		Long a = store.save(face, false), b = store.save(face, true), c = store.save(face, true);
		assertEquals(Arrays.asList(a, b, c), store.listAll());
		assertEquals(Arrays.asList(b, c), store.listAllSelected());

		assertTrue(store.setSelected(a, true));
		assertTrue(store.setSelected(c, false));
		// Opening again while open keeps the same database.
		store.open();
		assertEquals(Arrays.asList(a, b), store.listAllSelected());
		store.close();
		// Closing and reopening shows that the flags were written to the database and are not just
		// held in memory.
		store.open();
		assertTrue(store.load(a, -1).isSelected());
		assertFalse(store.load(c, -1).isSelected());
	}

	@Test
	public void removeDeletesFileAndRowAndRefusesMissingFaces() throws Exception {
		FaceDatabaseService store = store();
		Long id = store.save(Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888), true);
		// One save gives one PNG file.
		assertEquals(1, folder.list().length);
		assertTrue(store.remove(id));
		assertEquals(0, folder.list().length);
		assertEquals(Collections.emptyList(), store.listAll());
		// Once a face is removed, every lookup by its id fails quietly: false, false and null.
		assertFalse(store.remove(id));
		assertFalse(store.setSelected(id, true));
		assertNull(store.load(id, -1));
	}

	@Test
	public void loadGivesThumbnailOrFullFaceWithNoseBalance() throws Exception {
		FaceDatabaseService store = store();
		Bitmap bitmap = Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 150, 100));
		Long id = store.save(bitmap, true);
		SavedFace thumbnail = store.load(id, true);
		// Only an upper bound is checked for the thumbnail's longest side, not its exact size.
		assertTrue(Math.max(thumbnail.getBitmap().getWidth(), thumbnail.getBitmap().getHeight()) <= 300);
		SavedFace full = store.load(id, false);
		assertEquals(800, full.getBitmap().getWidth());
		assertEquals(id, full.getId());
		// The face is one colour everywhere, so its nose region's mean must be that colour,
		// wherever the region lies.
		assertArrayEquals(new float[] { 200, 150, 100 }, full.getNoseHistogramBalance(), 0.01f);
	}

	@Test
	public void saveFailsWhenTheFileCannotBeWritten() throws Exception {
		FaceDatabaseService store = store();
		folder.getParentFile().mkdirs();
		// A plain file at the folder's path makes the temp file impossible to create.
		assertTrue(folder.createNewFile());
		try {
			store.save(Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888), true);
			fail();
		} catch (IOException expected) {
		}
		// The failed save must leave no row behind.
		assertEquals(Collections.emptyList(), store.listAll());
	}
}
