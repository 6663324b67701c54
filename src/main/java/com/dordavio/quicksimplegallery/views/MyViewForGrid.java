/*
 * A blank content view whose measured height is set by its owner, giving the scrolling parent its
 * content height. Size changes are passed on to the hosting Context when it implements
 * ViewSizeChangedProcessor.
 */
package com.dordavio.quicksimplegallery.views;

import android.content.Context;
import android.view.View;

import com.dordavio.quicksimplegallery.interfaces.ViewSizeChangedProcessor;

public class MyViewForGrid extends View {

	public int mNeededHeight;
	public int mScrollToPosition = 0;

	public MyViewForGrid(Context context, int pNeededHeight) {
		super(context);
		mNeededHeight = pNeededHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(widthMeasureSpec, mNeededHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		Context c = getContext();
		if (c instanceof ViewSizeChangedProcessor) {
			((ViewSizeChangedProcessor)c).onViewSizeChanged(w, h, oldw, oldh);
		}
	}

	public void setHeight(int pHeight) {
		// Takes effect at the next measure, so callers must request a layout afterwards.
		mNeededHeight = pHeight;
	}
}
