/*
 * Checks the PIN prompt the main activity shows when it is started from the launcher while the
 * whole app is protected. protectWith sets the static protection settings in Globals directly, so
 * the dialog compares input with that PIN without any settings screen. The PIN is entered through
 * SecuritySettingsFragmentTest's enterPin, and pinPatternDialog looks up the dialog after running
 * the main looper.
 */
package com.dordavio.quicksimplegallery.fragments;

import static com.dordavio.quicksimplegallery.fragments.SecuritySettingsFragmentTest.enterPin;
import static com.dordavio.quicksimplegallery.fragments.SecuritySettingsFragmentTest.pinPatternDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.classes.FolderScannerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Where the app asks for the PIN or pattern once one is set. */
@RunWith(RobolectricTestRunner.class)
public class PinPatternDialogFragmentTest {

    static void protectWith(String pin) {
        Globals.usePinPatternProtection = true;
        Globals.isUsingPin = true;
        Globals.currentProtectionString = pin;
        Globals.protectWholeApp = false;
        Globals.protectDeletingFiles = false;
        // A new FolderScannerData replaces whatever an earlier test left in the static scanner
        // state.
        Globals.mFolderScannerData = new FolderScannerData();
    }

    @Test
    public void startFromTheLauncherAsksWhenTheWholeAppIsProtectedAndCancellingCloses() throws Exception {
        // Host.setUp runs before protectWith, so these protection values override whatever it sets
        // up.
        Host.setUp();
        protectWith("1234");
        // protectWith turns whole-app protection off; this test turns it on so the launcher start
        // asks for the PIN.
        Globals.protectWholeApp = true;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
        // The wrong PIN leaves the dialog open.
        enterPin(main, "4321", false);
        assertNotNull(pinPatternDialog(main));
        // The right PIN closes the dialog without the OK key, and the activity keeps running.
        enterPin(main, "1234", false);
        assertNull(pinPatternDialog(main));
        assertFalse(main.isFinishing());

        MainFragmentActivity again = Robolectric.buildActivity(MainFragmentActivity.class, launcher).setup().get();
        // A second launch asks again; cancelling the dialog finishes the activity rather than
        // letting it show the gallery.
        pinPatternDialog(again).onCancel(pinPatternDialog(again).getDialog());
        assertTrue(again.isFinishing());
    }
}
