/*
 * Checks that thumbnails stored in the database follow their image files. A blue thumbnail is
 * stored for a file that is then rewritten red with a later modification date. After the main
 * activity starts and its services run, the drawn screen must show red and no blue, and the stored
 * date must equal the file's date. A second change keeps the same date, so the screen only shows
 * it after the refresh-thumbnails action runs on the selected image.
 */
package com.dordavio.quicksimplegallery.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailGeneratorServiceTest {

    static long storedDate(String path) {
        // Only an Image row for the path with a non-null thumbnail counts. With no such row the
        // result is -1, so a missing thumbnail fails the equality check instead of throwing.
        try (Cursor row = Globals.mDatabaseWrapper.mDatabase.rawQuery(
                "select LastModificationDate from Image where FullPath = ? and Thumbnail is not null", new String[]{path})) {
            return row.moveToFirst() ? row.getLong(0) : -1;
        }
    }

    @Test
    public void theGridsShowThumbnailsOfTheFilesAsTheyAreAndRefreshMakesThemAgain() throws Exception {
        Host.setUp();
        File image = Host.writeImage("DCIM/Camera/a.jpg", Color.BLUE);
        // a thumbnail an earlier run stored; the file has changed since
        Bitmap old = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        old.eraseColor(Color.BLUE);
        Globals.mDatabaseWrapper.insertOrReplaceThumbnail(image.getPath(), old);
        // Sixty seconds later than the first write, so the file's date differs from the date
        // stored with the old thumbnail.
        long changed = image.lastModified() + 60000;
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED).setLastModified(changed);

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        Bitmap screen = Host.drawScreen(activity);
        // More than 1000 red pixels and none blue means the stale thumbnail was replaced, not
        // drawn.
        assertTrue(Host.pixels(screen, Color.RED) > 1000);
        assertEquals(0, Host.pixels(screen, Color.BLUE));
        assertEquals(changed, storedDate(image.getPath()));

        // the file changes without a new date: only refreshing its thumbnail shows it
        BaseFragment folders = activity.getCurrentFragment();
        Host.touchItem(folders.getListOfFoldersView(), image.getParent(), false);
        Host.writeImage("DCIM/Camera/a.jpg", Color.GREEN).setLastModified(changed);
        // Same date, new content: the stored red thumbnail is still drawn, so no green appears.
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.GREEN) == 0);
        // The last argument true selects the image, so the action mode title reads "1/1" before
        // the refresh.
        Host.touchItem(folders.getListOfImagesView(), image.getPath(), true);
        assertEquals("1/1", activity.mActionMode.getTitle());
        activity.onOptionsItemSelectedInternal(R.id.refreshThumbnailsMenuItem);
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.GREEN) > 1000);
        // Refreshing remakes the picture but keeps the file's date unchanged.
        assertEquals(changed, storedDate(image.getPath()));
    }
}
