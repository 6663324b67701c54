/*
 * Checks that RecycleBinCleanerService removes bin entries older than the retention period and
 * that LongTaskService can restore the survivor. Two images go to the bin through the move task.
 * Their deletion dates are then rewritten directly in the app's SQLite database, and after the
 * cleaner runs only the entry within the period remains. The survivor is then restored after its
 * folder has been deleted. Every service runs synchronously through handleIntent, so each step's
 * effect can be checked on the next line.
 */
package com.dordavio.quicksimplegallery.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecycleBinCleanerServiceTest {

    @Test
    public void itemsLongerInTheBinThanTheRetentionPeriodAreRemovedAndARestoreRemakesTheFolder() throws Exception {
        Host.setUp();
        // With a 30-day period, an entry deleted 31 days ago is past it and one deleted 29 days
        // ago is within it.
        Globals.recycleBinRetentionPeriod = 30;
        File old = Host.writeImage("DCIM/Camera/old.png", Color.RED);
        File recent = Host.writeImage("DCIM/Camera/recent.jpg", Color.GREEN);

        moveToRecycleBin(old);
        moveToRecycleBin(recent);
        // The first went to the bin 31 days ago, the second 29 days ago.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(Globals.getFullDBPath(RuntimeEnvironment.getApplication()), null, SQLiteDatabase.OPEN_READWRITE);
        // Each date is the current time minus the days in milliseconds; for example 31 days is
        // 2,678,400,000 ms. The connection is closed before the cleaner runs.
        for (Object[] deleted : new Object[][]{{31, old.getPath()}, {29, recent.getPath()}}) {
            database.execSQL("update RecycleBin set DateDeleted = ? where OriginalPath = ?",
                    new Object[]{System.currentTimeMillis() - TimeUnit.DAYS.toMillis((Integer) deleted[0]), deleted[1]});
        }
        database.close();
        ArrayList<ImageAdapterItem> binned = Globals.mDatabaseWrapper.loadRecycleBinItems();
        // The bin keeps each file in the app's own folder, named by its uuid with its extension.
        assertEquals(Globals.getRecycleBinFolder() + binned.get(0).recycleBinUuid + ".png", binned.get(0).recycleBinPath);
        // Meanwhile the folder the images came from is deleted.
        assertTrue(recent.getParentFile().delete());

        Robolectric.buildIntentService(RecycleBinCleanerService.class, new Intent()).create().handleIntent();
        binned = Globals.mDatabaseWrapper.loadRecycleBinItems();
        // The database keeps only the recent entry. Listing the bin folder while skipping names
        // that begin with "." finds one file, so the old file was removed from disk too.
        assertEquals(1, binned.size());
        assertEquals(recent.getPath(), binned.get(0).originalPath);
        assertEquals(1, new File(Globals.getRecycleBinFolder()).list((folder, name) -> !name.startsWith(".")).length);

        // Restoring makes the folder again; its tree was granted, as the restore item asks first.
        RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:DCIM"),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The restore task selects bin items by uuid. It runs after the DCIM tree permission has
        // been persisted.
        Bundle restore = new Bundle();
        restore.putInt("taskType", LongTaskService.TASK_RESTORE_FROM_RECYCLE_BIN);
        restore.putStringArrayList("selectedUuids", new ArrayList<>(java.util.Collections.singletonList(binned.get(0).recycleBinUuid)));
        Robolectric.buildIntentService(LongTaskService.class, new Intent().putExtras(restore)).create().handleIntent();
        // The image is back at its original path inside the recreated folder, and the bin is
        // empty.
        assertTrue(recent.exists());
        assertEquals(0, Globals.mDatabaseWrapper.loadRecycleBinItems().size());
    }

    /** As the grid's delete starts it. */
    static void moveToRecycleBin(File image) {
        // The task type and a one-path list are put in the extras, and the service runs
        // synchronously.
        Bundle bundle = new Bundle();
        bundle.putInt("taskType", LongTaskService.TASK_MOVE_TO_RECYCLE_BIN);
        bundle.putStringArrayList("selectedImages", new ArrayList<>(java.util.Collections.singletonList(image.getPath())));
        Robolectric.buildIntentService(LongTaskService.class, new Intent().putExtras(bundle)).create().handleIntent();
    }
}
