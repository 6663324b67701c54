/*
 * Sets the theme ThemeManager picks before AppCompatActivity.onCreate runs, because a theme
 * applied after the window is built would not reach the views it has already made. Subclasses then
 * set their layout as usual.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavio.quicksimplegallery.classes.ThemeManager;

/**
 * Base of every screen: it applies the theme chosen in the settings before the subclass sets its
 * layout.
 */
public class BaseActivity extends AppCompatActivity {

	/** How the main screen was started: to browse, or for another app to pick one or more items. */
	public static final int PICK_INTENT_NO = 0;
	public static final int PICK_INTENT_SINGLE = 1;
	public static final int PICK_INTENT_MULTIPLE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeManager.getThemeResourceId());
		super.onCreate(savedInstanceState);
	}
}
