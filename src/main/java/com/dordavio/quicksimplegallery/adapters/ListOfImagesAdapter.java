/*
 * Shows image thumbnails in a grid or list and passes taps and long presses on them to one
 * optional listener. The host sets the listener and the items, then has to notify the adapter
 * itself, since setItems only copies the new entries into the adapter's own list. Each bound row
 * fetches its bitmap from the global thumbnails manager.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.graphics.Bitmap;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.R;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.interfaces.OnImageItemClickListener;
import com.dordavio.quicksimplegallery.viewHolders.ListOfImagesViewHolder;

import java.util.ArrayList;

public class ListOfImagesAdapter extends RecyclerView.Adapter<ListOfImagesViewHolder>
{
	private AppCompatActivity mActivity;
	private ArrayList<ImageAdapterItem> mItems = new ArrayList<>();
	/**
	 * May stay null. Taps are then ignored, and long presses are left unconsumed.
	 */
	OnImageItemClickListener mOnImageItemClickListener = null;

	public ListOfImagesAdapter(AppCompatActivity activity)
	{
		mActivity = activity;
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}

	public ArrayList<ImageAdapterItem> getItems()
	{
		return mItems;
	}

	@Override
	public void onBindViewHolder(ListOfImagesViewHolder viewHolder, int position)
	{
		int pos = viewHolder.getAdapterPosition();

		ImageAdapterItem imageAdapterItem = mItems.get(pos);

		// The item is passed along with its path, so the manager gets the whole entry, not just
		// the path.
		Bitmap bmp = Globals.mThumbnailsManager.getThumbnailForPath(imageAdapterItem.imagePath, imageAdapterItem, 1);
		viewHolder.mThumbnailImageView.setImageBitmap(bmp);

		viewHolder.mThumbnailImageView.setOnClickListener(view -> {
			if (mOnImageItemClickListener != null)
			{
				mOnImageItemClickListener.onImageItemClick(imageAdapterItem);
			}
		});

		viewHolder.mThumbnailImageView.setOnLongClickListener(view -> {
			if (mOnImageItemClickListener != null)
			{
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				mOnImageItemClickListener.onImageItemLongPressClick(imageAdapterItem);
				return true;
			}
			// With no listener the long press stays unconsumed, so the view's default long-press
			// handling still runs.
			return false;
		});
	}

	@Override
	public ListOfImagesViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_list_of_images, parent, false);
		ListOfImagesViewHolder vh = new ListOfImagesViewHolder(v);
		return vh;
	}

	/**
	 * Copies the entries into the existing list, so later changes to the caller's list don't reach
	 * the adapter. No notify call is made here.
	 */
	public void setItems(ArrayList<ImageAdapterItem> items)
	{
		mItems.clear();
		mItems.addAll(items);
	}

	public void setOnImageItemClickListener(OnImageItemClickListener listener)
	{
		mOnImageItemClickListener = listener;
	}
}
