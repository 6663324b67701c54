/*
 * Checks the security settings screen: turning PIN or pattern protection on and off, switching
 * from a PIN to a pattern, and the options that need the current PIN before they can be unchecked.
 * openSecuritySettings sets the static protection values in Globals and the matching switch in the
 * default preferences, builds the main activity and opens the security sub-screen through
 * MainPreferenceActivityTest. The helpers enterPin and drawPattern give the dialog input the way a
 * user would, by clicking the PIN pad's buttons or sending touch events to the pattern grid, and
 * run the main looper after each step. The tests read the results from the "preferences" file and
 * from the default preferences.
 */
package com.dordavio.quicksimplegallery.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.pinlockview.PinLockView;
import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.Host;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.MainFragmentActivity;
import com.dordavio.quicksimplegallery.activity.MainPreferenceActivity;
import com.dordavio.quicksimplegallery.activity.MainPreferenceActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecuritySettingsFragmentTest {

    @Test
    public void pinIsSetTwiceAndRemovedOnlyWithTheRightPin() throws Exception {
        PreferenceFragmentCompat security = openSecuritySettings(false, "");
        MainPreferenceActivity settings = (MainPreferenceActivity) security.requireActivity();
        SwitchPreferenceCompat protection = security.findPreference("usePinPatternProtection");
        // With protection off and no PIN set, the switch opens the dialog to set a new PIN.
        protection.performClick();
        enterPin(settings, "1234", true);
        // A new PIN is typed twice, each ending with the OK key: once to set it and once to
        // confirm it.
        enterPin(settings, "1234", true);
        assertNull(pinPatternDialog(settings));
        SharedPreferences preferences = settings.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The PIN itself is kept in the "preferences" file, while the switch state lives in the
        // default preferences.
        assertEquals("1234", preferences.getString("currentProtectionString", null));
        assertTrue(preferences.getBoolean("isUsingPin", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("usePinPatternProtection", false));

        protection.performClick();
        // Turning protection off asks for the current PIN; a wrong one leaves the switch on.
        enterPin(settings, "9999", false);
        assertTrue(protection.isChecked());
        enterPin(settings, "1234", false);
        assertNull(pinPatternDialog(settings));
        // The right PIN clears the stored string to empty and turns the switch off.
        assertEquals("", preferences.getString("currentProtectionString", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("usePinPatternProtection", true));
    }

    @Test
    public void pinIsChangedToAPatternDrawnTwiceAndKeptAsItsDotNumbers() throws Exception {
        PreferenceFragmentCompat security = openSecuritySettings(true, "1234");
        MainPreferenceActivity settings = (MainPreferenceActivity) security.requireActivity();
        SwitchPreferenceCompat protection = security.findPreference("usePinPatternProtection");
        protection.performClick();
        // The first click turns the protection off, which needs the current PIN.
        enterPin(settings, "1234", false);

        protection.performClick();
        // Switches the set-new dialog from the PIN pad to the pattern grid.
        pinPatternDialog(settings).getView().findViewById(R.id.pinPatternDialogFragmentSwitchButton).performClick();
        drawPattern(settings, 0, 0, 1, 1, 2, 2);
        // The second drawing does not match the first, so protection stays off and the next two
        // drawings start over.
        drawPattern(settings, 0, 0, 0, 1);
        assertFalse(Globals.usePinPatternProtection);
        drawPattern(settings, 0, 0, 1, 1, 2, 2);
        drawPattern(settings, 0, 0, 1, 1, 2, 2);
        assertTrue(protection.isChecked());
        SharedPreferences preferences = settings.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The dots are numbered 1 to 9 row by row, so the diagonal (0,0), (1,1), (2,2) is kept as
        // "159".
        assertEquals("159", preferences.getString("currentProtectionString", null));
        assertFalse(preferences.getBoolean("isUsingPin", true));
    }

    @Test
    public void protectionStaysOnWhileAFolderIsLockedAndProtectedOptionsAreUncheckedOnlyWithThePin() throws Exception {
        PreferenceFragmentCompat security = openSecuritySettings(true, "1234");
        MainPreferenceActivity settings = (MainPreferenceActivity) security.requireActivity();
        // Globals.mLockedFolders is static, so the finally block removes the locked folder even
        // when an assertion fails, leaving other tests untouched.
        Globals.mLockedFolders.add("/locked");
        try {
            security.findPreference("usePinPatternProtection").performClick();
            // While any folder is locked, turning protection off is refused with a message dialog
            // instead of a PIN prompt.
            assertNull(pinPatternDialog(settings));
            assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("customizable_dialog"));
            assertTrue(Globals.usePinPatternProtection);
        } finally {
            Globals.mLockedFolders.remove("/locked");
        }

        CheckBoxPreference wholeApp = security.findPreference("protectWholeApp");
        // Checking the box needs no PIN.
        wholeApp.performClick();
        assertNull(pinPatternDialog(settings));
        wholeApp.performClick();
        // Unchecking asks for the PIN first, so the box stays checked until it is given.
        assertTrue(wholeApp.isChecked());
        enterPin(settings, "1234", false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("protectWholeApp", true));
    }

    static PreferenceFragmentCompat openSecuritySettings(boolean protection, String protectionString) throws Exception {
        Host.setUp();
        // The Globals values and the default preference below are set to the same state, so the
        // screen and the dialog agree.
        Globals.usePinPatternProtection = protection;
        Globals.currentProtectionString = protectionString;
        Globals.isUsingPin = true;
        Globals.protectWholeApp = false;
        Globals.protectDeletingFiles = false;
        // Reset so the screen asks for the PIN again rather than taking an earlier entry as given.
        Globals.mAlreadyInputPinInPreferences = false;
        PreferenceManager.getDefaultSharedPreferences(Globals.mApplicationContext).edit().putBoolean("usePinPatternProtection", protection).commit();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // The settings open from the main activity, then the sub-screen at index 2 is opened,
        // which these tests use as the security screen.
        return MainPreferenceActivityTest.openSubScreen(MainPreferenceActivityTest.openSettings(main).get(), 2);
    }

    static PinPatternDialogFragment pinPatternDialog(FragmentActivity activity) {
        // Runs the main looper first, so a dialog just shown or dismissed is seen; the result is
        // null when no dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (PinPatternDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pinPatternDialog");
    }

    /** Taps the digits on the PIN pad of the dialog shown, then its check key when asked. */
    public static void enterPin(FragmentActivity activity, String digits, boolean check) {
        PinLockView pad = laidOut(pinPatternDialog(activity).getView()).findViewById(R.id.pinLockView);
        // A "!" is added after the digits to stand for the OK key, which is found by its text,
        // android.R.string.ok.
        for (char digit : (digits + (check ? "!" : "")).toCharArray()) {
            String key = digit == '!' ? activity.getString(android.R.string.ok) : String.valueOf(digit);
            // Each key is found by the text of a button among the pad's children; every child is
            // taken as a Button.
            for (int i = 0; i < pad.getChildCount(); i++) {
                if (key.equals(((Button) pad.getChildAt(i)).getText().toString())) {
                    pad.getChildAt(i).performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the pattern through the dots (row, column pairs) on the grid of the dialog shown. */
    public static void drawPattern(FragmentActivity activity, int... rowsAndColumns) {
        PatternLockView grid = laidOut(pinPatternDialog(activity).getView()).findViewById(R.id.patternLockView);
        // The grid is laid out 900 wide, so each of its 3 columns is 300 wide.
        float cell = grid.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < rowsAndColumns.length; i += 2) {
            // Each dot is touched at the centre of its cell, x from the column and y from the row:
            // dot (1,2) is at x 750, y 450. The first touch is a down and the rest are moves.
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    (rowsAndColumns[i + 1] + 0.5f) * cell, (rowsAndColumns[i] + 0.5f) * cell, 0));
        }
        // Lifting the finger ends the pattern; where it is lifted does not matter here.
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View laidOut(View view) {
        // The dialog's view has no size of its own in the test, so it is measured at 900 wide and
        // up to 1600 tall, and drawPattern can place touches from the grid's width.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 900, view.getMeasuredHeight());
        return view;
    }
}
