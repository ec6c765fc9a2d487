/*
 * Contract for a store of face bitmaps keyed by Long ids, each with a selected flag. open is
 * called before use, and load returns a SavedFace for an id.
 */
package com.renrelin.facelab.service;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.List;

public interface FaceDatabaseService {

	public abstract void open();

	public abstract void close();

	public abstract List<Long> listAll();
	
	public abstract List<Long> listAllSelected();

	public abstract Long save(Bitmap bitmap, boolean selected) throws IOException;

	public abstract SavedFace load(Long id, int maxSize);

	public abstract SavedFace load(Long id, boolean selected);

	public abstract boolean remove(Long id);
	
	public abstract boolean setSelected(Long id, boolean selected);

}
