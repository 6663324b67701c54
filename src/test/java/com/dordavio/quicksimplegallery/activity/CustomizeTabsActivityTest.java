/*
 * Checks that reordering and showing tabs in the tab-customising screen, opened from the settings,
 * changes the main screen's tabs once the settings close. The main screen starts on All media, and
 * the tab screen is built from the intent that the settings started. A hidden tab is shown and
 * dragged to the top, and the tab screen is ended before the settings close.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.fragments.FoldersFragmentTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomizeTabsActivityTest {

    @Test
    public void tabsDraggedAndShownInTheSettingsAreTheMainScreensTabsOnReturn() throws Exception {
        Host.setUp();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // All media is the second visible tab before the change; the last assertion relies on that
        // position.
        FoldersFragmentTest.showTab(main, "All media");
        ActivityController<MainPreferenceActivity> settings = MainPreferenceActivityTest.openSettings(main);
        androidx.preference.PreferenceScreen toolbars = MainPreferenceActivityTest.openSubScreen(settings.get(), 7).getPreferenceScreen();
        // The last preference of sub screen 7 starts CustomizeTabsActivity; its intent is read
        // just below.
        toolbars.getPreference(toolbars.getPreferenceCount() - 1).performClick();

        ActivityController<CustomizeTabsActivity> tabs = Robolectric.buildActivity(CustomizeTabsActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        RecyclerView list = tabs.get().findViewById(R.id.mainRecyclerView);
        // Video folders shown, then Folders, Video folders, ... -> Video folders, Folders, ...
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.visibilityCheckBox).performClick();
        EditToolbarAndMenuItemsActivityTest.drag(list, 0, 1);
        // Taken through pause, stop and destroy, as leaving it would, before the settings close.
        tabs.pause().stop().destroy();

        MainPreferenceActivityTest.closeSettings(main, settings);
        TabLayout tabLayout = main.findViewById(R.id.tabLayout);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText());
        }
        // Video folders is now first, and the other tabs keep their order.
        assertEquals("[Video folders, Folders, All media, Explorer, Favourites]", titles.toString());
        // the pager keeps the second page, now Folders: so does the title
        assertEquals("Folders Folders", titles.get(tabLayout.getSelectedTabPosition()) + " " + main.getTitle());
    }
}
