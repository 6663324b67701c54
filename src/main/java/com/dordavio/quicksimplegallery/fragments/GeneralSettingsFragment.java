/*
 * Builds the general settings screen from XML and wires its click handlers. The included-folder
 * and excluded-folder entries both open IncludedExcludedFoldersActivity with a flag choosing the
 * list, and they mark the host activity's result as OK. The folder permissions entry opens
 * SetFolderPermissionsActivity. The followNoMediaFile checkbox is guarded so that turning it off
 * may require the PIN or pattern. The startup screen entry is removed when
 * AppVersionsManager.isGallery() is true.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.IncludedExcludedFoldersActivity;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.setPermissions.SetFolderPermissionsActivity;

public class GeneralSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Does nothing when the fragment is detached, since there is no activity to set a result on.
     */
    private void setOKResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every later findPreference call depends on these keys existing in the XML.
        setPreferencesFromResource(R.xml.general_preferences, rootKey);

        PreferenceScreen generalScreen = (PreferenceScreen) findPreference("generalScreen");

        protectPreferenceWithPinPattern("followNoMediaFile");

        Preference includedFolders = findPreference("includedFolders");
        if (includedFolders != null) {
            includedFolders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), IncludedExcludedFoldersActivity.class);
                    // The boolean extra chooses which list IncludedExcludedFoldersActivity edits:
                    // true here for included folders, false in the excluded handler.
                    intent.putExtra("isIncludedFolders", true);
                    startActivity(intent);
                    // Only the two folder-list entries set RESULT_OK; the folder permissions entry
                    // below does not.
                    setOKResult();
                    return true;
                }
            });
        }

        Preference excludedFolders = findPreference("excludedFolders");
        if (excludedFolders != null) {
            excludedFolders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), IncludedExcludedFoldersActivity.class);
                    intent.putExtra("isIncludedFolders", false);
                    startActivity(intent);
                    setOKResult();
                    return true;
                }
            });
        }

        Preference folderPermissions = findPreference("folderPermissions");
        if (folderPermissions != null) {
            folderPermissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), SetFolderPermissionsActivity.class);
                    // Passes false for showNeedPermissionFolders when opened from settings.
                    intent.putExtra("showNeedPermissionFolders", false);
                    getActivity().startActivity(intent);
                    return true;
                }
            });
        }

        // Relies on the XML defining both generalScreen and startupScreen, since neither is
        // null-checked before the removal.
        if (AppVersionsManager.isGallery()) {
            Preference startupScreenPreference = findPreference("startupScreen");
            generalScreen.removePreference(startupScreenPreference);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the activity title on every resume.
        getActivity().setTitle(R.string.prefs_main);
    }

    void protectPreferenceWithPinPattern(final String aPreferenceString) {
        // The preference must be a CheckBoxPreference; a missing key is skipped.
        CheckBoxPreference aProtectedPreference = (CheckBoxPreference) findPreference(aPreferenceString);
        if (aProtectedPreference != null) {
            aProtectedPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Once a correct PIN or pattern has been entered in the preferences, the
                    // global flag set below lets later clicks through without asking again.
                    if (Globals.mAlreadyInputPinInPreferences) {
                        return true;
                    }

                    // With protection turned off there is no prompt, so the toggle stands.
                    if (!Globals.usePinPatternProtection) {
                        return true;
                    }
                    // isChecked here is the state after the click, so true means the user just
                    // turned the option on.
                    CheckBoxPreference aCheckBoxPreference = (CheckBoxPreference) preference;

                    //Checking the option needs no PIN/pattern
                    if (aCheckBoxPreference.isChecked()) {
                        return false;
                    } else {
                        //keep status if cancelled
                        aCheckBoxPreference.setChecked(true);
                    }

                    // Shown only when turning the option off; the box was set back to checked
                    // above, so a cancel leaves it checked.
                    PinPatternDialogFragment aPinPatternDialogFragment =
                            PinPatternDialogFragment.newInstance(2
                                    , Globals.currentProtectionString
                                    , Globals.isUsingPin);
                    aPinPatternDialogFragment.setOnExistingPinPatternListener(new PinPatternDialogFragment.OnExistingPinPatternListener() {
                        @Override
                        public void onPinPatternCorrect() {
                            //Set state to false, because it's still true;
                            CheckBoxPreference aCheckBoxPreference = (CheckBoxPreference) preference;
                            // After a correct entry the box is unchecked, completing the change
                            // the user asked for.
                            aCheckBoxPreference.setChecked(false);

                            // Sets the global flag tested at the top of the listener, so the
                            // prompt is not shown again.
                            Globals.mAlreadyInputPinInPreferences = true;
                        }

                        @Override
                        public void onDialogCanceled() {

                        }
                    });
                    aPinPatternDialogFragment.show(getActivity().getSupportFragmentManager(), "pinPatternDialog");
                    return false;
                }
            });
        }
    }
}
