/*
 * Holds the five views of a folder row, found once in the constructor so an adapter can rebind a
 * reused row without searching its views again.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;

/**
 * One included or excluded folder row: icon, name, path, permission marker and menu button.
 */
public class IncludedExcludedFolderViewHolder extends RecyclerView.ViewHolder {
	public ImageView mFolderImageView;
	public TextView mTitleTextView;
	public TextView mDescriptionTextView;
	/**
	 * Typed as View rather than TextView or ImageView, so the layout may use any view class for
	 * this id.
	 */
	public View mPermissionStatusView;
	public TextView mMenuTextView;

	public IncludedExcludedFolderViewHolder(View itemView) {
		super(itemView);
		mFolderImageView = itemView.findViewById(R.id.folderImageView);
		mTitleTextView = itemView.findViewById(R.id.titleTextView);
		mDescriptionTextView = itemView.findViewById(R.id.descriptionTextView);
		mPermissionStatusView = itemView.findViewById(R.id.permissionStatusView);
		mMenuTextView = itemView.findViewById(R.id.menuTextView);
	}
}
