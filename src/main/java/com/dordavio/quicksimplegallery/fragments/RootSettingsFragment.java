/*
 * Shows the preference hierarchy from root_settings_fragment, starting at rootKey when one is
 * given. Each time it resumes, it puts the shown screen's title on the activity.
 */
package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dordavio.quicksimplegallery.R;

/**
 * The first settings screen: one entry for each of the general, themes and security screens and
 * for the screens of its own XML. An entry names its fragment in the XML, and
 * PreferenceFragmentCompat puts that fragment in this one's place, on the back stack; a screen of
 * the XML names this class, with its key as the root to show.
 */
public class RootSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// A null rootKey shows the XML's top screen.
		setPreferencesFromResource(R.xml.root_settings_fragment, rootKey);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from a sub-screen, which set its own title. A screen of the XML opened on its
		// own shows its title.
		if (getPreferenceScreen().getTitle() != null) {
			getActivity().setTitle(getPreferenceScreen().getTitle());
		} else {
			// Used when the shown screen has no title.
			getActivity().setTitle(R.string.prefs_settings);
		}
	}
}
