/*
 * Ad event listener tied to a MainFragmentActivity: onAdLoaded does nothing and every other
 * callback only defers to the base AdListener, so no shown method uses the stored activity.
 */
package com.dordavio.quicksimplegallery.activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class MainFragmentAdListener extends AdListener
{
	final MainFragmentActivity mActivity;
	
	MainFragmentAdListener(MainFragmentActivity a) 
	{
		mActivity = a;
	}

	@Override
	public void onAdLoaded() 
	{
	}

	@Override
	public void onAdFailedToLoad(LoadAdError errorCode) 
	{
		super.onAdFailedToLoad(errorCode);
	}

	@Override
	public void onAdOpened() 
	{
		super.onAdOpened();
	}

	@Override
	public void onAdClicked() 
	{
		super.onAdClicked();
	}

	@Override
	public void onAdClosed() 
	{
		super.onAdClosed();
	}

	@Override
	public void onAdImpression() 
	{
		super.onAdImpression();
	}
}
