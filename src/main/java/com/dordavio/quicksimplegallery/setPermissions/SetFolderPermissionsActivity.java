/*
 * Builds a themed toolbar and a tab strip over a ViewPager whose FolderPermissionsViewPagerAdapter
 * receives the intent's folder list and two flags. setupWithViewPager makes the TabLayout take its
 * tabs and titles from that adapter, and the activity itself handles only the Up button.
 */
package com.dordavio.quicksimplegallery.setPermissions;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.activity.BaseActivity;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * Lets the user grant folder access. Extras: "uniquePaths" (the folders a file operation needs),
 * "includeAlwaysWritableFolders" (whether folders writable without a grant still count as
 * missing), "showNeedPermissionFolders" (false shows only the granted folders, as the settings do).
 */
public class SetFolderPermissionsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_folder_permissions_activity);
		// The file operation that started this screen checks its folders again when it closes.
		setResult(RESULT_OK);

		Toolbar toolbar = findViewById(R.id.toolbarAB);
		setSupportActionBar(toolbar);
		CommonFunctions.setToolbarBackground(toolbar, this);
		CommonFunctions.setStatusBarColor(this);
		// getSupportActionBar is not null here because setSupportActionBar ran just before.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.prefs_folderPermissions);

		ArrayList<String> uniquePaths = getIntent().getStringArrayListExtra("uniquePaths");
		boolean includeAlwaysWritableFolders = getIntent().getBooleanExtra("includeAlwaysWritableFolders", false);
		// Without extras, showNeedPermissionFolders defaults to true and
		// includeAlwaysWritableFolders to false.
		boolean showNeedPermissionFolders = getIntent().getBooleanExtra("showNeedPermissionFolders", true);

		ViewPager viewPager = findViewById(R.id.viewPagerView);
		// A missing path list is passed on as an empty list, so the adapter never receives null.
		viewPager.setAdapter(new FolderPermissionsViewPagerAdapter(getSupportFragmentManager(),
				uniquePaths != null ? uniquePaths : new ArrayList<>(), showNeedPermissionFolders, includeAlwaysWritableFolders));

		TabLayout tabLayout = findViewById(R.id.tabLayout);
		tabLayout.setBackgroundColor(ThemeManager.getPrimaryColor(this));
		tabLayout.setSelectedTabIndicatorColor(ThemeManager.getAccentColor(this));
		// Both arguments are the same colour, so selected and unselected tab text look alike and
		// only the indicator marks the selected tab.
		tabLayout.setTabTextColors(ThemeManager.getToolbarIconColor(this), ThemeManager.getToolbarIconColor(this));
		tabLayout.setupWithViewPager(viewPager);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up only finishes, so the caller still gets the RESULT_OK set in onCreate.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
