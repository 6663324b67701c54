/*
 * Hosts one PremiumFragment across the whole activity content area; the activity itself only
 * colours the status bar and adds the fragment the first time.
 */
package com.dordavio.quicksimplegallery.activity;

import android.os.Bundle;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;
import com.dordavio.quicksimplegallery.fragments.PremiumFragment;

/**
 * Shows what premium adds, with the button that starts the purchase and one that closes the
 * screen.
 */
public class PurchasePremiumActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonFunctions.setStatusBarColor(this);

		// A re-created activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			// Replacing into android.R.id.content puts the fragment in the window's root view, so
			// no layout file is needed; the arguments pass the buy-premium tab constant.
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PremiumFragment(true, true, TabsNavigationManager.TAB_BUY_PREMIUM))
					.commit();
		}
	}
}
