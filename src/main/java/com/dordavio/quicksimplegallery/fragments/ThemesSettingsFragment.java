/*
 * Builds the theme preference screen and keeps the theme fields in Globals, the stored preferences
 * and the on-screen summaries in step. Choosing a theme or base custom theme, or a primary or
 * accent colour, resets Globals.mThemeItems and raises Globals.restartApp. Colour choices also
 * switch the theme list to THEME_CUSTOM and save at once. The image viewer background colour and
 * its list follow the same pattern, but they update backgroundInImageViewer and its own summary
 * and leave restartApp alone. Summaries are always rebuilt from Globals, so each handler updates
 * Globals before calling a describe method.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.preferences.ColorPickerPreference;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

public class ThemesSettingsFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences_fragment_theme, rootKey);
		// ListPreference values are strings, so the listener parses the new value into an int
		// theme id. Returning true lets the list store it; this path does not call savePreferences
		// itself.
		ListPreference themeSelection = (ListPreference)findPreference("theme");
		themeSelection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The cached theme items are reset before the new theme id is stored, so they are
				// not reused for the old theme.
				Globals.mThemeItems.reset();
				Globals.restartApp = true;
				Globals.theme = Integer.parseInt((String)newValue);
				// Reads Globals.theme, so it must follow the assignment above.
				setThemeSelectionDescription();
				return true;
			}
		});
		// The listeners are attached first, then both summaries are filled from the current
		// Globals values.
		setCustomThemeListeners();
		setThemeSelectionDescription();
		setThemeBackgroundColorDescription();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.prefs_themes);
	}

	/**
	 * Attaches the change listeners for baseCustomTheme and backgroundInImageViewer, and click
	 * listeners that open a colour picker for the primary, accent and image viewer background
	 * colours.
	 */
	private void setCustomThemeListeners() {
		Preference baseCustomTheme = findPreference("baseCustomTheme");
		baseCustomTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Only a String value switches to THEME_CUSTOM and records the base theme. restartApp
				// is set in either case.
				if (newValue instanceof String) {
					ListPreference themeSelection = (ListPreference)findPreference("theme");
					// Every custom-theme path writes THEME_CUSTOM to both the list preference and
					// Globals.theme, so the stored value and the summary agree.
					themeSelection.setValue(Integer.toString(ThemeManager.THEME_CUSTOM));
					Globals.theme = ThemeManager.THEME_CUSTOM;
					Globals.mThemeItems.reset();
					// Stored as the int parsed from the list's string value;
					// setThemeSelectionDescription then turns it into a name.
					Globals.baseCustomTheme = Integer.parseInt((String)newValue);
					setThemeSelectionDescription();
				}
				Globals.restartApp = true;
				return true;
			}
		});

		ColorPickerPreference primaryColorPreference = (ColorPickerPreference)findPreference("primaryColor");
		primaryColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each picker opens with the colour already stored in Globals, so dismissing it
				// changes nothing.
				ColorPickerDialog primaryColorPickerDialog = ColorPickerDialog.newBuilder()
						.setColor(Globals.customPrimaryColor)
						.create();
				primaryColorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
					@Override
					public void onColorSelected(int dialogId, @ColorInt int color) {
						// Picking a primary colour also switches to THEME_CUSTOM. It saves at once
						// through savePreferences, then refreshes the preference's colour swatch.
						ListPreference themeSelection = (ListPreference)findPreference("theme");
						themeSelection.setValue(Integer.toString(ThemeManager.THEME_CUSTOM));
						Globals.mThemeItems.reset();
						Globals.customPrimaryColor = color;
						Globals.theme = ThemeManager.THEME_CUSTOM;
						CommonFunctions.savePreferences(Globals.mApplicationContext);
						Globals.restartApp = true;
						primaryColorPreference.setColor();
						primaryColorPreference.changed();
						setThemeSelectionDescription();
					}

					@Override
					public void onDialogDismissed(int dialogId) {

					}
				});
				primaryColorPickerDialog.show(getActivity().getSupportFragmentManager(), "primary color");
				return true;
			}
		});
		ColorPickerPreference accentColorPreference = (ColorPickerPreference)findPreference("accentColor");
		accentColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ColorPickerDialog accentColorPickerDialog = ColorPickerDialog.newBuilder()
						.setColor(Globals.customAccentColor)
						.create();
				accentColorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
					@Override
					public void onColorSelected(int dialogId, @ColorInt int color) {
						// Works like the primary colour path, but stores the accent colour.
						ListPreference themeSelection = (ListPreference)findPreference("theme");
						themeSelection.setValue(Integer.toString(ThemeManager.THEME_CUSTOM));
						Globals.mThemeItems.reset();
						Globals.customAccentColor = color;
						Globals.theme = ThemeManager.THEME_CUSTOM;
						CommonFunctions.savePreferences(Globals.mApplicationContext);
						Globals.restartApp = true;
						accentColorPreference.setColor();
						accentColorPreference.changed();
						setThemeSelectionDescription();
					}

					@Override
					public void onDialogDismissed(int dialogId) {

					}
				});
				accentColorPickerDialog.show(getActivity().getSupportFragmentManager(), "accent color");
				return true;
			}
		});
		ColorPickerPreference customImageViewerBackgroundColorPreference = (ColorPickerPreference)findPreference("customImageViewerBackgroundColor");
		customImageViewerBackgroundColorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ColorPickerDialog customImageViewerBackgroundColorPickerDialog = ColorPickerDialog.newBuilder()
						.setColor(Globals.customImageViewerBackgroundColor)
						.create();
				customImageViewerBackgroundColorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
					@Override
					public void onColorSelected(int dialogId, @ColorInt int color) {
						// Logs the chosen colour in hexadecimal, radix 0x10.
						Log.i("BI", "" + Integer.toString(color, 0x10));
						ListPreference backgroundSelection = (ListPreference)findPreference("backgroundInImageViewer");
						// A custom background colour selects IMAGE_VIEWER_BACKGROUND_CUSTOM in backgroundInImageViewer.
						// Unlike the theme colours, it does not set restartApp.
						backgroundSelection.setValue(Integer.toString(ThemeManager.IMAGE_VIEWER_BACKGROUND_CUSTOM));
						Globals.mThemeItems.reset();
						Globals.customImageViewerBackgroundColor = color;
						Globals.backgroundInImageViewer = ThemeManager.IMAGE_VIEWER_BACKGROUND_CUSTOM;
						CommonFunctions.savePreferences(Globals.mApplicationContext);
						customImageViewerBackgroundColorPreference.setColor();
						customImageViewerBackgroundColorPreference.changed();
						setThemeBackgroundColorDescription();
					}

					@Override
					public void onDialogDismissed(int dialogId) {

					}
				});
				customImageViewerBackgroundColorPickerDialog.show(getActivity().getSupportFragmentManager(), "customImageViewerBackgroundColor");
				return true;
			}
		});
		// Parses the chosen id, updates Globals and the summary, and saves. Unlike the theme list,
		// this change does not reset mThemeItems or raise restartApp.
		Preference backgroundInImageViewerPreference = findPreference("backgroundInImageViewer");
		backgroundInImageViewerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Globals.backgroundInImageViewer = Integer.parseInt((String)newValue);
				setThemeBackgroundColorDescription();
				CommonFunctions.savePreferences(Globals.mApplicationContext);
				return true;
			}
		});
	}

	/**
	 * The summary is the text ThemeManager.getBackgroundColor gives for the current background id.
	 */
	public void setThemeBackgroundColorDescription() {
		findPreference("backgroundInImageViewer").setSummary(ThemeManager.getBackgroundColor(Globals.backgroundInImageViewer));
	}

	/**
	 * Refreshes both summaries, since changes to a custom colour or base theme also move the main
	 * theme selection to THEME_CUSTOM.
	 */
	public void setThemeSelectionDescription() {
		findPreference("baseCustomTheme").setSummary(ThemeManager.getThemeName(Globals.baseCustomTheme));
		findPreference("theme").setSummary(ThemeManager.getThemeName(Globals.theme));
	}
}
