/*
 * Checks the image view-properties dialog end to end. The test writes images into the test
 * storage, opens the Camera folder from the Folders tab, and opens the dialog through the sort
 * menu item. In the dialog it picks a sort, a layout and two checkboxes, then confirms. It checks
 * the new image order, the painter type, the record kept for that folder in the database and the
 * drawn header items. It then opens another folder to confirm it still uses the defaults, and that
 * the column menu items change a stored preference. Globals is static state shared by every test,
 * so some of it is set first and put back at the end.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.database.DatabaseCreator;
import com.dordavio.quicksimplegallery.drawing.HeaderDrawItem;
import com.dordavio.quicksimplegallery.painters.GridImagePainter;
import com.dordavio.quicksimplegallery.painters.ListImagePainter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Native graphics lets the painters really draw, and the fixed screen qualifiers keep the layout
 * the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ViewPropertiesDialogFragmentTest {

    /** Taps the choice of the dialog whose title begins with the text. */
    static void choose(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a ViewGroup whose child at index 1 is a TextView; a row built
            // otherwise fails with a ClassCastException, not with the AssertionError below. Only
            // the first row whose label matches is clicked.
            ViewGroup choice = (ViewGroup) list.getChildAt(i);
            if (((TextView) choice.getChildAt(1)).getText().toString().startsWith(title)) {
                choice.performClick();
                return;
            }
        }
        throw new AssertionError(title + " is no choice");
    }

    /**
     * Opens the existing file in append mode and adds zero bytes to its end. This grows the file's
     * size without touching the image data already written.
     */
    static void grow(String relativePath, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(Host.storage() + "/" + relativePath, true)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void sortAndLayoutChosenForOneFolderAreKeptForItAndColumnsChangeWithTheirMenuItems() throws Exception {
        Host.setUp();
        // These defaults are set before the activity is built so the first listing is known; the
        // assertion that follows shows they give [a.jpg, b.jpg, c.jpg].
        Globals.imagesSortType = 1;
        Globals.imagesSortIsAscending = true;
        Globals.imagesViewStyle = 4;
        Globals.mNumberOfImagesGridColumnsPortrait = 3;
        Host.writeImage("DCIM/Camera/a.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/b.jpg", Color.RED);
        Host.writeImage("DCIM/Camera/c.jpg", Color.RED);
        // a gets 5000 extra bytes, c gets 2000 and b none. The three images are written the same
        // way, so by size the order is b, c, a, which is what the list shows after Size is chosen.
        grow("DCIM/Camera/a.jpg", 5000);
        grow("DCIM/Camera/c.jpg", 2000);
        Host.writeImage("Pictures/Trip/d.jpg", Color.RED);
        String camera = Host.storage() + "/DCIM/Camera";

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment folders = FoldersFragmentTest.showTab(activity, "Folders");
        Host.touchItem(folders.getListOfFoldersView(), camera, false);
        assertEquals("[a.jpg, b.jpg, c.jpg]", FoldersFragmentTest.names(folders.getListOfImages()));

        activity.onOptionsItemSelectedInternal(R.id.sortImagesMenuItem);
        // The dialog is shown as a fragment tagged "viewProperties". Idling the main looper lets
        // that fragment transaction run, so findFragmentByTag finds it instead of returning null.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((ViewPropertiesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("viewProperties")).getDialog();
        choose(dialog.findViewById(R.id.sortsRecyclerView), "Size");
        choose(dialog.findViewById(R.id.viewTypeRecyclerView), "List");
        ((CheckBox) dialog.findViewById(R.id.onlyThisFolderCheckbox)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.showGroupsCheckbox)).setChecked(true);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button queued on the main thread, so the asserts see the
        // reloaded list.
        ShadowLooper.idleMainLooper();
        assertEquals("[b.jpg, c.jpg, a.jpg]", FoldersFragmentTest.names(folders.getListOfImages()));
        assertTrue(folders.getListOfImagesView().getPainter() instanceof ListImagePainter);
        DatabaseCreator.TableViewProperties kept = Globals.mDatabaseWrapper.loadViewProperties(6, camera);
        // After choosing Size and List, and ticking only-this-folder and groups, the record for
        // the Camera path holds sort type 3, ascending true, style 5 and groups true. The
        // ascending flag stays as it was set at the start.
        assertEquals("3 1 5 true", kept.sortType + " " + kept.isAscending + " " + kept.viewStyle + " " + kept.showGroups);
        // The groups checkbox adds header draw items among the painter's items.
        assertTrue(folders.getListOfImagesView().getPainter().mDrawItems.stream().anyMatch(item -> item instanceof HeaderDrawItem));

        // other folders keep the defaults, and their grid takes one column more or less
        activity.onBackPressed();
        // Trip has no record of its own, so it still draws with the grid painter and without
        // headers.
        Host.touchItem(folders.getListOfFoldersView(), Host.storage() + "/Pictures/Trip", false);
        assertTrue(folders.getListOfImagesView().getPainter() instanceof GridImagePainter);
        assertFalse(folders.getListOfImagesView().getPainter().mDrawItems.stream().anyMatch(item -> item instanceof HeaderDrawItem));
        activity.onOptionsItemSelectedInternal(R.id.imagesIncreaseColumnCount);
        activity.onOptionsItemSelectedInternal(R.id.imagesIncreaseColumnCount);
        activity.onOptionsItemSelectedInternal(R.id.imagesDecreaseColumnCount);
        // The count starts at 3; two increases and one decrease leave 4. The default 0 passed to
        // getInt makes a missing key fail the check.
        assertEquals(4, RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getInt("numberOfImagesGridColumnsPortrait", 0));
        // Puts the static settings back so tests that run after this one start from these values.
        Globals.imagesSortType = 4;
        Globals.imagesSortIsAscending = false;
        Globals.mNumberOfImagesGridColumnsPortrait = -1;
    }
}
