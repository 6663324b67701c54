package com.dordavio.quicksimplegallery.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.dordavio.quicksimplegallery.R;

/**
 * The first settings screen: one entry for each of the general, themes and security screens. An
 * entry names its fragment in the XML, and PreferenceFragmentCompat puts that fragment in this
 * one's place, on the back stack.
 */
public class RootSettingsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.root_settings_fragment, rootKey);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from a sub-screen, which set its own title.
		getActivity().setTitle(R.string.prefs_settings);
	}
}
