/*
 * mFragments maps each position to the fragment the pager now holds, or null. The ViewPager calls
 * instantiateItem and destroyItem, which queue adds and removes into one shared transaction. It
 * then calls finishUpdate, which commits that transaction at once, so queued changes take effect
 * only after finishUpdate. setPrimaryItem moves menu visibility to the page on screen. saveState
 * and restoreState carry only the position-to-fragment map, under keys "f" plus the position.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * A pager of fragments that adds each page's fragment to the FragmentManager while it is near the
 * current page and removes it when the pager lets it go. Unlike FragmentStatePagerAdapter it keeps
 * no saved state of removed pages: the tabs can be reordered, hidden or replaced, so a state saved
 * for one position could be handed to another tab's fragment (BaseFragment restores its tab id from
 * it). A page that comes back is always built fresh by getItem.
 */
public abstract class MyFragmentStatePagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	/**
	 * Opened by the first instantiateItem or destroyItem of an update and shared by all of them
	 * until finishUpdate commits it and sets it back to null.
	 */
	private FragmentTransaction mCurTransaction = null;
	private final ArrayList<Fragment> mFragments = new ArrayList<>();
	private Fragment mCurrentPrimaryItem = null;

	public MyFragmentStatePagerAdapter(FragmentManager fragmentManager) {
		mFragmentManager = fragmentManager;
	}

	/**
	 * Returns a new fragment for the page at position.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * Returns the fragment already attached for this position, if any, so this also serves to
	 * look up a live page.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A position past the end of the list, or one with a null slot, has no live fragment, so a
		// new one is built below.
		if (mFragments.size() > position && mFragments.get(position) != null) {
			return mFragments.get(position);
		}

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		// Pads with nulls so that position is a valid index; for example, size 1 and position 3
		// add three nulls.
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		// Only the primary page shows its options menu.
		fragment.setMenuVisibility(false);
		mFragments.set(position, fragment);
		// The fragment is placed in the pager's own view, found by the container's id.
		mCurTransaction.add(container.getId(), fragment);

		return fragment;
	}

	/**
	 * The fragment of the page at position while the pager holds that page, else null.
	 */
	public Fragment getFragment(int position) {
		return position < mFragments.size() ? mFragments.get(position) : null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		if (position < mFragments.size()) {
			// The slot is set to null instead of being removed, so the other positions keep their
			// indices.
			mFragments.set(position, null);
		}
		mCurTransaction.remove(fragment);

		// Forgetting the primary keeps a later setPrimaryItem from changing the menu of a fragment
		// that is being removed.
		if (fragment == mCurrentPrimaryItem) {
			mCurrentPrimaryItem = null;
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// The pager calls this on every update, so the same fragment again changes nothing.
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
			}
			fragment.setMenuVisibility(true);
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			// A synchronous commit creates the fragment views before isViewFromObject compares
			// them. Allowing state loss keeps a commit after the activity saved its state from
			// throwing.
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Until its view is created, getView is null, so the fragment matches no page view.
		return ((Fragment) object).getView() == view;
	}

	/**
	 * Saves only which fragment sits at which position, so that after the activity is re-created
	 * the pager takes back the fragments the FragmentManager restored instead of adding new ones.
	 */
	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				// putFragment stores a key by which the FragmentManager finds this fragment again
				// after re-creation, not the fragment's contents.
				mFragmentManager.putFragment(state, "f" + i, fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null) {
			return;
		}

		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		// The restored map replaces the current one entirely.
		mFragments.clear();
		for (String key : bundle.keySet()) {
			// Only keys of the form "f" plus a number are read; any other key is skipped.
			if (!key.startsWith("f")) {
				continue;
			}

			// Example: key "f3" gives index 3.
			int index = Integer.parseInt(key.substring(1));
			Fragment fragment = mFragmentManager.getFragment(bundle, key);
			if (fragment != null) {
				while (mFragments.size() <= index) {
					mFragments.add(null);
				}
				// Kept hidden, like a newly added page, until setPrimaryItem picks the page on
				// screen.
				fragment.setMenuVisibility(false);
				mFragments.set(index, fragment);
			}
		}
	}
}
