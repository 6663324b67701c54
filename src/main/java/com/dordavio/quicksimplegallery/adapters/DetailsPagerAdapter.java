/*
 * Supplies a two-page pager for the details dialog: position 0 inflates the basic info layout and
 * every other position inflates the EXIF layout. Each inflated page is stored on the dialog
 * fragment and handed to that fragment's prepare method to fill, so the fragment holds references
 * to the pages the pager has created.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.fragments.DetailsDialogFragment;

public class DetailsPagerAdapter extends PagerAdapter {
    private Context mContext;
    DetailsDialogFragment mDialogFragment;

    public DetailsPagerAdapter(Context context, DetailsDialogFragment aDialogFragment) {
        mContext = context;
        mDialogFragment = aDialogFragment;
    }

    @Override
    public void destroyItem(ViewGroup aContainer, int aPosition, Object aObject) {
        aContainer.removeView((View)aObject);
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return ("BLA");
    }

    @Override
    public Object instantiateItem(ViewGroup aContainer, int position) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        ViewGroup currentLayout;

        if (position == 0) {
            currentLayout = (ViewGroup) inflater.inflate(R.layout.details_tab_layout_basic, aContainer, false);
            mDialogFragment.mBasicView = currentLayout;
            mDialogFragment.prepareBasicInfoData(currentLayout);
        } else {
            currentLayout = (ViewGroup) inflater.inflate(R.layout.details_tab_layout_exif, aContainer, false);
            mDialogFragment.mExifView = currentLayout;
            mDialogFragment.prepareExifData(currentLayout);
        }

        aContainer.addView(currentLayout);
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity and destroyItem casts it back to a View.
        return currentLayout;
    }

    @Override
    public boolean isViewFromObject(View aView, Object aObject) {
        return aView == aObject;
    }
}
