/*
 * Tests what the main screen gets from its drawer base: a three-finger swipe down toggles the top
 * toolbar, and the featured features dialog appears once after an update. Each test builds
 * MainFragmentActivity, destroys it, then builds a new one to check what survives through the
 * shared preferences. threeFingerSwipeDown makes the multi-touch gesture with MotionEvent.obtain
 * and idles the main looper so posted work runs.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.fragments.FeaturedFeaturesFragmentDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerBaseActivityTest {

    @Test
    public void threeFingerSwipeDownHidesTheTopToolbarAndTheNextStartKeepsItHidden() throws Exception {
        Host.setUp();
        // The local broadcasts go to one manager per process: forget the screens of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Globals.hideTopToolbar = false;
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        MainFragmentActivity main = controller.get();
        View toolbar = main.findViewById(R.id.toolbarAB);
        // The toolbar starts shown because hideTopToolbar was set false above.
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        threeFingerSwipeDown(main.getCurrentFragment().getListOfFoldersView());
        assertEquals(View.GONE, toolbar.getVisibility());
        // Hiding is saved, and that is what the next start reads.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("hideTopToolbar", false));

        // The first screen is destroyed before the second is built, so only the saved preference
        // carries over.
        controller.pause().stop().destroy();
        MainFragmentActivity next = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.toolbarAB).getVisibility());
        // The same gesture on the new screen toggles the toolbar back.
        threeFingerSwipeDown(next.getCurrentFragment().getListOfFoldersView());
        assertEquals(View.VISIBLE, next.findViewById(R.id.toolbarAB).getVisibility());
    }

    @Test
    public void startAfterAnUpdateShowsTheFeaturedFeaturesOnceAndRecordsTheVersion() throws Exception {
        Host.setUp();
        // A recorded version of 1 differs from the package's version code, so this start counts as
        // the first after an update.
        Globals.previousRunWasWithVersion = 1;
        ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("customizable_dialog") instanceof FeaturedFeaturesFragmentDialog);
        long version = controller.get().getPackageManager().getPackageInfo(controller.get().getPackageName(), 0).versionCode;
        // The current version code is stored, which keeps the dialog from showing again.
        assertEquals(version, controller.get().getSharedPreferences("preferences", Context.MODE_PRIVATE).getLong("previousRunWasWithVersion", -1));
        controller.pause().stop().destroy();

        MainFragmentActivity next = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The second start with the same version shows no dialog.
        assertNull(next.getSupportFragmentManager().findFragmentByTag("customizable_dialog"));
    }

    /** Three fingers down on the view, one after the other, then moved down together. */
    static void threeFingerSwipeDown(View view) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[3];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[3];
        long time = SystemClock.uptimeMillis();
        // Fingers go down one at a time: the first as ACTION_DOWN, each later one as
        // ACTION_POINTER_DOWN with its index shifted into the action. For i = 2 the event holds
        // three pointers at x 100, 200 and 300.
        for (int i = 0; i < 3; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 100;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // The pointer count i + 1 makes obtain use only the first i + 1 entries of the arrays.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, i + 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // All three fingers move 300 px down together, from y 100 to 400.
        for (MotionEvent.PointerCoords c : coords) {
            c.y += 300;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 3, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The gesture ends with a single-pointer up at x 100, y 400.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 400, 0));
        // Idles so work posted by the gesture, such as the toolbar change, has run before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
