/*
 * Wraps a FolderAdapterItem so drawing code can reach it through getAdapterItem, and carries
 * public fields for a cached title, item count, text sizes and two text layouts, none of which
 * this class computes; its own draw paints nothing.
 */
package com.dordavio.quicksimplegallery.drawing;

import android.graphics.Canvas;

import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.CommonFunctions;
import com.dordavio.quicksimplegallery.classes.FolderAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;

public class FolderDrawItem extends DrawItem
{
	public FolderAdapterItem mFolderItem; 
	public boolean tempValuesCalculated = false;
	public String tempFixedTitle = null;
	public String tempNumItems = "0";
	public int bigTextHeight, smallTextHeight;
	public int bigTextWidth, smallTextWidth;
	public int totalWidth;
	/**
	 * Seven dip converted to pixels once, when the item is constructed.
	 */
	public int textSpacing = (int)CommonFunctions.getPixelsFromDip(7);
	public MyStaticLayout mStaticLayout = null;
	public MyStaticLayout mMultilineStaticLayout = null;
	
	public FolderDrawItem(FolderAdapterItem folderItem)
	{
		mFolderItem = folderItem; 
	}

	@Override
	public AdapterItem getAdapterItem()
	{
		return mFolderItem; 
	}

	@Override
	public void draw(Canvas canvas) {
		
	}


}
