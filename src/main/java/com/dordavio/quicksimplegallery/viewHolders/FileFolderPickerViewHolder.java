/*
 * Holds the views of one picker row, found once in the constructor so an adapter can rebind a
 * reused row without searching again.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;

/**
 * One file or folder row of the picker. mRelativeLayout is the whole row, which takes the clicks.
 */
public class FileFolderPickerViewHolder extends RecyclerView.ViewHolder {
	public ImageView mFileFolderImageView;
	public RelativeLayout mRelativeLayout;
	public TextView mTitleTextView;

	public FileFolderPickerViewHolder(View itemView) {
		super(itemView);
		mFileFolderImageView = itemView.findViewById(R.id.fileFolderImageView);
		// The generic findViewById casts to RelativeLayout here, so a view of another class with
		// this id throws ClassCastException.
		mRelativeLayout = itemView.findViewById(R.id.relativeLayout);
		mTitleTextView = itemView.findViewById(R.id.titleTextView);
	}
}
