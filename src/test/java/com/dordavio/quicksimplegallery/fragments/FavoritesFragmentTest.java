/*
 * Checks the Favourites tab. Items marked through the grids' multi-select menus are stored in the
 * database and appear in the tab, a folder opened from the tab is left with Back, and unmarking
 * removes items from both the tab and the database. It also checks that missing and locked folders
 * are left out. setUp writes three images in two folders and starts the activity. The helpers find
 * items by name, imitate a long press, move the pager to the favourites tab, wait for its lists
 * and read the favourite rows straight from the database.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;
import com.dordavio.quicksimplegallery.views.ListOfFoldersAndImagesView;
import com.dordavio.quicksimplegallery.views.MyViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesFragmentTest {
    MainFragmentActivity activity;
    /**
     * Stays null until showFavorites runs, and waitFor and shown read it.
     */
    ListOfFoldersAndImagesView favorites;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.png", Color.GREEN);
        Host.writeImage("Pictures/Trip/c.jpg", Color.BLUE);
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
    }

    @Test
    public void markedInTheGridsTheyShowInTheFavouritesTabAndUnmarkedTheyLeaveIt() throws Exception {
        // The activity starts on the Folders tab, so the current fragment is a FoldersFragment.
        FoldersFragment folders = (FoldersFragment) activity.getCurrentFragment();
        longPress(folders.getListOfFoldersView().mItems, "Trip");
        activity.onOptionsItemSelectedInternal(R.id.toggleFavoriteFolderMenuItem);
        // Opening Camera fills this fragment's image grid, where a.jpg is then found.
        activity.processSingleTapUpOnFolder(find(folders.getListOfFoldersView().mItems, "Camera"));
        longPress(folders.getListOfImagesView().mItems, "a.jpg");
        activity.onOptionsItemSelectedInternal(R.id.toggleImageFavoriteMenuItem);
        // The rows hold paths relative to storage: the marked image and the marked folder.
        assertEquals("[/DCIM/Camera/a.jpg, /Pictures/Trip]", rows());

        showFavorites();
        // The expected text has the form "[folders] [images]" as built by shown.
        waitFor("[/Pictures/Trip] [a.jpg]");
        activity.processSingleTapUpOnFolder(find(favorites.mFolders, "Trip"));
        // Inside Trip, no subfolders show and its one image does. Back returns to the favourites
        // lists.
        waitFor("[] [c.jpg]");
        assertEquals("Trip", activity.getTitle());
        activity.onBackPressed();
        waitFor("[/Pictures/Trip] [a.jpg]");

        longPress(favorites.mImages, "a.jpg");
        // Inside the favourites tab, the menu offers unset items in place of the grids' toggles.
        activity.onOptionsItemSelectedInternal(R.id.unsetImageFavoriteMenuItem);
        waitFor("[/Pictures/Trip] []");
        longPress(favorites.mFolders, "Trip");
        activity.onOptionsItemSelectedInternal(R.id.unsetFolderFavoriteMenuItem);
        waitFor("[] []");
        assertEquals("[]", rows());
    }

    @Test
    public void lockedAndUnknownFoldersAreLeftOutAndEachFavouriteIsStoredOnce() throws Exception {
        String storage = Host.storage().getPath();
        MetadataManager.setFavoriteFolder(storage + "/DCIM/Camera");
        // Marking the same folder twice stores it once, as the rows below show.
        MetadataManager.setFavoriteFolder(storage + "/DCIM/Camera");
        MetadataManager.setFavoriteFolder(storage + "/Gone");
        MetadataManager.setFavoriteImage(storage + "/DCIM/Camera/a.jpg");
        MetadataManager.toggleFavoriteImage(storage + "/DCIM/Camera/b.png");
        // Toggling b.png twice leaves it unmarked, while c.jpg is toggled once and stays marked.
        MetadataManager.toggleFavoriteImage(storage + "/DCIM/Camera/b.png");
        MetadataManager.toggleFavoriteImage(storage + "/Pictures/Trip/c.jpg");
        // /Gone is stored even though no such folder exists.
        assertEquals("[/DCIM/Camera, /DCIM/Camera/a.jpg, /Gone, /Pictures/Trip/c.jpg]", rows());
        Globals.mDatabaseWrapper.insertLockedFolder(storage + "/DCIM/Camera");
        Globals.mDatabaseWrapper.reloadLockedFolders();

        // the folder the scanner doesn't know is not listed, nor the images of the locked one, which asks for the PIN
        showFavorites();
        // Camera is still listed but its a.jpg is not, /Gone is left out and c.jpg stays.
        waitFor("[/DCIM/Camera] [c.jpg]");
        activity.processSingleTapUpOnFolder(find(favorites.mFolders, "Camera"));
        // Idling lets the dialog fragment's transaction commit before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog"));
        // The lists are unchanged, because the locked folder waits for the PIN instead of opening.
        assertEquals("[/DCIM/Camera] [c.jpg]", shown());
    }

    void showFavorites() {
        MyViewPager pager = activity.findViewById(R.id.viewPagerView);
        // The tab's position comes from its id, because saved settings can reorder tabs. The jump
        // is made without smooth scrolling.
        pager.setCurrentItem(Globals.mTabsNavigationManager.getIndexById(TabsNavigationManager.TAB_FAVORITES), false);
        favorites = activity.getCurrentFragment().getView().findViewById(R.id.listOfImagesAndFoldersView);
    }

    /** As the grids' long press: multi-select, with the pressed item selected. */
    void longPress(ArrayList<?> items, String name) {
        AdapterItem item = find(items, name);
        // Tapping in multi-select mode selects the item, which is what the menu actions below act
        // on.
        if (item instanceof FolderAdapterItem) {
            activity.switchToFolderMultiSelect();
            activity.processSingleTapUpOnFolder((FolderAdapterItem) item);
        } else {
            activity.switchToImageMultiSelect();
            activity.processSingleTapUpOnImage((ImageAdapterItem) item);
        }
    }

    static <T extends AdapterItem> T find(ArrayList<?> items, String name) {
        for (Object item : items) {
            // Folders match on mFolderName and images on imageName. Any other item type fails the
            // cast.
            if (item instanceof FolderAdapterItem ? ((FolderAdapterItem) item).mFolderName.equals(name) : ((ImageAdapterItem) item).imageName.equals(name)) {
                return (T) item;
            }
        }
        // A missing name fails the test, with that name as the message.
        throw new AssertionError(name);
    }

    void waitFor(String shown) throws Exception {
        // Host.idleUntil waits until the tab's text matches, because the lists do not fill at
        // once.
        Host.idleUntil(() -> shown.equals(shown()));
    }

    String shown() {
        List<String> folders = new ArrayList<>();
        for (FolderAdapterItem folder : favorites.mFolders) {
            // The storage prefix is removed so the expected paths stay short.
            folders.add(folder.mFolderPath.substring(Host.storage().getPath().length()));
        }
        List<String> images = new ArrayList<>();
        for (ImageAdapterItem image : favorites.mImages) {
            images.add(image.imageName);
        }
        return folders + " " + images;
    }

    /** The favourite images and folders in the database. */
    static String rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = Globals.mDatabaseWrapper.mDatabase.rawQuery(
                "select FullPath from Image where IsFavorite = 1 union all select FullPath from FavoriteFolder", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0).substring(Host.storage().getPath().length()));
            }
        }
        // The two tables are merged unordered, so the rows are sorted for a stable comparison.
        Collections.sort(rows);
        return rows.toString();
    }
}
