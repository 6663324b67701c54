/*
 * Checks how TabsNavigationManager builds the tab list from the JSON saved under "tabItems" in the
 * "preferences" shared preferences. It covers saved order and visibility, dropping hidden and
 * unknown ids, placing unsaved default tabs first, and reopening the last used tab on the next
 * start. saveTabs writes that JSON, and tabTitles reads the TabLayout with the selected tab marked
 * by *. swipeLeft drags a finger across the pager, and tabIds reads the manager's list without any
 * activity.
 */
package com.dordavio.quicksimplegallery.classes.tabs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsNavigationManagerTest {

    static void saveTabs(String json) {
        // commit writes synchronously, so the manager reads the new JSON at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("tabItems", json).commit();
    }

    static String tabTitles(MainFragmentActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add((i == tabs.getSelectedTabPosition() ? "*" : "") + tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** A finger swipes the pages from right to left, to the next tab. */
    static void swipeLeft(View pager) {
        long time = SystemClock.uptimeMillis();
        // The finger goes down at x 300, moves left in 20-pixel steps 10 ms apart to x 20, and
        // lifts there.
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 20, 200, 0));
        // Idling the main looper lets the page change and its listeners finish before the tabs are
        // read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theTabsFollowTheSavedOrderAndVisibilityASwipeGoesToTheNextAndTheLastUsedOneOpensNextTime() throws Exception {
        Host.setUp();
        Globals.startupScreen = TabsNavigationManager.TAB_LAST_USED;
        Globals.lastUsedTab = 0;
        // Tab 0 is hidden and left out, while 9, marked visible, shows as Video folders after 7, 2
        // and 3 in saved order.
        saveTabs("{\"tabItems\":[{\"id\":7},{\"id\":2},{\"id\":0,\"visible\":false},{\"id\":3},{\"id\":9,\"visible\":true}]}");

        MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        Host.runStartedServices();
        assertEquals("[*Favourites, Folders, Explorer, Video folders]", tabTitles(activity));
        swipeLeft(activity.findViewById(R.id.viewPagerView));
        assertEquals("[Favourites, *Folders, Explorer, Video folders]", tabTitles(activity));
        // The activity title follows the selected tab.
        assertEquals("Folders", activity.getTitle().toString());

        // the next start opens the tab used last
        CommonFunctions.loadPreferences();
        activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        assertEquals("[Favourites, *Folders, Explorer, Video folders]", tabTitles(activity));
        // Resets the shared global for other tests.
        Globals.lastUsedTab = 0;
    }

    static String tabIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (NavigationTabItem tab : TabsNavigationManager.getInstance().getTabs()) {
            ids.add(tab.id);
        }
        return ids.toString();
    }

    @Test
    public void savedTabsFollowTheUnsavedOnesInTheirOrderAndHiddenOrUnknownOnesAreLeftOut() {
        Host.setUp();
        // this edition shows folders, all media, explorer and favourites at first
        assertEquals("[2, 0, 3, 7]", tabIds());
        saveTabs("{\"tabItems\":[{\"id\":7,\"visible\":true},{\"id\":2,\"visible\":false},{\"id\":0},{\"id\":6}]}");
        // Tab 3 was not saved, so it comes first. 7 and 0 follow in saved order, hidden 2 is
        // dropped and unknown 6 is left out.
        assertEquals("[3, 7, 0]", tabIds());
        saveTabs("{\"tabItems\":[{\"id\":\"x\"}]}");
        // An id that is not a number makes the saved list unusable, so the defaults return.
        assertEquals("[2, 0, 3, 7]", tabIds());

        // saving the whole list keeps the hidden tabs in their place
        saveTabs("{\"tabItems\":[{\"id\":7},{\"id\":2,\"visible\":false},{\"id\":0}]}");
        ArrayList<NavigationTabItem> all = TabsNavigationManager.getItemsFromJSON();
        all.get(2).isVisible = true;
        TabsNavigationManager.saveTabsSharedPreferences(RuntimeEnvironment.getApplication(), all);
        // Tab 1 is the only id that newly appears, so the flipped item at index 2 was hidden tab
        // 1. Tab 2 stays hidden, and 3 precedes the saved 7 and 0.
        assertEquals("[1, 3, 7, 0]", tabIds());
    }
}
