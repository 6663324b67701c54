/*
 * Checks MediaFilter in two ways. One test drives the activity's filter dialog, whose choices
 * reshape the All media list, the folder counts, the opened folder's title and the empty-result
 * notice. The other calls filterOutItem directly on hand-built items. The filter helper works the
 * dialog the way a user would, and kept installs a filter in Globals and collects the items it
 * lets through. Both tests leave a new MediaFilter, and the first also the default image sort, in
 * the shared Globals.
 */
package com.dordavio.quicksimplegallery.classes;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;
import com.dordavio.quicksimplegallery.metadata.MetadataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFilterTest {

    /** Opens the filter from the menu, types the file and folder names, ticks or unticks its choices and confirms. */
    static void filter(MainFragmentActivity activity, String fileName, String folderName, int... choices) throws Exception {
        // The main looper is idled so that the dialog is showing before getLatestDialog reads it.
        activity.onOptionsItemSelectedInternal(R.id.filterImages);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileNameEditText)).setText(fileName);
        ((EditText) dialog.findViewById(R.id.folderNameEditText)).setText(folderName);
        ListView list = dialog.getListView();
        for (int choice : choices) {
            // Each number is a row of the dialog's list, used both as position and as id for the
            // click.
            list.performItemClick(list.getChildAt(choice), choice, choice);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Services the confirm started are run so the lists are rebuilt before the asserts read
        // them.
        Host.runStartedServices();
    }

    @Test
    public void onlyMatchingMediaShowAndWhenNoneDoTheListSaysTheFilterHidesThem() throws Exception {
        Host.setUp();
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        // By width and height, l is landscape (40x30), p is portrait (30x40) and s is square;
        // sun.png and beach.png are landscape.
        Host.writeImage("DCIM/Camera/l.jpg", Color.RED, 40, 30);
        Host.writeImage("DCIM/Camera/p.jpg", Color.RED, 30, 40);
        Host.writeImage("DCIM/Camera/s.jpg", Color.RED, 30, 30);
        Host.writeImage("DCIM/Camera/sun.png", Color.RED, 40, 30);
        Host.writeImage("Pictures/Trips/beach.png", Color.RED, 40, 30);

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment all = FoldersFragmentTest.showTab(activity, "All media");
        // "bea" is found only in beach.png.
        filter(activity, "bea", "");
        assertEquals("[beach.png]", FoldersFragmentTest.names(all.getListOfImages()));
        // PNG, after the five other choices and JPG and JPEG
        filter(activity, "", "", 7);
        // An empty name with the PNG choice keeps both .png files, in ascending name order from
        // the globals set above.
        assertEquals("[beach.png, sun.png]", FoldersFragmentTest.names(all.getListOfImages()));
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");
        // the folder name, found in any case
        filter(activity, "", "tri", 7);
        // "tri" matches the folder Trips despite the capital letter, and its one image is the png.
        assertEquals("[Trips 1]", FoldersFragmentTest.folders(tab));
        filter(activity, "", "");
        assertEquals("[Camera 4, Trips 1]", FoldersFragmentTest.folders(tab));
        assertEquals("[beach.png, l.jpg, p.jpg, s.jpg, sun.png]", FoldersFragmentTest.names(all.getListOfImages()));

        // Choice 0 keeps portrait images only. Camera is left with just p.jpg, and Trips, which
        // holds only a landscape image, leaves the list.
        filter(activity, "", "", 0);
        assertEquals("[Camera 1]", FoldersFragmentTest.folders(tab));
        Host.touchItem(tab.getListOfFoldersView(), Host.storage() + "/DCIM/Camera", false);
        assertEquals("[p.jpg]", FoldersFragmentTest.names(tab.getListOfImages()));
        // The title counts only the images the filter keeps.
        assertEquals("Camera (1)", activity.getTitle().toString());

        // favourites only: none is one
        filter(activity, "", "", 3);
        assertEquals("[]", FoldersFragmentTest.names(tab.getListOfImages()));
        // With nothing left, the tab shows the layout that says the filter hides the media.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noImagesDueToFilterRelativeLayout).getVisibility());
        Globals.mMediaFilter = new MediaFilter();
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
    }

    static ImageAdapterItem image(String name, int width, int height) {
        ImageAdapterItem item = new ImageAdapterItem();
        item.imageName = name;
        item.imagePath = "/s/" + name;
        item.width = width;
        item.height = height;
        return item;
    }

    static String kept(MediaFilter filter, ArrayList<ImageAdapterItem> items) {
        Globals.mMediaFilter = filter;
        ArrayList<String> names = new ArrayList<>();
        for (ImageAdapterItem item : items) {
            // The cached result is cleared so each filter judges the item afresh.
            item.isFilteredOut = null;
            if (!filter.filterOutItem(item)) {
                names.add(item.imageName);
            }
        }
        Globals.mMediaFilter = new MediaFilter();
        return names.toString();
    }

    @Test
    public void theFilterKeepsTheChosenOrientationsFavouritesExtensionsAndNames() {
        Host.setUp();
        ArrayList<ImageAdapterItem> items = new ArrayList<>(Arrays.asList(image("tall.jpg", 10, 20), image("wide.png", 20, 10),
                image("square.jpg", 10, 10), image("Tall2.gif", 10, 30)));
        MetadataManager.setFavoriteImage("/s/wide.png");
        MediaFilter filter = new MediaFilter();
        // A new filter with nothing set keeps everything.
        assertEquals("[tall.jpg, wide.png, square.jpg, Tall2.gif]", kept(filter, items));
        filter.setShowPortrait(true);
        assertEquals("[tall.jpg, Tall2.gif]", kept(filter, items));
        filter.setShowSquare(true);
        // Choices of the same kind add up: portrait plus square keeps three items.
        assertEquals("[tall.jpg, square.jpg, Tall2.gif]", kept(filter, items));

        filter = new MediaFilter();
        filter.setShowFavorites(true);
        assertEquals("[wide.png]", kept(filter, items));
        filter.setShowNotFavorites(true);
        // Favourites together with non-favourites again cover every item.
        assertEquals("[tall.jpg, wide.png, square.jpg, Tall2.gif]", kept(filter, items));

        // the name is found case-sensitively anywhere in it
        filter = new MediaFilter();
        filter.setFileName("all");
        // "all" occurs inside both tall.jpg and Tall2.gif, but "Tall" occurs only in Tall2.gif.
        assertEquals("[tall.jpg, Tall2.gif]", kept(filter, items));
        filter.setFileName("Tall");
        assertEquals("[Tall2.gif]", kept(filter, items));

        filter = new MediaFilter();
        filter.addExtension(ExtensionsManager.getExtensionId(".jpg"));
        // Only the .jpg items pass once a single extension is chosen.
        assertEquals("[tall.jpg, square.jpg]", kept(filter, items));
        // The favourite is removed so later tests start without it.
        MetadataManager.unsetFavoriteImage("/s/wide.png");
    }
}
