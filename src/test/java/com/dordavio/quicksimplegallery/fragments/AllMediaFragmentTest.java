/*
 * Checks that the Photos, Videos and All media tabs list media from every folder except those
 * locked in the database. It also checks that tapping an item starts ViewImageActivity with the
 * item's path. The tab JSON is written straight into preferences to show the photos and videos
 * tabs. Image sorting is set to ascending by name for predictable lists and restored at the end.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.ViewImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllMediaFragmentTest {

    @Test
    public void allMediaPhotosAndVideosTabsListTheMediaOfUnlockedFoldersAndATapOpensTheViewer() throws Exception {
        Host.setUp();
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        // the photos and videos tabs, which are offered hidden, shown as the tab customisation saves it
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("tabItems", "{\"tabItems\":[{\"id\":0},{\"id\":1},{\"id\":4}]}").commit();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        // The video holds only 100 zero bytes, yet the asserts below show it still listed as a
        // video.
        Files.write(new File(Host.storage(), "DCIM/Camera/v.mp4").toPath(), new byte[100]);
        Host.writeImage("Pictures/Trip/b.png", Color.BLUE);
        Host.writeImage("Pictures/Secret/s.jpg", Color.BLUE);
        Globals.mDatabaseWrapper.insertLockedFolder(Host.storage() + "/Pictures/Secret");
        // The locked folders are reloaded after the insert, so s.jpg in Secret is missing from
        // every list below.
        Globals.mDatabaseWrapper.reloadLockedFolders();

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        // Photos leaves out v.mp4, Videos keeps only it, and All media shows all three unlocked
        // files.
        assertEquals("[a.jpg, b.png]", FoldersFragmentTest.names(FoldersFragmentTest.showTab(activity, "Photos").getListOfImages()));
        assertEquals("[v.mp4]", FoldersFragmentTest.names(FoldersFragmentTest.showTab(activity, "Videos").getListOfImages()));
        BaseFragment all = FoldersFragmentTest.showTab(activity, "All media");
        assertEquals("[a.jpg, b.png, v.mp4]", FoldersFragmentTest.names(all.getListOfImages()));
        assertEquals("All media", activity.getTitle().toString());

        Host.touchItem(all.getListOfImagesView(), Host.storage() + "/Pictures/Trip/b.png", false);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the tapped file's full path in the "ImagePath" extra.
        assertEquals(Host.storage() + "/Pictures/Trip/b.png", viewer.getStringExtra("ImagePath"));
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
    }
}
