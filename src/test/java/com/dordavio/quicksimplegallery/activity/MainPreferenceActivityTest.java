/*
 * Checks that a setting picked in the preferences screen reaches the main screen. The value is
 * first written to the default shared preferences. Once the settings close and the main screen
 * gets their result, it reaches Globals or the main screen's theme. The helpers open the settings
 * through the main screen's menu item and open a sub screen by its position in the root list. They
 * pick a list value the way a tap does and close the settings by running their lifecycle out
 * before handing the result back.
 */
package com.dordavio.quicksimplegallery.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPreferenceActivityTest {

    @Test
    public void startupScreenPickedInTheGeneralSettingsIsSavedAndReadBackByTheMainScreen() throws Exception {
        Host.setUp();
        // Set to 5 beforehand, so reading 1 back later proves the value came from the preferences.
        Globals.startupScreen = 5;
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        ActivityController<MainPreferenceActivity> settings = openSettings(main);

        // Index 0 of the root screen is the entry that holds startupScreen.
        pick(openSubScreen(settings.get(), 0).findPreference("startupScreen"), "1");
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(main).getString("startupScreen", null));
        closeSettings(main, settings);
        assertEquals(1, Globals.startupScreen);
    }

    @Test
    public void themePickedInTheThemesSettingsRecreatesTheMainScreenInIt() throws Exception {
        Host.setUp();
        // Starts from theme 1, so the picked value 3 must change it.
        Globals.theme = 1;
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        ActivityController<MainPreferenceActivity> settings = openSettings(main.get());

        pick(openSubScreen(settings.get(), 1).findPreference("theme"), "3");
        closeSettings(main.get(), settings);
        // The main screen now runs in the black theme, with no app restart flagged.
        assertEquals(R.style.Theme_BlackTheme, (int) shadowOf(main.get()).callGetThemeResId());
        assertFalse(Globals.restartApp);
    }

    /** Picks the value in the list's dialog, as a tap on its row does. */
    static void pick(ListPreference list, String value) {
        // The value is saved only when the change listener accepts it, as on a tap; a refused
        // value is left unsaved.
        if (list.callChangeListener(value)) {
            list.setValue(value);
        }
    }

    /** Opens the settings with the main screen's menu item. */
    public static ActivityController<MainPreferenceActivity> openSettings(MainFragmentActivity main) {
        main.onOptionsItemSelectedInternal(R.id.settingsMenuItem);
        // The started intent is taken off the queue and used to build the settings, so getIntent
        // matches the request when the result goes back.
        return Robolectric.buildActivity(MainPreferenceActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /** Leaves the settings: the main screen gets their result. */
    public static void closeSettings(MainFragmentActivity main, ActivityController<MainPreferenceActivity> settings) {
        // The lifecycle runs out to destroy before the result code is read, so whatever the
        // settings set while closing is included.
        settings.pause().stop().destroy();
        // Only the result code is passed back; the data intent is null.
        shadowOf(main).receiveResult(settings.get().getIntent(), shadowOf(settings.get()).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry of the first settings screen and returns the screen it opens. */
    public static PreferenceFragmentCompat openSubScreen(MainPreferenceActivity settings, int index) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Clicking the entry replaces the fragment in R.id.settings, so the same container is
        // looked up again after idling.
        root.getPreferenceScreen().getPreference(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
