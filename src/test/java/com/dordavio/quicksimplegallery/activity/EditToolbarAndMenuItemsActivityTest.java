/*
 * Checks that dragging and hiding items in the toolbar-and-menu editor, opened from the settings,
 * changes the folders toolbar once the settings close. CustomMenuManager's kept menus are cleared
 * before the run, after the editor closes and after each test, so the main screen reads what the
 * editor saved. drag moves a row with touch events on its handle, one row height per move, as a
 * finger does.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CustomMenuManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditToolbarAndMenuItemsActivityTest {

    /** CustomMenuManager keeps the menus it read: the next read is from the saved preferences. */
    @After
    public void forgetTheReadMenus() {
        // Fields are found by the type's simple name, so every static field of that type is
        // cleared without naming any of them.
        for (Field field : CustomMenuManager.class.getDeclaredFields()) {
            if (field.getType().getSimpleName().equals("CustomOrderMenu")) {
                ReflectionHelpers.setStaticField(field, null);
            }
        }
    }

    @Test
    public void itemDraggedDownAndItemHiddenAreSavedAndTheFoldersToolbarFollows() throws Exception {
        Host.setUp();
        // Also cleared before launching, since a test run earlier in the same process may have
        // left menus read.
        forgetTheReadMenus();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ActivityController<MainPreferenceActivity> settings = MainPreferenceActivityTest.openSettings(main);
        // The first preference of sub screen 7 starts the editor; its intent is read just below.
        MainPreferenceActivityTest.openSubScreen(settings.get(), 7).getPreferenceScreen().getPreference(0).performClick();

        ActivityController<EditToolbarAndMenuItemsActivity> edit = Robolectric.buildActivity(EditToolbarAndMenuItemsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        // The show-toolbar checkbox starts out disabled.
        assertFalse(edit.get().findViewById(R.id.showToolbarCheckBox).isEnabled());
        RecyclerView list = edit.get().findViewById(R.id.mainRecyclerView);
        drag(list, 0, 2);
        // Row 1 after the drag; its visibility icon opens the popup menu whose hide item is tapped
        // next.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.visibilityStatusImageView).performClick();
        Host.clickPopupMenuItem(R.id.hideMenuItem);
        edit.pause().stop().destroy();
        // Cleared again so the main screen reads the saved menus instead of the ones read before.
        forgetTheReadMenus();

        // sort, new folder, camera, ... -> new folder, camera (hidden), sort, ...: the icons first
        MainPreferenceActivityTest.closeSettings(main, settings);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbarAB)).getMenu();
        List<Integer> shown = new ArrayList<>();
        // Collects only the visible items, in menu order.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible())
                shown.add(menu.getItem(i).getItemId());
        }
        assertEquals(List.of(R.id.newFolderMenuItem, R.id.sortFoldersMenuItem, R.id.switchToFoldersCustomSort, R.id.settingsMenuItem,
                R.id.showHiddenFoldersMenuItem), shown);
    }

    /**
     * Drags the row by its handle, a row at a time, as a finger on the drag handle does. (Dragging to the list's edge
     * would scroll it for as long as the finger stays there.)
     */
    static void drag(RecyclerView list, int from, int to) {
        // Lets the list lay out first; findViewHolderForAdapterPosition returns null for a row
        // that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        View handle = list.findViewHolderForAdapterPosition(from).itemView.findViewById(R.id.dragImageView);
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // The handle's centre in list coordinates: both window positions are read and one is
        // subtracted from the other.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The list hands the gesture to the drag on the first move; a row moves once the finger
        // passes the top (or bottom) of the row it goes over.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
        int step = Integer.signum(to - from);
        // Example with rows 150 px high, from 0 to 2: y goes from the centre c to c+5, then c+155
        // and c+305, one move per row passed. Every step uses the first child's height, so all
        // rows are taken to be of one height.
        y += step * 5;
        for (int row = from; row != to; row += step) {
            y += step * list.getChildAt(0).getHeight();
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The finger lifts where the last move left it, and idling lets the drop be handled.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
