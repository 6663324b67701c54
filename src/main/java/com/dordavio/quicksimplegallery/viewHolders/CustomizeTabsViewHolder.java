/*
 * Holds a tab row's three views, found once in the constructor so the drag-drop-swipe list adapter
 * can rebind a reused row without searching again.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.R;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

/**
 * One tab row of the customize-tabs list: drag handle, title and visibility checkbox.
 */
public class CustomizeTabsViewHolder extends DragDropSwipeAdapter.ViewHolder {
	public ImageView mDragImageView;
	public TextView mTitleTextView;
	public CheckBox mVisibilityCheckBox;

	public CustomizeTabsViewHolder(View itemView) {
		super(itemView);
		// findViewById returns null for an id the row layout lacks, leaving that field null.
		mDragImageView = itemView.findViewById(R.id.dragImageView);
		mTitleTextView = itemView.findViewById(R.id.titleTextView);
		mVisibilityCheckBox = itemView.findViewById(R.id.visibilityCheckBox);
	}
}
