/*
 * Writes a title extra into its own launching intent, then hands control to the shared picker, so
 * one picker screen serves both copy and move.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

/**
 * Picks the folder that images are copied or moved to (CommonFunctions.askForCopyFolder, request
 * 6, extra "isCopy"). It is the folder picker titled after the operation, and returns the chosen
 * folder in "path".
 */
public class PickCopyFolderActivity extends FileFolderPickerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The picker reads its title from the intent.
		boolean isCopy = getIntent().getBooleanExtra("isCopy", true);
		// A missing "isCopy" extra counts as true, so the copy label is shown.
		getIntent().putExtra("title", CommonFunctions.getString(isCopy ? R.string.listOfImages_copyMenuItem : R.string.listOfImages_moveMenuItem));
		// Must run after the extra is written, or the picker would build without this title.
		super.onCreate(savedInstanceState);
	}
}
