/*
 * Holds the four views of a toolbar item row, found once in the constructor so the drag-drop-swipe
 * list adapter can rebind a reused row without searching its views again.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.R;
import com.ernestoyaquello.dragdropswiperecyclerview.DragDropSwipeAdapter;

/**
 * One toolbar or menu item row: drag handle, the item's icon and title, and the icon that shows
 * and changes how the item is shown.
 */
public class EditToolbarItemsViewHolder extends DragDropSwipeAdapter.ViewHolder {
	public ImageView mDragImageView;
	public ImageView mTitleImageView;
	public TextView mTitleTextView;
	public ImageView mVisibilityStatusImageView;

	public EditToolbarItemsViewHolder(View itemView) {
		super(itemView);
		mDragImageView = itemView.findViewById(R.id.dragImageView);
		// findViewById returns the first view with the id, so each of the row's three ImageViews
		// needs its own id.
		mTitleImageView = itemView.findViewById(R.id.titleImageView);
		mTitleTextView = itemView.findViewById(R.id.titleTextView);
		mVisibilityStatusImageView = itemView.findViewById(R.id.visibilityStatusImageView);
	}
}
