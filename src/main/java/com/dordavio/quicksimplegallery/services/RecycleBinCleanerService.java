/*
 * On the IntentService worker thread, loads the bin's items from the database and picks those
 * deleted before the retention cutoff, or all of them. It deletes them in one call, saves the run
 * time, and reloads the folders when anything was removed.
 */
package com.dordavio.quicksimplegallery.services;

import android.app.IntentService;
import android.content.Intent;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Removes recycle bin items, file and database row, that have been in the bin longer than
 * Globals.recycleBinRetentionPeriod days. The extra "clearAll" empties the whole bin.
 */
public class RecycleBinCleanerService extends IntentService {

	public RecycleBinCleanerService() {
		super("RecycleBinCleanerService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent counts as an ordinary timed cleanup.
		boolean clearAll = workIntent != null && workIntent.getBooleanExtra("clearAll", false);
		if (!clearAll && Globals.recycleBinRetentionPeriod <= 0)
			return;

		ArrayList<ImageAdapterItem> items = Globals.mDatabaseWrapper.loadRecycleBinItems();
		// A null list ends the run without updating the last clear date.
		if (items == null)
			return;

		long now = System.currentTimeMillis();
		// Example: a 30-day period gives a cutoff 2,592,000,000 ms before now, compared with
		// deleteDate in the same epoch milliseconds.
		long deletedBefore = now - TimeUnit.DAYS.toMillis(Globals.recycleBinRetentionPeriod);
		ArrayList<ImageAdapterItem> itemsToRemove = new ArrayList<>();
		for (ImageAdapterItem item : items) {
			if (clearAll || item.deleteDate < deletedBefore)
				itemsToRemove.add(item);
		}

		Globals.mDatabaseWrapper.deleteImagesFromRecycleBin(itemsToRemove);

		// The run time is saved even when nothing was removed.
		Globals.lastRecycleBinClearDate = now;
		CommonFunctions.savePreferences(Globals.mApplicationContext);

		// The recycle bin folder shows its item count, so the folders are loaded again.
		if (itemsToRemove.size() > 0)
			Globals.mFolderScannerData.restartFolderScannerService(Globals.ReloadFolderDataType.rfdReloadAlways);
	}
}
