/*
 * Shows a horizontally scrollable trail of tappable text items joined by ">" delimiters, each item
 * carrying an arbitrary object. One selected index is drawn at full opacity and the rest are
 * dimmed. Items are kept in mItems, and their views sit in an inner horizontal LinearLayout, which
 * init creates before any item can be added. The selection moves by a tap, by stepping to the next
 * or previous item, or by trimming everything after the selected item. Taps and steps also scroll
 * the selected item near the left edge, and tap results go to an optional listener.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavio.quicksimplegallery.Globals;
import com.dordavio.quicksimplegallery.classes.BreadcrumbItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.ThemeManager;
import com.dordavio.quicksimplegallery.classes.tabs.TabsNavigationManager;

import java.util.ArrayList;

public class BreadcrumbLayout extends HorizontalScrollView 
{
	/**
	 * Pixels kept to the left of a selected item when scrolling to it, so 60dp of the preceding
	 * trail stays in view.
	 */
	public final int SELECTED_ITEM_SPACING = (int)CommonFunctions.getPixelsFromDip(60.0f);
	
	public ArrayList<BreadcrumbItem> mItems = new ArrayList<BreadcrumbItem>();
	LinearLayout mLinearLayout;
	/**
	 * -1 means no selection; the getters range-check it before use.
	 */
	int mSelectedIndex = -1;
	Context mContext;
	OnBreadcrumbItemClickListener mOnBreadcrumbItemClickListener = null;
	
	
	public BreadcrumbLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public BreadcrumbLayout(Context context)
	{
		super(context);
		mContext = context;
		init();
	}

	public void addBreadcrumbItem(final BreadcrumbItem item)
	{
		mItems.add(item);
		addViewForBreadcrumb(item);
	}

	/**
	 * The item must already be in mItems, because its index decides whether a delimiter goes in
	 * front of it. Both new views are stored on the item so that removal can find them later.
	 */
	public void addViewForBreadcrumb(final BreadcrumbItem item)
	{
		TextView delimiterTextView = new TextView(mContext);
		delimiterTextView.setGravity(Gravity.CENTER_VERTICAL);
		delimiterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		delimiterTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)CommonFunctions.getPixelsFromDip(48)));
		delimiterTextView.setText(">");
		int horizontalPadding = (int)CommonFunctions.getPixelsFromDip(3);
		int verticalPadding = (int)CommonFunctions.getPixelsFromDip(5);
		delimiterTextView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		//setup the delimiter
		item.mDelimiter = delimiterTextView;
		// The first item gets no leading delimiter, so the row reads a > b > c.
		if(mItems.indexOf(item) >= 1)
			mLinearLayout.addView(delimiterTextView);

		//setup the text view
		TextView textView = new TextView(mContext);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
		LinearLayout.LayoutParams lpth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = (int)CommonFunctions.getPixelsFromDip(10);
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(lpth);
		textView.setText(item.mText);
		//setup the item
		item.mTextView = textView;

		
		mLinearLayout.addView(textView);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mOnBreadcrumbItemClickListener != null)
				{
					int itemIndex = mItems.indexOf(item);
					// Selects normally unless this is item 0 and it is already selected; e.g. a
					// tap on index 0 with mSelectedIndex 0 is a re-click, while a tap on index 2
					// always selects.
					if(itemIndex != mSelectedIndex || itemIndex != 0)
					{
						mSelectedIndex = itemIndex;
						setColorForSelectedItem();
						mOnBreadcrumbItemClickListener.onBreadcrumbItemClicked(item.mObject);
						smoothScrollTo(item.mTextView.getLeft() - SELECTED_ITEM_SPACING, 0);
					}
					else
					{
						mOnBreadcrumbItemClickListener.onFirstBreadcrumbReClicked(item.mObject);
					}
				}
			}
		});
	}

	/**
	 * mSelectedIndex is left as it was; the getters' bounds checks return null until a selection
	 * is set again.
	 */
	public void clearAll()
	{
		mLinearLayout.removeAllViews();
		mItems.clear();
	}

	public Object getCurrentBreadcrumbObject()
	{
		if(mSelectedIndex < 0 || mSelectedIndex >= mItems.size())
			return null;
			
		return mItems.get(mSelectedIndex).mObject;
	}

	public Object getLastBreadcrumbObject()
	{
		if(mItems.size() <= 0)
			return null;
		
		return mItems.get(mItems.size() - 1).mObject;
	}

	public Object getNextBreadcrumbObject()
	{
		if(mItems.size() <= 0)
			return null;
			
		// With no selection there is no next item.
		if(mSelectedIndex == -1)
			return null;
		
		int nextIndex = mSelectedIndex + 1;
		if(nextIndex >= mItems.size())
			return null;
		
		return mItems.get(nextIndex).mObject;
	}

	public Object getPreviousBreadcrumbObject()
	{
		if(mItems.size() <= 0)
			return null;
		
		// Index 0 has no previous item, and -1 means no selection.
		if(mSelectedIndex <= 0)
			return null;
		
		return mItems.get(mSelectedIndex - 1).mObject;
	}

	public int getSelectedIndex()
	{
		return mSelectedIndex;
	}

	public void init()
	{
		setBackgroundColor(ThemeManager.getBreadcrumbColor(mContext, TabsNavigationManager.TAB_NESTED_FOLDERS));
		//setup main layout
		mLinearLayout = new LinearLayout(mContext);
		mLinearLayout.setBackgroundColor(ThemeManager.getBreadcrumbColor(mContext, TabsNavigationManager.TAB_NESTED_FOLDERS));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLinearLayout.setLayoutParams(lp);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER);
		//add linear layout to the horizontal scroll view
		addView(mLinearLayout);
	}

	public void removeAllAfterSelected()
	{
		// Drops items from the end until the selected one is last; e.g. with 5 items and selection
		// 1, three are removed. With selection -1, every item is removed.
		while(mSelectedIndex < mItems.size() - 1)
		{
			removeLastBreadcrumbItem();
		}
		setLastItemAsSelected();
	}

	public void removeLastBreadcrumbItem()
	{
		if(mItems.size() <= 0)
			return;
		
		// The first item's delimiter was never added to the row, so only its text view is actually
		// there.
		BreadcrumbItem item = mItems.get(mItems.size() - 1);
		mItems.remove(mItems.size() - 1);
		mLinearLayout.removeView(item.mTextView);
		mLinearLayout.removeView(item.mDelimiter);
	}

	/**
	 * Rebuilds all views from mItems in order and replaces the views stored on each item. The new
	 * text views keep their default colours until setColorForSelectedItem runs.
	 */
	public void reset()
	{
		mLinearLayout.removeAllViews();
		for(BreadcrumbItem item : mItems)
		{
			addViewForBreadcrumb(item);
		}
	}

	/**
	 * Gives every item the toolbar icon colour at half opacity, except the selected one. With no
	 * valid selection, every item stays dimmed.
	 */
	public void setColorForSelectedItem()
	{
		int i = 0;
		for(BreadcrumbItem item : mItems)
		{
			item.mTextView.setTextColor(Globals.mThemeItems.getToolbarIconColor(getContext()));
			item.mTextView.setAlpha(0.5f);
			if(i == mSelectedIndex)
				item.mTextView.setAlpha(1.0f);
			i++;
		}	
	}

	public void setIndexAsSelected(int index)
	{
		mSelectedIndex = index;
		// Only the upper end is clamped: an index past the end selects the last item, and negative
		// values are kept as given.
		if(mSelectedIndex > mItems.size() - 1)
			mSelectedIndex = mItems.size() - 1;
		setColorForSelectedItem();
	}

	public void setLastItemAsSelected()
	{
		mSelectedIndex = mItems.size() - 1;		
		setColorForSelectedItem();
	}

	public boolean setNextItemAsSelected()
	{
		// Allows one step past the last item, to mItems.size(), where nothing is highlighted and
		// no scroll happens. It returns false only once the index is already there.
		if(mSelectedIndex >= mItems.size())
			return false;
		
		mSelectedIndex++;
		setColorForSelectedItem();

		// Scrolls only when the new index names a real item.
		if(mSelectedIndex >= 0 && mSelectedIndex < mItems.size())
			smoothScrollTo(mItems.get(mSelectedIndex).mTextView.getLeft() - SELECTED_ITEM_SPACING, 0);
		return true;
	}

	public void setOnBreadcrumbItemClickListener(OnBreadcrumbItemClickListener listener)
	{
		mOnBreadcrumbItemClickListener = listener;
	}

	public boolean setPreviousItemAsSelected()
	{
		// Stops at the first item and returns false without any change.
		if(mSelectedIndex <= 0)
			return false;
		
		mSelectedIndex--;
		setColorForSelectedItem();

		if(mSelectedIndex >= 0 && mSelectedIndex < mItems.size())
			smoothScrollTo(mItems.get(mSelectedIndex).mTextView.getLeft() - SELECTED_ITEM_SPACING, 0);
		return true;
	}

	/**
	 * Receives item taps: onBreadcrumbItemClicked gets the tapped item's object on a normal
	 * select, and onFirstBreadcrumbReClicked gets the first item's object when it is tapped while
	 * already selected.
	 */
	public interface OnBreadcrumbItemClickListener
	{
		public abstract void onBreadcrumbItemClicked(Object object);
		public abstract void onFirstBreadcrumbReClicked(Object object);
	}
	
}
