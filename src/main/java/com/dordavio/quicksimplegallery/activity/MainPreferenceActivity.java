/*
 * Hosts the settings screen by placing RootSettingsFragment in the settings container, and in the
 * EZGallery build it queries existing purchases at creation. Purchase outcomes arrive as in-app
 * local broadcasts, registered at the end of onCreate and unregistered in onDestroy. A completed
 * first purchase turns off the purchase notification and shows a thank-you dialog. A pending
 * purchase shows a dialog kept in mDialogFragment, and while that dialog is open onAppPurchased
 * returns early, so the thank-you dialog is not stacked on it.
 */
package com.dordavio.quicksimplegallery.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.AppVersionsManager;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.fragments.CustomizableDialogFragment;
import com.dordavio.quicksimplegallery.fragments.RootSettingsFragment;
import com.dordavio.quicksimplegallery.iap.InAppPurchase;

import java.util.concurrent.locks.ReentrantLock;

public class MainPreferenceActivity extends BaseActivity
{
	/**
	 * Non-null only while the pending-purchase dialog is showing; its OK button dismisses it and
	 * clears this field.
	 */
	CustomizableDialogFragment mDialogFragment = null;
	BroadcastReceiver mBroadcastReceiver;
    Toolbar mToolbar;
	/**
	 * Guards the dialog check and notification update in onAppPurchased.
	 */
	ReentrantLock lock = new ReentrantLock();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_preference);
		mToolbar = findViewById(R.id.toolbarAB);
        setSupportActionBar(mToolbar);
        setTitle(R.string.prefs_settings);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	    RootSettingsFragment preferencesFragment = new RootSettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, preferencesFragment).commit();
        
        CommonFunctions.setStatusBarColor(this);
        CommonFunctions.setToolbarBackground(mToolbar, this);

		if (AppVersionsManager.isEZGallery())
		{
			//let's query for a premium purchase:
			InAppPurchase inAppPurchase = new InAppPurchase(this);
			inAppPurchase.queryPurchases();
		}
		registerBroadcastReceivers();
	}

	private void registerBroadcastReceivers()
	{
		//register broadcast receivers:
		IntentFilter filter = new IntentFilter("com.dordavio.quicksimplegallery.appPurchased");
		filter.addAction("com.dordavio.quicksimplegallery.appPurchasePending");
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent == null || intent.getAction() == null)
				{
					return;
				}

				switch (intent.getAction())
				{
					case "com.dordavio.quicksimplegallery.appPurchased":
						// A broadcast without the extra counts as a first-time purchase, so the
						// thank-you path is the default.
						boolean firstTimePurchase = intent.getBooleanExtra("firstTimePurchase", true);
						onAppPurchased(firstTimePurchase);
						break;

					case "com.dordavio.quicksimplegallery.appPurchasePending":
						onAppPurchasedPending();
						break;
				}
			}
		};

		// LocalBroadcastManager delivers only broadcasts sent inside this app's process, which is
		// where the purchase code sends these actions.
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
	}

	public void onAppPurchased(boolean firstTimePurchase)
	{
		lock.lock();
		try {
			if (mDialogFragment != null)
			{
				return;
			}

			// Repeat purchase reports (firstTimePurchase false) leave everything unchanged.
			if (firstTimePurchase)
			{
				//let's make sure we no longer show the purchase notification:
				Globals.showPurchaseNotification = false;
				CommonFunctions.showThankYouDialog(this);
			}
		} finally {
			lock.unlock();
		}
	}

	public void onAppPurchasedPending()
	{
		mDialogFragment = (CustomizableDialogFragment) CustomizableDialogFragment.newInstance(
				CommonFunctions.getString(R.string.general_thankYou),
				CommonFunctions.getString(R.string.general_purchasePending));
		mDialogFragment.addPositiveButton(R.string.general_ok, () -> {
			mDialogFragment.dismiss();
			mDialogFragment = null;
		});
		mDialogFragment.show(getSupportFragmentManager(), "customizable_dialog");
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		//unregister broadcast receivers:
		try
		{
			// Any exception from unregistering is printed and ignored so teardown still completes.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The toolbar's up arrow acts as back; true is returned for every item, including ones this
	 * method does nothing with.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	int id = item.getItemId();
		if (id == android.R.id.home)
		{
			super.onBackPressed();
		}
		
		return true;
    }
}
