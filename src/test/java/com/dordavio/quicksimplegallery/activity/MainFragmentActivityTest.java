package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentActivityTest {

    @Test
    public void startShowsTheFoldersOfTheMediaInTheStorageWithTheirCounts() throws Exception {
        Host.setUp();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();

        Map<String, Integer> shown = new TreeMap<>();
        for (FolderAdapterItem folder : activity.getCurrentFragment().getListOfFoldersView().mItems) {
            if (!folder.mIsRecycleBin) {
                shown.put(folder.mFolderPath.substring(Host.storage().getPath().length()), folder.getNumMedia());
            }
        }
        assertEquals("{/DCIM/Camera=2, /Pictures/Trip=1}", shown.toString());
    }

    @Test
    public void pinnedFoldersComeFirstAPickedCoverShowsAndFavouriteMarksAreKept() throws Exception {
        Host.setUp();
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        Globals.recycleBinVisibility = 3;
        File older = Host.writeImage("DCIM/Camera/b.jpg", Color.BLUE);
        older.setLastModified(older.lastModified() - 60000);
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("Pictures/Trip/c.jpg", Color.GREEN);
        String camera = Host.storage() + "/DCIM/Camera";
        String trip = Host.storage() + "/Pictures/Trip";

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");
        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.pinFolderMenuItem);
        assertEquals("[Trip 1, Camera 2]", FoldersFragmentTest.folders(tab));
        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.unpinFolderMenuItem);
        assertEquals("[Camera 2, Trip 1]", FoldersFragmentTest.folders(tab));
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.pinFolderMenuItem);
        Globals.mDatabaseWrapper.reloadPinnedFolders();
        assertEquals("[" + camera + "]", Globals.mPinnedFolders.toString());

        // the cover is picked with the main screen in picking mode
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.RED) > 1000);
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.selectCoverImage);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        MainFragmentActivity picker = Robolectric.buildActivity(MainFragmentActivity.class, pick).setup().get();
        BaseFragment pickerTab = FoldersFragmentTest.showTab(picker, "Folders");
        Host.touchItem(pickerTab.getListOfFoldersView(), camera, false);
        Host.touchItem(pickerTab.getListOfImagesView(), camera + "/b.jpg", false);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Bitmap screen = Host.drawScreen(activity);
        assertTrue(Host.pixels(screen, Color.BLUE) > 1000);
        assertEquals(0, Host.pixels(screen, Color.RED));
        Host.touchItem(tab.getListOfFoldersView(), camera, true);
        activity.onOptionsItemSelectedInternal(R.id.setDefaultCoverImage);
        assertTrue(Host.pixels(Host.drawScreen(activity), Color.RED) > 1000);

        Host.touchItem(tab.getListOfFoldersView(), trip, true);
        activity.onOptionsItemSelectedInternal(R.id.setFolderFavoriteMenuItem);
        Host.touchItem(tab.getListOfFoldersView(), camera, false);
        Host.touchItem(tab.getListOfImagesView(), camera + "/a.jpg", true);
        activity.onOptionsItemSelectedInternal(R.id.toggleImageFavoriteMenuItem);
        assertEquals("[" + trip + "]", Globals.mDatabaseWrapper.loadFavoriteFolders().toString());
        assertEquals("[" + camera + "/a.jpg]", Globals.mDatabaseWrapper.loadFavoriteImages().toString());
    }
}
