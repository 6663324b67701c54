/*
 * Shows a list of ViewPropertiesItem as tiles built in code: a vertical LinearLayout with an icon
 * over a title of at most two lines. Binding colours the icon and the title from isSelected and
 * adds a direction arrow to a selected sort. A tap changes the shared items in place (selection
 * and direction) and redraws every row. In a sort adapter it then passes the tapped id to the
 * listener given through setSortChangedListener. Because the list belongs to the caller, the
 * caller sees these changes directly.
 */
package com.dordavio.quicksimplegallery.adapters;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.SvgIconManager;
import com.dordavio.quicksimplegallery.classes.ThemeManager;

import java.util.ArrayList;

/**
 * Grid of choices (an icon over a title) of which one is selected at a time. In a sort adapter a
 * tap on the selected sort turns its direction, and every tap is reported to the
 * SortChangedListener.
 */
public class ViewPropertiesItemAdapter extends RecyclerView.Adapter<ViewPropertiesItemAdapter.ViewPropertiesItemViewHolder> {

	/**
	 * Called after the items have been updated; sortMode is the id of the tapped item.
	 */
	public interface SortChangedListener {
		void onSortChanged(int sortMode);
	}

	/**
	 * One choice. id is the sort or view style code the dialog hands on; isAscending matters for
	 * sorts only.
	 */
	public static class ViewPropertiesItem {
		public enum ViewPropertiesType {
			vptSortMode, vptViewMode
		}

		public int id;
		public String title;
		public int iconResourceId;
		public boolean isSelected;
		/**
		 * The constructor without this argument sets it to true.
		 */
		public boolean isAscending;
		public ViewPropertiesType type;

		public ViewPropertiesItem(int aId, String aTitle, int aIconResourceId, boolean aIsSelected, ViewPropertiesType aType) {
			this(aId, aTitle, aIconResourceId, aIsSelected, true, aType);
		}

		public ViewPropertiesItem(int aId, String aTitle, int aIconResourceId, boolean aIsSelected, boolean aIsAscending, ViewPropertiesType aType) {
			id = aId;
			title = aTitle;
			iconResourceId = aIconResourceId;
			isSelected = aIsSelected;
			isAscending = aIsAscending;
			type = aType;
		}
	}

	static class ViewPropertiesItemViewHolder extends RecyclerView.ViewHolder {
		ImageView mIconImageView;
		TextView mTitleTextView;
		/**
		 * Read from the title before any bind changes it, so unselected tiles go back to the theme
		 * colour.
		 */
		int mDefaultColor;

		ViewPropertiesItemViewHolder(LinearLayout aLayout, ImageView aIconImageView, TextView aTitleTextView) {
			super(aLayout);
			mIconImageView = aIconImageView;
			mTitleTextView = aTitleTextView;
			mDefaultColor = aTitleTextView.getCurrentTextColor();
		}
	}

	public ArrayList<ViewPropertiesItem> mItems;
	/**
	 * When false, tapping the selected item flips nothing and the listener is never called.
	 */
	boolean mIsSortAdapter;
	AppCompatActivity mActivity;
	/**
	 * Null until setSortChangedListener is called; a tap then only updates the items.
	 */
	SortChangedListener mSortChangedListener = null;

	/**
	 * The list is used as given, so the caller reads the choices back from mItems.
	 */
	public ViewPropertiesItemAdapter(ArrayList<ViewPropertiesItem> aItems, boolean aIsSortAdapter, AppCompatActivity aActivity) {
		mItems = aItems;
		mIsSortAdapter = aIsSortAdapter;
		mActivity = aActivity;
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public ViewPropertiesItemViewHolder onCreateViewHolder(ViewGroup aParent, int aViewType) {
		// 4 dp converted to pixels, on all four sides of the tile.
		int padding = (int) CommonFunctions.getPixelsFromDip(4);

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ImageView iconImageView = new ImageView(mActivity);
		layout.addView(iconImageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView titleTextView = new TextView(mActivity);
		titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		// A size in sp, the unit setTextSize uses when none is given.
		titleTextView.setTextSize(12);
		titleTextView.setMaxLines(2);
		layout.addView(titleTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return new ViewPropertiesItemViewHolder(layout, iconImageView, titleTextView);
	}

	@Override
	public void onBindViewHolder(final ViewPropertiesItemViewHolder aViewHolder, int aPosition) {
		ViewPropertiesItem item = mItems.get(aPosition);

		// The selected choice is drawn in the accent colour, the others in the dialog's text colour.
		int color = item.isSelected ? ThemeManager.getAccentColor(mActivity) : aViewHolder.mDefaultColor;
		// The icon is tinted the same colour as the title, so the whole tile shows the selection.
		aViewHolder.mIconImageView.setImageDrawable(SvgIconManager.getSvgIcon(mActivity, item.iconResourceId, color));
		aViewHolder.mTitleTextView.setTextColor(color);

		// The selected sort shows its direction after the title, e.g. "Name ↑" for ascending.
		if (item.isSelected && item.type == ViewPropertiesItem.ViewPropertiesType.vptSortMode) {
			aViewHolder.mTitleTextView.setText(item.title + (item.isAscending ? " \u2191" : " \u2193"));
		} else {
			aViewHolder.mTitleTextView.setText(item.title);
		}

		aViewHolder.itemView.setOnClickListener(view -> {
			// The position is read when the tap happens, not taken from aPosition, because the
			// holder may have been bound again since.
			ViewPropertiesItem clickedItem = mItems.get(aViewHolder.getAdapterPosition());

			// Tapping the sort that is already selected only flips its direction; for example,
			// "Name ↑" becomes "Name ↓".
			if (mIsSortAdapter && clickedItem.isSelected) {
				clickedItem.isAscending = !clickedItem.isAscending;
			} else {
				// A newly picked sort keeps the direction of the sort it replaces.
				for (ViewPropertiesItem current : mItems) {
					// Every item is cleared, the clicked one included, so exactly one is selected
					// once the line after the loop runs.
					if (current.isSelected) {
						clickedItem.isAscending = current.isAscending;
					}
					current.isSelected = false;
				}
				// Set after the loop, because the loop also clears clickedItem.
				clickedItem.isSelected = true;
			}
			// Every row is redrawn, because the tile that was selected before changes too.
			notifyDataSetChanged();

			if (mIsSortAdapter && mSortChangedListener != null) {
				// Reported on every sort tap, whether the tap changed the sort or only its
				// direction.
				mSortChangedListener.onSortChanged(clickedItem.id);
			}
		});
	}

	public void setSortChangedListener(SortChangedListener aSortChangedListener) {
		mSortChangedListener = aSortChangedListener;
	}
}
