/*
 * Supplies one ImageViewerFragment per image item to a ViewPager, with all fragments sharing one
 * TileReader, and tracks the fragment currently shown. setItems copies the given list into the
 * adapter's own list but does not notify, so the caller has to call notifyDataSetChanged
 * afterwards.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.TileReader;
import com.dordavio.quicksimplegallery.fragments.ImageViewerFragment;

import java.util.ArrayList;

public class ImageViewerPagerAdapter extends FragmentStatePagerAdapter {

    ArrayList<ImageAdapterItem> mItems = new ArrayList<>();
    TileReader mTileReader;

    public ImageViewerPagerAdapter(FragmentManager aFragmentManager, TileReader aTileReader) {
        super(aFragmentManager);

        mTileReader = aTileReader;
    }

    private Fragment mCurrentFragment;

    @Override
    public int getCount() {
        return mItems.size();
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    @Override
    public Fragment getItem(int position) {
        return new ImageViewerFragment(mItems.get(position), mTileReader);
    }

    @Override
    public int getItemPosition(Object aObject) {
        // Returning POSITION_NONE for every fragment makes the pager drop and recreate all pages
        // on each notifyDataSetChanged, so fragments built for an old item list are not kept.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ("Image viewer");
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.putParcelableArray("states", null); // Never maintain any states from the base class, just null it out
        }
        return bundle;
    }

    public void setItems(ArrayList<ImageAdapterItem> aItems) {
        mItems.clear();
        mItems.addAll(aItems);
    }

    // Keep a reference to the current fragment
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Set before the base call on every primary-item change, so getCurrentFragment returns the
        // page the pager is showing.
        mCurrentFragment = (Fragment) object;
        super.setPrimaryItem(container, position, object);
    }
}
