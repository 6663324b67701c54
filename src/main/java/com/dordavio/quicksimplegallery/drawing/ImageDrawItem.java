/*
 * Wraps an ImageAdapterItem so drawing code can reach it through getAdapterItem, and holds two
 * public text layouts that this class never builds; its draw paints nothing.
 */
package com.dordavio.quicksimplegallery.drawing;

import android.graphics.Canvas;

import com.dordavio.quicksimplegallery.classes.AdapterItem;
import com.dordavio.quicksimplegallery.classes.ImageAdapterItem;
import com.dordavio.quicksimplegallery.classes.MyStaticLayout;

public class ImageDrawItem extends DrawItem
{
	public ImageAdapterItem mImageItem; 
	public MyStaticLayout mStaticLayout = null;
	public MyStaticLayout mFilenameStaticLayout = null;
	
	public ImageDrawItem(ImageAdapterItem imageItem)
	{
		mImageItem = imageItem; 
	}

	@Override
	public AdapterItem getAdapterItem()
	{
		return mImageItem; 
	}

	@Override
	public void draw(Canvas canvas) {
		
	}

}
