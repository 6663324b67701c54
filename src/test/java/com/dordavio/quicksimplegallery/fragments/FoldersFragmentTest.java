/*
 * Runs the main activity under Robolectric against a small fake storage that holds images and
 * videos, and checks the three folder tabs: images only, videos only, and both. The static helpers
 * turn what a tab shows into short strings so that one assertEquals can check a whole list.
 * showTab finds a tab by its visible title, selects it and returns the fragment the activity then
 * reports as current. The one test fixes the static sort and visibility settings in Globals before
 * the activity is built, because the tabs read them when they load.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoldersFragmentTest {

    /** The folders a folder tab shows, each with its count. */
    public static String folders(BaseFragment tab) {
        // Builds entries like "Camera 2", so the Folders tab below reads "[Camera 2, Clips 1, Trip
        // 1]".
        ArrayList<String> shown = new ArrayList<>();
        for (FolderAdapterItem folder : tab.getListOfFoldersView().mItems) {
            shown.add(folder.mFolderName + " " + folder.getNumMedia());
        }
        return shown.toString();
    }

    public static String names(ArrayList<ImageAdapterItem> images) {
        ArrayList<String> names = new ArrayList<>();
        for (ImageAdapterItem image : images) {
            names.add(image.imageName);
        }
        return names.toString();
    }

    public static BaseFragment showTab(MainFragmentActivity activity, String title) {
        TabLayout tabs = activity.findViewById(com.dordavio.quicksimplegallery.R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
                // Selecting a tab only posts the page change, so the main looper must run before
                // getCurrentFragment returns the new tab.
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return activity.getCurrentFragment();
            }
        }
        // A missing title fails the test at once rather than returning a fragment from another
        // tab.
        throw new AssertionError(title + " is no tab");
    }

    @Test
    public void folderTabsShowTheirFoldersWithCountAndCoverATapOpensTheImagesAndBackReturns() throws Exception {
        // Host.setUp comes first so that the storage and Globals it prepares are in place before
        // the settings below override them.
        Host.setUp();
        Globals.recycleBinVisibility = 3;
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        // the image and video folder tabs, which this edition offers hidden, shown as the tab customisation saves it
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("tabItems", "{\"tabItems\":[{\"id\":2},{\"id\":8},{\"id\":9}]}").commit();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        // The video is only 100 zero bytes; the tabs are expected to count it by its file and name
        // alone.
        Files.write(new File(Host.storage(), "DCIM/Camera/v.mp4").toPath(), new byte[100]);
        Host.writeImage("Pictures/Trip/b.jpg", Color.BLUE);
        // Files.write does not create parent folders, so Movies/Clips is made by hand, unlike the
        // paths given to Host.writeImage.
        new File(Host.storage(), "Movies/Clips").mkdirs();
        Files.write(new File(Host.storage(), "Movies/Clips/c.mp4").toPath(), new byte[100]);

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Runs the services the activity started, so the folder lists are filled before any tab is
        // read.
        Host.runStartedServices();
        // Camera holds one image and one video, so it counts 1 here, 1 in the video tab and 2 in
        // the combined Folders tab.
        assertEquals("[Camera 1, Trip 1]", folders(showTab(activity, "Image folders")));
        assertEquals("[Camera 1, Clips 1]", folders(showTab(activity, "Video folders")));
        BaseFragment tab = showTab(activity, "Folders");
        assertEquals("[Camera 2, Clips 1, Trip 1]", folders(tab));
        Bitmap screen = Host.drawScreen(activity);
        // More than 1000 red and 1000 blue pixels show that the covers of Camera and Trip were
        // drawn, not only their names.
        assertTrue(Host.pixels(screen, Color.RED) > 1000);
        assertTrue(Host.pixels(screen, Color.BLUE) > 1000);

        Host.touchItem(tab.getListOfFoldersView(), Host.storage() + "/DCIM/Camera", false);
        assertTrue(tab.mIsListOfImages);
        // Opening Camera lists both its image and its video, in the ascending sort of type 1 set
        // above.
        assertEquals("[a.jpg, v.mp4]", names(tab.getListOfImages()));
        assertEquals("Camera (2)", activity.getTitle().toString());

        // Back inside a folder returns to the folder list and must not close the activity.
        activity.onBackPressed();
        assertFalse(tab.mIsListOfImages);
        assertEquals("Folders", activity.getTitle().toString());
        assertFalse(activity.isFinishing());
        // Globals are static, so the image sort set above is replaced before the test ends.
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
    }
}
