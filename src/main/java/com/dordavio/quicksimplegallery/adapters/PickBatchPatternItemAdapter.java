/*
 * Lists the batch rename patterns that a fresh BatchRenameManager provides, each showing its
 * pattern text and description. Tapping a row reports that pattern to the listener, if one is set.
 * Count and binding both read the manager's list, so rows follow whatever getItems returns.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.BatchRenameItem;
import com.dordavio.quicksimplegallery.classes.BatchRenameManager;
import com.dordavio.quicksimplegallery.interfaces.PickBatchRenameItemListener;
import com.dordavio.quicksimplegallery.viewHolders.PickBatchRenameItemViewHolder;

public class PickBatchPatternItemAdapter extends RecyclerView.Adapter<PickBatchRenameItemViewHolder>
{
	/**
	 * Each adapter makes its own manager, so the list is whatever a new manager holds.
	 */
	BatchRenameManager mBatchRenameManager = new BatchRenameManager();
	PickBatchRenameItemListener mPickBatchRenameItemListener = null;

	@Override
	public int getItemCount()
	{
		return mBatchRenameManager.getItems().size();
	}

	@Override
	public void onBindViewHolder(PickBatchRenameItemViewHolder viewHolder, int position)
	{
		int pos = viewHolder.getAdapterPosition();

		// Reads the list again on each bind, not from a cached copy.
		BatchRenameItem item = mBatchRenameManager.getItems().get(pos);

		viewHolder.mPatternTextView.setText(item.text);
		viewHolder.mDescriptionTextView.setText(item.description);

		// With no listener set, taps do nothing.
		viewHolder.mMainLinearLayout.setOnClickListener(view -> {
			if (mPickBatchRenameItemListener != null)
			{
				mPickBatchRenameItemListener.onBatchRenameItemSelected(item);
			}
		});
	}

	@Override
	public PickBatchRenameItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pick_batch_rename_item_adapter_item, parent, false);
		PickBatchRenameItemViewHolder vh = new PickBatchRenameItemViewHolder(v);
		return vh;
	}

	public void setPickBatchRenameItemListener(PickBatchRenameItemListener pickBatchRenameItemListener)
	{
		mPickBatchRenameItemListener = pickBatchRenameItemListener;
	}
}
