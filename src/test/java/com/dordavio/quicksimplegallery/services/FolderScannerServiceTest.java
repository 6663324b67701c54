/*
 * Checks FolderScannerService both through the main screen and by running the service directly.
 * The first test starts the main activity and checks the folder list it shows. It then writes a
 * new image and pulls the page down to rescan. The second test runs the service on its own and
 * reads Globals.mFolderScannerData to check folder exclusions and the recycle bin entry. Both
 * depend on static Globals settings, such as recycle bin use, visibility, position and folder
 * sort, which must be set before the scan; some are put back at the end.
 */
package com.dordavio.quicksimplegallery.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderScannerServiceTest {

    static String shownFolders(MainFragmentActivity activity) {
        ArrayList<String> shown = new ArrayList<>();
        // Reads the current fragment's folder items in display order. Each item becomes its path
        // with the storage root cut off plus its media count, for example "/DCIM/Camera 2". The
        // recycle bin becomes "bin" plus its count.
        for (FolderAdapterItem folder : activity.getCurrentFragment().getListOfFoldersView().mItems) {
            shown.add(folder.mIsRecycleBin ? "bin " + folder.getNumMedia()
                    : folder.mFolderPath.substring(Host.storage().getPath().length()) + " " + folder.getNumMedia());
        }
        return shown.toString();
    }

    /**
     * Pulls the page down from its top, as a finger does to refresh it. The spinner shows; its settling (an animation
     * that runs on the device's frames) then tells the page's refresh listener.
     */
    static void pull(SwipeRefreshLayout page) throws Exception {
        // All events share one timestamp. The finger goes down at y 10, moves in 30-pixel steps
        // from 40 to 1000 (33 moves) and lifts at 1000, far enough for the layout to start
        // refreshing.
        long time = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 30) {
            page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Confirms the gesture was taken as a pull before the listener is called.
        assertTrue(page.isRefreshing());
        // The listener is read from the private field mListener and called directly, which does
        // the work the settling would. This line ties the test to that field's name; if it is
        // renamed, the lookup throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page)).onRefresh();
    }

    @Test
    public void startFindsTheMediaLeavesOutExcludedFoldersAndAPullFindsNewOnes() throws Exception {
        Host.setUp();
        Globals.useRecycleBin = true;
        Globals.recycleBinVisibility = 1;
        // With these settings the first listing shows the bin, empty, after the folders, as
        // "[/DCIM/Camera 2, bin 0]".
        Globals.recycleBinPosition = 2;
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        Host.writeImage("Pictures/Junk/c.jpg", Color.BLUE);
        // The exclusion is stored before the activity starts, so the first scan already leaves out
        // Junk and its c.jpg.
        Globals.mDatabaseWrapper.excludeFolders(new ArrayList<>(Arrays.asList(Host.storage() + "/Pictures/Junk")));

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        assertEquals("[/DCIM/Camera 2, bin 0]", shownFolders(activity));

        // Trip is written after the first scan, so it appears only after the pull and the services
        // it starts have run; it then sorts between Camera and the bin.
        Host.writeImage("Pictures/Trip/d.jpg", Color.RED);
        pull(activity.getCurrentFragment().mSwipeLayout);
        Host.runStartedServices();
        assertEquals("[/DCIM/Camera 2, /Pictures/Trip 1, bin 0]", shownFolders(activity));
        // Restores the visibility that the second test also uses.
        Globals.recycleBinVisibility = 3;
    }

    static String scan() {
        // handleIntent runs the service's work synchronously on the test thread, so mAllFolders is
        // complete when it returns.
        Robolectric.buildIntentService(FolderScannerService.class, new Intent()).create().handleIntent();
        // A TreeSet sorts the entries by text and merges duplicates, so the result does not depend
        // on scan order. Unlike shownFolders, only the bin entry carries a count.
        TreeSet<String> found = new TreeSet<>();
        for (FolderAdapterItem folder : Globals.mFolderScannerData.mAllFolders) {
            found.add(folder.mIsRecycleBin ? "bin " + folder.getNumMedia() : folder.mFolderPath.substring(Host.storage().getPath().length()));
        }
        return found.toString();
    }

    @Test
    public void anExclusionCoversItsSubfoldersWithTheSameCaseAndTheRecycleBinShowsAsSet() throws Exception {
        Host.setUp();
        Globals.useRecycleBin = true;
        Globals.recycleBinVisibility = 3;
        Host.writeImage("Pictures/Junk/a.jpg", Color.RED);
        Host.writeImage("Pictures/Junk/Sub/b.jpg", Color.RED);
        Host.writeImage("Pictures/junk/c.jpg", Color.RED);
        Host.writeImage("DCIM/d.jpg", Color.RED);
        Globals.mDatabaseWrapper.excludeFolders(new ArrayList<>(Arrays.asList(Host.storage() + "/Pictures/Junk")));
        // Excluding /Pictures/Junk also removes Junk/Sub, but keeps /Pictures/junk, which differs
        // only in case.
        assertEquals("[/DCIM, /Pictures/junk]", scan());

        // shown only when it holds something
        Globals.mDatabaseWrapper.addImageToRecycleBin("u1", Host.storage() + "/DCIM/e.jpg", Globals.getRecycleBinFolder() + "u1.jpg");
        // The bin record points at e.jpg, a file never written. With visibility 3 the bin shows
        // only once it holds something, here as "bin 1".
        assertEquals("[/DCIM, /Pictures/junk, bin 1]", scan());
        Globals.useRecycleBin = false;
        // With the bin turned off its entry is gone even though its record remains; the setting is
        // turned back on afterwards.
        assertEquals("[/DCIM, /Pictures/junk]", scan());
        Globals.useRecycleBin = true;
    }
}
