/*
 * Writes single app settings to SharedPreferences, one key per method, each through apply().
 * apply() updates the in-memory copy at once and writes to disk in the background. Most methods
 * use the private "preferences" file, but saveMediaViewerBackground,
 * saveHideTopToolbarToPreferences and saveUsePinPatternProtectionToPreferences write to the
 * default shared preferences, so readers must open the matching store. Most methods save the
 * current value of a Globals field rather than an argument, so callers set that field first. Every
 * method reaches the store through Globals.mApplicationContext, which must already be set.
 */
package com.dordavio.quicksimplegallery.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordavio.quicksimplegallery.Globals;

public class PreferencesManager {

	// Save first run date to preferences
	public static void saveFirstRunDateToPreferences(Context context) {
		// Saves whatever Globals.firstRunDate holds at call time, as a long.
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		editor.putLong("firstRunDate", Globals.firstRunDate);
		editor.apply();
	}

	// Save last tab
	public static void saveLastUsedTabToPreferences(Context context, int position) {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Stored as an int, so readers must use getInt with this key.
		editor.putInt("lastUsedTab", position);
		editor.apply();
	}

	// Save premiumTabRemovedToPreferences
	public static void savePremiumTabRemovedToPreferences(Context context, boolean premiumTabRemoved) {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Saves the argument, not a Globals field.
		editor.putBoolean("premiumTabRemoved", premiumTabRemoved);
		editor.apply();
	}

	public static void saveMediaFilter() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Globals.mMediaFilter must be non-null; only its JSON text is kept, so reading it back
		// means parsing that string.
		editor.putString("mediaFilterJSON", Globals.mMediaFilter.getJSONString());
		editor.apply();
	}

	public static void saveReceivedPermissionAtLeastOnceToPreferences(Context context, boolean
			receivedPermissionAtLeastOnce) {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Saves the argument, not a Globals field.
		editor.putBoolean("receivedPermissionAtLeastOnce", receivedPermissionAtLeastOnce);
		editor.apply();
	}

	public static void saveDisplayedRemovedIncludedFoldersToPreferences() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// The key differs from the method name, so readers must use this exact string.
		editor.putBoolean("removedIncludedFoldersDialogDisplayed", Globals.removedIncludedFoldersDialogDisplayed);
		editor.apply();
	}

	public static void saveMediaViewerBackground() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(Globals.mApplicationContext).edit();
		// The int is kept as its decimal string, for example 3 becomes "3", so readers must parse
		// it back.
		editor.putString("backgroundInImageViewer", Integer.toString(Globals.backgroundInImageViewer));
		editor.apply();
	}

	public static void saveCustomBrightnessValue() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Stored as a float, so readers must use getFloat.
		editor.putFloat("customBrightnessValue", Globals.customBrightnessValue);
		editor.apply();
	}

	public static void saveLastTimeAdShowed() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// The key "lastTimeOnAppOpenedAdShowed" does not match the field name
		// lastTimeOnAppOpenAdShowed, so readers must use the key as written here.
		editor.putLong("lastTimeOnAppOpenedAdShowed", Globals.lastTimeOnAppOpenAdShowed);
		editor.apply();
	}

	public static void saveLastTimeCheckedServerMessage() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Stored as a long taken from the Globals field.
		editor.putLong("lastTimeCheckedServerMessage", Globals.lastTimeCheckedServerMessage);
		editor.apply();
	}

	public static void saveLastTimeAppWillBeFreeShowed() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// The key ends in "MessageShowed", unlike the method name.
		editor.putLong("lastTimeAppWillBeFreeMessageShowed", Globals.lastTimeAppWillBeFreeMessageShowed);
		editor.apply();
	}

	public static void saveLastBuildThatWeShowedWhatsNewDialogFor() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// The key is "lastShowedWhatsNewDialogBuildNumber", stored as an int.
		editor.putInt("lastShowedWhatsNewDialogBuildNumber", Globals.lastShowedWhatsNewDialogBuildNumber);
		editor.apply();
	}

	public static void saveLastBatchRenamePattern() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// SharedPreferences treats putting a null string as removing the key, so a null pattern
		// clears the saved one.
		editor.putString("lastBatchRenamePattern", Globals.lastBatchRenamePattern);
		editor.apply();
	}

	public static void saveRemoveDuplicatedFoldersToPreferences() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		editor.putBoolean("removeDuplicatedFolders", Globals.removeDuplicatedFolders);
		editor.apply();
	}

	public static void savePreviousRunWasWithVersion() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		// Stored as a long; reading this key with getInt would throw ClassCastException.
		editor.putLong("previousRunWasWithVersion", Globals.previousRunWasWithVersion);
		editor.apply();
	}

	public static void saveShowInfoPanelToPreferences() {
		SharedPreferences.Editor editor = Globals.mApplicationContext
				.getSharedPreferences("preferences",
						Context.MODE_PRIVATE).edit();
		editor.putBoolean("showInfoPanel", Globals.showInfoPanel);
		editor.apply();
	}

	public static void saveHideTopToolbarToPreferences() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(Globals.mApplicationContext).edit();
		// Goes to the default shared preferences, not the "preferences" file.
		editor.putBoolean("hideTopToolbar", Globals.hideTopToolbar);
		editor.apply();
	}

	public static void saveUsePinPatternProtectionToPreferences() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(Globals.mApplicationContext).edit();
		// Also goes to the default shared preferences.
		editor.putBoolean("usePinPatternProtection", Globals.usePinPatternProtection);
		editor.apply();
	}
}
