/*
 * Deletes depth first: the recursive call empties each subdirectory before its own delete, since a
 * non-empty directory can't be deleted.
 */
package com.lornevo.utils;

import android.util.Log;

import java.io.File;

/**
 * Deletes everything under a folder; the folder itself stays.
 */
public class Cleaner {

	private static final String TAG = "Cleaner";

	public void recursiveCleaning(String path) {
		File[] files = new File(path).listFiles();
		// Null for a missing path or a plain file, so nothing happens.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				recursiveCleaning(file.getPath());
			}
			if (!file.delete()) {
				Log.d(TAG, "can't delete " + file.getPath());
			}
		}
	}
}
