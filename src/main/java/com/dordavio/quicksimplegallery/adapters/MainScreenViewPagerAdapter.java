/*
 * Supplies the main screen's pages. Its count, fragments and titles all come from the global tabs
 * navigation manager, and a new fragment is built for each requested position.
 */
package com.dordavio.quicksimplegallery.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.dordavio.quicksimplegallery.Globals;

public class MainScreenViewPagerAdapter extends MyFragmentStatePagerAdapter
{

	public MainScreenViewPagerAdapter(FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	@Override
	public int getCount()
	{
		//number of items
		return Globals.mTabsNavigationManager.getTabs().size();
	}

	@Override
	public Fragment getItem(int position)
	{
		return Globals.mTabsNavigationManager.getNewFragmentByPosition(position);
	}

	@Override
	public int getItemPosition(Object object)
	{
		//make sure that fragments are redrawn
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// With icon tabs the title is empty, so only the icon shows on the tab.
		if (Globals.isTabLayoutUsingIcons())
		{
			return "";
		}
		else
		{
			return Globals.mTabsNavigationManager.getItem(position).title;
		}
	}
}
