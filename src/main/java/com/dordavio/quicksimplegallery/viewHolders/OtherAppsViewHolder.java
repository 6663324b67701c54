/*
 * Holds the four views of an app row, found once in the constructor so an adapter can rebind a
 * reused row without another search.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;

/**
 * One app row: icon, name and description. mMainLayout is the whole row, which takes the clicks.
 */
public class OtherAppsViewHolder extends RecyclerView.ViewHolder {
	public TextView mTitleTextView;
	public TextView mDescriptionTextView;
	public ImageView mImageView;
	/**
	 * Typed as View, so the row layout may use any class for this id.
	 */
	public View mMainLayout;

	public OtherAppsViewHolder(View itemView) {
		super(itemView);
		mTitleTextView = itemView.findViewById(R.id.titleTextView);
		mDescriptionTextView = itemView.findViewById(R.id.descriptionTextView);
		mImageView = itemView.findViewById(R.id.imageView);
		mMainLayout = itemView.findViewById(R.id.mainLayout);
	}
}
