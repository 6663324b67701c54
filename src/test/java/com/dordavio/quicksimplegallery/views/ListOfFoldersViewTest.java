/*
 * Checks custom folder ordering in the folders list view. The test switches to custom sort, drags
 * a folder by its handle onto another, and then saves, cancels or resets. After each step it
 * compares the shown order with the order stored in the database. Helpers find a drawn cell by
 * folder name, replay a drag as touch events, and reduce stored paths to their last segment. Each
 * save, cancel or reset must follow a switch into custom sort.
 */
package com.dordavio.quicksimplegallery.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.drawing.DrawItem;
import com.dordavio.quicksimplegallery.drawing.FolderDrawItem;
import com.dordavio.quicksimplegallery.fragments.BaseFragment;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListOfFoldersViewTest {

    static DrawItem cell(ListOfFoldersView view, String name) {
        // Returns the first folder cell with that exact name; the bin and any other draw items are
        // skipped.
        for (DrawItem item : view.getPainter().mDrawItems) {
            if (item instanceof FolderDrawItem && ((FolderDrawItem) item).mFolderItem.mFolderName.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    /** Drags the folder by its handle (drawn while reordering) onto the place of another. */
    static void drag(MainFragmentActivity activity, ListOfFoldersView view, String folder, String onto) throws Exception {
        // The screen is drawn first, so the handle and bounds rects read below match the current
        // reordering state.
        Host.drawScreen(activity);
        Rect handle = cell(view, folder).dragHandleRect;
        Rect target = cell(view, onto).bounds;
        long time = SystemClock.uptimeMillis();
        // The rects are in content coordinates, and touches are in view coordinates, so the scroll
        // offset is subtracted. For example, a centre at y 500 with a scroll of 120 is touched at
        // y 380.
        int scroll = view.getScrollY();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY() - scroll, 0));
        // Two moves onto the target are sent before the finger lifts there.
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, target.centerX(), target.centerY() - scroll, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, target.centerX(), target.centerY() - scroll, 0));
        ShadowLooper.idleMainLooper();
    }

    static String names(ArrayList<String> paths) {
        ArrayList<String> names = new ArrayList<>();
        for (String path : paths) {
            // A path without '/' stays whole, because lastIndexOf returns -1 and the substring
            // starts at 0.
            names.add(path.substring(path.lastIndexOf('/') + 1));
        }
        return names.toString();
    }

    @Test
    public void foldersDraggedIntoACustomOrderKeepItWhenSavedAndCancelAndResetWork() throws Exception {
        Host.setUp();
        Globals.foldersSortType = 1;
        Globals.foldersSortIsAscending = true;
        // These settings give A, B, C in name order, as the reset check shows. Visibility 3 keeps
        // the empty bin out of the list.
        Globals.recycleBinVisibility = 3;
        for (String folder : new String[]{"A", "B", "C"}) {
            Host.writeImage("Pictures/" + folder + "/a.jpg", Color.RED);
        }
        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        BaseFragment tab = FoldersFragmentTest.showTab(activity, "Folders");
        ListOfFoldersView view = tab.getListOfFoldersView();

        activity.onOptionsItemSelectedInternal(R.id.switchToFoldersCustomSort);
        // Dragging C onto A puts C first. Saving ends reordering, changes the sort type to 7, and
        // stores the paths in the shown order.
        drag(activity, view, "C", "A");
        activity.onOptionsItemSelectedInternal(R.id.saveFoldersCustomOrderMenuItem);
        assertFalse(activity.isCustomReordering());
        assertEquals(7, Globals.foldersSortType);
        assertEquals("[C 1, A 1, B 1]", FoldersFragmentTest.folders(tab));
        assertEquals("[C, A, B]", names(Globals.mDatabaseWrapper.loadFolderCustomOrder()));

        // a cancelled reordering leaves the saved order
        activity.onOptionsItemSelectedInternal(R.id.switchToFoldersCustomSort);
        drag(activity, view, "C", "B");
        // While the drag is unsaved, the stored order reads back as [A, B, C]. The cancel below
        // must still leave both the shown order and the stored order at [C, A, B].
        assertEquals("[A, B, C]", names(Globals.mDatabaseWrapper.loadFolderCustomOrder()));
        activity.onOptionsItemSelectedInternal(R.id.cancelFoldersCustomOrderMenuItem);
        assertEquals("[C 1, A 1, B 1]", FoldersFragmentTest.folders(tab));
        assertEquals("[C, A, B]", names(Globals.mDatabaseWrapper.loadFolderCustomOrder()));

        // reset forgets it: the folders come by name
        activity.onOptionsItemSelectedInternal(R.id.switchToFoldersCustomSort);
        activity.onOptionsItemSelectedInternal(R.id.resetFoldersCustomOrderMenuItem);
        activity.onOptionsItemSelectedInternal(R.id.saveFoldersCustomOrderMenuItem);
        // Reset followed by save gives name order and leaves no stored custom order.
        assertEquals("[A 1, B 1, C 1]", FoldersFragmentTest.folders(tab));
        assertEquals("[]", names(Globals.mDatabaseWrapper.loadFolderCustomOrder()));
        // Puts the sort type back for later tests.
        Globals.foldersSortType = 1;
    }
}
