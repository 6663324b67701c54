/*
 * Screen built on the navigation drawer base activity; onCreate only calls the base, it reuses the
 * other_apps_activity layout, and it returns false when asked whether a drawer may be created.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import com.dordavio.quicksimplegallery.R;

class UpgradeActivity extends NavigationDrawerBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public int getResourceLayoutId() {
		return R.layout.other_apps_activity;
	}


	@Override
	public boolean mayCreateNavigationDrawer() {
		return false;
	}

}
