/*
 * Holds the three views of a rename pattern row, found once in the constructor so an adapter can
 * rebind a reused row without another search.
 */
package com.dordavio.quicksimplegallery.viewHolders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;

/**
 * One rename pattern row: the pattern and what it does. mMainLinearLayout is the whole row, which
 * takes the clicks.
 */
public class PickBatchRenameItemViewHolder extends RecyclerView.ViewHolder {
	public TextView mPatternTextView;
	public TextView mDescriptionTextView;
	public LinearLayout mMainLinearLayout;

	public PickBatchRenameItemViewHolder(View itemView) {
		super(itemView);
		mPatternTextView = itemView.findViewById(R.id.patternTextView);
		mDescriptionTextView = itemView.findViewById(R.id.descriptionTextView);
		// The generic findViewById casts to LinearLayout here, so a view of another class with
		// this id throws ClassCastException.
		mMainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
	}
}
