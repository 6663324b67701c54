/*
 * Sets up the security preference screen. It asks for confirmation before emptying the recycle
 * bin, guards three checkbox preferences behind the existing PIN or pattern, and turns PIN/pattern
 * protection on or off. All state lives in Globals: usePinPatternProtection,
 * currentProtectionString, isUsingPin, mLockedFolders and mAlreadyInputPinInPreferences. The last
 * of these is set by a correct entry and lets later guarded changes through without asking again.
 * Turning protection off is refused while any folder is locked, and turning it on goes through
 * CommonFunctions.askForNewPinPassword.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;

public class SecuritySettingsFragment extends PreferenceFragmentCompat {

	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.security_preferences, rootKey);
		// The recycle bin is emptied only from the Yes button; Cancel just closes the
		// confirmation.
		Preference p = findPreference("clearRecycleBin");
		if (p != null) {
			p.setOnPreferenceClickListener(preference -> {
				CustomizableDialogFragment dialog = (CustomizableDialogFragment)CustomizableDialogFragment.newInstance(CommonFunctions.getString(R.string.general_confirm), CommonFunctions.getString(R.string.preferences_confirmClearRecycleBin));
				dialog.addPositiveButton(R.string.general_yes, () -> {
					CommonFunctions.emptyRecycleBin(getActivity());
					dialog.dismiss();
				});
				dialog.addNeutralButton(R.string.general_cancel, () -> {
					dialog.dismiss();
				});
				dialog.show(getActivity().getSupportFragmentManager(), "customizable_dialog");
				return true;
			});
		}
		// Each key gets the guard from protectPreferenceWithPinPattern; a key missing from the XML
		// is skipped.
		protectPreferenceWithPinPattern("protectHiddenFiles");
		protectPreferenceWithPinPattern("protectDeletingFiles");
		protectPreferenceWithPinPattern("protectWholeApp");
		SwitchPreferenceCompat usePinPatternProtectionPreference = (SwitchPreferenceCompat)findPreference("usePinPatternProtection");
		if (usePinPatternProtectionPreference != null) {
			usePinPatternProtectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The global flag still holds the state from before this click, so true means
					// the user is trying to turn protection off.
					if (Globals.usePinPatternProtection == true) {
						// Turning protection off is allowed only when no folders are locked;
						// otherwise an error dialog explains why.
						if (Globals.mLockedFolders.size() <= 0) {
							// Asks for the current PIN or pattern; the switch changes only if the
							// entry is correct.
							PinPatternDialogFragment dialogFragment = PinPatternDialogFragment.newInstance(2, Globals.currentProtectionString, Globals.isUsingPin);
							dialogFragment.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
								@Override
								public void onDialogCanceled() {

								}

								@Override
								public void onPinPatternCorrect() {
									// A correct entry clears the stored secret and the flag, saves
									// them, and then unchecks the switch so it matches.
									Globals.currentProtectionString = "";
									Globals.usePinPatternProtection = false;
									CommonFunctions.savePreferences(Globals.mApplicationContext);
									((SwitchPreferenceCompat)preference).setChecked(false);
									// Marks the PIN as already entered, so the early return in
									// protectPreferenceWithPinPattern skips any further prompt.
									Globals.mAlreadyInputPinInPreferences = true;
								}
							});
							dialogFragment.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");
						} else {
							CustomizableDialogFragment dialog = (CustomizableDialogFragment)CustomizableDialogFragment.newInstance(CommonFunctions.getString(R.string.general_error), CommonFunctions.getString(R.string.prefs_canNotDisablePinPattern));
							dialog.addPositiveButton(R.string.general_ok, () -> {
								dialog.dismiss();
							});
							dialog.show(getActivity().getSupportFragmentManager(), "customizable_dialog");
						}
					} else {
						// Protection is off, so a new PIN or pattern is created; either creation
						// callback checks the switch.
						CommonFunctions.askForNewPinPassword(getActivity().getSupportFragmentManager(), new PinPatternDialogFragment.OnNewPinPatternListener() {
							@Override
							public void onPatternCreated(String pattern) {
								((SwitchPreferenceCompat)preference).setChecked(true);
							}

							@Override
							public void onPinCreated(String pin) {
								((SwitchPreferenceCompat)preference).setChecked(true);
							}
						});
					}
					((SwitchPreferenceCompat)preference).setChecked(Globals.usePinPatternProtection);
					// Just above, the switch was reset to the still-unchanged global flag, so it
					// flips only when a dialog callback later changes it.
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.prefs_security);
	}

	/**
	 * By the time this click listener runs, the checkbox has already toggled, so isChecked() shows
	 * the new value. Returning false only lets the click continue to any other handling; it does
	 * not undo the toggle.
	 */
	void protectPreferenceWithPinPattern(final String PREFERENCE_KEY) {
		CheckBoxPreference preference = (CheckBoxPreference)findPreference(PREFERENCE_KEY);
		if (preference != null) {
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The change stands without a prompt if the PIN was already entered on this
					// screen or if protection is off.
					if (Globals.mAlreadyInputPinInPreferences == true) {
						return true;
					}
					if (Globals.usePinPatternProtection == false) {
						return true;
					}
					// Only unchecking is guarded; checking keeps its new value and skips the
					// prompt.
					if (((CheckBoxPreference)preference).isChecked() == false) {
						((CheckBoxPreference)preference).setChecked(true);
						// The box was just re-checked and is unchecked again only on a correct
						// entry, so cancelling leaves it checked.
						PinPatternDialogFragment dialogFragment = PinPatternDialogFragment.newInstance(2, Globals.currentProtectionString, Globals.isUsingPin);
						dialogFragment.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
							@Override
							public void onDialogCanceled() {

							}

							@Override
							public void onPinPatternCorrect() {
								((CheckBoxPreference)preference).setChecked(false);
								Globals.mAlreadyInputPinInPreferences = true;
							}
						});
						dialogFragment.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");
						return false;
					} else {
						return false;
					}
				}
			});
		}
	}
}
